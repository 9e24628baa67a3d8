// Stand-in of the platform's event after entry rows were added: the entry, the rows and the first row's index.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs extends EventObject {
    private final EntryProp entryProp;
    private final RowDataEntity[] rowDataEntities;
    private final int parentRow;

    public AfterAddRowEventArgs(Object source, EntryProp entryProp, RowDataEntity[] rowDataEntities, int parentRow) {
        super(source);
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
        this.parentRow = parentRow;
    }

    /** The parent entry's row of a sub-entry's new rows (-1 for an entry). */
    public int getParentRow() {
        return parentRow;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }

    public int getInsertRow() {
        return rowDataEntities.length == 0 ? -1 : rowDataEntities[0].getRowIndex();
    }
}
