// Replacement of the mpdm module's MRO routing utilities: whether operations may still be put into a process group.
package kd.bd.mpdm.common.manuftech;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

public class MROManuftechUtil {
    /**
     * The error text when the group is not among the routing's group rows (groprocessgroup) or its row is
     * finished (grostatus F); "" when operations may go into it.
     */
    public static String checkGroupStatus(DynamicObjectCollection groEntries, String groupId) {
        for (DynamicObject row : groEntries) {
            DynamicObject group = row.getDynamicObject("groprocessgroup");
            if (group != null && String.valueOf(group.getPkValue()).equals(groupId)) {
                if ("F".equals(row.getString("grostatus"))) {
                    return ResManager.loadKDString("工序组%s已完工，不能再加入工序。", "MROManuftechUtil_0", "bd-mpdm-common", group.getString("name"));
                }
                return "";
            }
        }
        return ResManager.loadKDString("工序组不在本工艺的工序组分录中，请先添加工序组。", "MROManuftechUtil_1", "bd-mpdm-common");
    }
}
