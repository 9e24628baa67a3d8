// Stand-in of the platform's event after data was imported into a form; cancellable with messages.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class ImportDataEventArgs extends EventObject {
    private boolean cancel;
    private final List<String> cancelMessages = new ArrayList<>();

    public ImportDataEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }

    /** The messages of a cancelled import, for the rows from start to end. */
    public void setCancelMessages(int start, int end, List<String> messages) {
        cancelMessages.addAll(messages);
    }
}
