// Stand-in of the platform's conversion service: a push by the rule between the two entities (kd.bos.standin.Botp).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.standin.Botp;

public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        List<Object[]> selected = new ArrayList<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            selected.add(new Object[]{row.getPrimaryKeyValue(), row.getEntryPrimaryKeyValue()});
        }
        return Botp.push(args.getSourceEntityNumber(), args.getTargetEntityNumber(), args.getRuleId(), selected, args.isAutoSave());
    }
}
