// Stand-in of the platform's permission service: granted (1) unless a stored bos_permdeny row denies it (0).
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class PermissionServiceHelper {
    /** A bos_permdeny row denies when user and entity match, and its org and permitem are blank or match. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        QFilter f = new QFilter("user", "=", userId).and(new QFilter("entity", "=", entityNum));
        for (DynamicObject deny : Store.find("bos_permdeny", new QFilter[]{f})) {
            long org = deny.getLong("org_id");
            String item = deny.getString("permitem");
            if ((org == 0L || org == orgId) && (item == null || item.isEmpty() || item.equals(permItemId))) {
                return 0;
            }
        }
        return 1;
    }
}
