// Replacement of the mpdm module's setter of a routing operation's actual start and finish times.
package kd.bd.mpdm.common.manuftech.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/** On an oprentryentity row: oprstatus D not started, E started, F finished; times opractualbegintime/opractualfinishtime. */
public class ChangeEntryStartOrCompletionTimeUtil {
    /** A not-started operation gets the actual start. */
    public static void changeEntryStartOrCompletionTimeToStart(DynamicObject oprEntry, Date min) {
        if ("D".equals(oprEntry.getString("oprstatus"))) {
            oprEntry.set("opractualbegintime", min);
        }
    }

    /** A not-started operation gets the actual start, and a not-finished one the actual finish. */
    public static void changeEntryStartOrCompletionTimeToFinish(DynamicObject oprEntry, Date min, Date max) {
        String status = oprEntry.getString("oprstatus");
        changeEntryStartOrCompletionTimeToStart(oprEntry, min);
        if ("D".equals(status) || "E".equals(status)) {
            oprEntry.set("opractualfinishtime", max);
        }
    }
}
