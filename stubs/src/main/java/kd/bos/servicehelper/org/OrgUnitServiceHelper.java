// Stand-in of the platform's org service: companies by the org tree (bos_org) and business relations (bos_orgrelation).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class OrgUnitServiceHelper {
    /** The orgs of view fromViewType that relate to the org toOrgId of view toViewType. */
    public static List<Long> getFromOrgs(String toViewType, Long toOrgId, String fromViewType) {
        return related("toorg", toOrgId, "fromorg", fromViewType, toViewType);
    }

    /** The orgs of view toViewType that the org fromOrgId of view fromViewType relates to. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long fromOrgId, boolean includeSub) {
        return related("fromorg", fromOrgId, "toorg", fromViewType, toViewType);
    }

    /** The company of the org: the org itself or its nearest parent marked iscompany; empty when there is none. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean includeSelf, boolean checkEnable) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = orgId == null ? null : Store.load("bos_org", orgId);
        for (int depth = 0; org != null && depth < 100; depth++) {
            if (org.getBoolean("iscompany")) {
                company.put("id", (Long) org.getPkValue());
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                break;
            }
            org = org.getDynamicObject("parent");
        }
        return company;
    }

    private static List<Long> related(String byField, Long orgId, String resultField, String fromViewType, String toViewType) {
        List<Long> ids = new ArrayList<>();
        QFilter f = new QFilter(byField, "=", orgId).and(new QFilter("fromviewtype", "=", fromViewType))
            .and(new QFilter("toviewtype", "=", toViewType));
        for (DynamicObject rel : Store.find("bos_orgrelation", new QFilter[]{f})) {
            Long id = rel.getLong(resultField + "_id");
            if (id != 0L && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
