// Stand-in of the platform's business-flow tracker: whether a source row has a stored downstream bill pushed from it.
package kd.bos.servicehelper.botp;

import kd.bos.standin.Botp;

public class BFTrackerServiceHelper {
    public static boolean isPush(String entityNumber, String entryKey, Long billId, Long entryId) {
        return Botp.isPushed(entityNumber, entryKey, billId, entryId);
    }
}
