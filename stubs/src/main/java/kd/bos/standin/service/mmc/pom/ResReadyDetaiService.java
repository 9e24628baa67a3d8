// Replacement of the MRO order app's resource-readiness service: status sums from the stored pom_resreadydetail rows.
package kd.bos.standin.service.mmc.pom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * A pom_resreadydetail row: org, project, orderno (the MRO order's bill no), restype (0 material, 1 equipment,
 * 2 tool, 3 file, 4 technical support, 5 work card) and readystatus (A not ready, B partly, C ready, D no need).
 */
public class ResReadyDetaiService {
    private static final String[][] SUMS = {{"0", "materialstatussum"}, {"2", "toolstatussum"}, {"3", "filestatussum"},
        {"4", "technicalstatussum"}, {"5", "workcardstatussum"}};

    /**
     * "suminfo": per order no and project of the given orders (all orders of the projects when none is given),
     * checkebill, projectnumber (project id) and a status sum per resource type; "equipmentsum": per project,
     * projectnumber and equipmentstatussum. A sum is null without rows.
     */
    public Map<String, List<Map<String, Object>>> queryResReadyDetailMroOrderNum(Long org, List<Long> projectIds, List<String> billNos, String dimension) {
        if (org == null || org == 0L) {
            throw new KDBizException(ResManager.loadKDString("请指定查询资源就绪的组织。", "ResReadyDetaiService_0", "mmc-pom"));
        }
        QFilter f = new QFilter("org", "=", org).and(new QFilter("project", "in", projectIds));
        Map<String, List<DynamicObject>> byOrder = new LinkedHashMap<>();
        Map<Long, List<DynamicObject>> byProject = new LinkedHashMap<>();
        for (DynamicObject row : Store.find("pom_resreadydetail", new QFilter[]{f})) {
            Long project = row.getLong("project_id");
            if ("1".equals(row.getString("restype"))) {
                byProject.computeIfAbsent(project, k -> new ArrayList<>()).add(row);
            } else if (billNos.isEmpty() || billNos.contains(row.getString("orderno"))) {
                byOrder.computeIfAbsent(row.getString("orderno") + "\n" + project, k -> new ArrayList<>()).add(row);
            }
        }
        List<Map<String, Object>> suminfo = new ArrayList<>();
        byOrder.forEach((key, rows) -> {
            Map<String, Object> sum = new LinkedHashMap<>();
            sum.put("checkebill", rows.get(0).getString("orderno"));
            sum.put("projectnumber", rows.get(0).getLong("project_id"));
            for (String[] type : SUMS) {
                sum.put(type[1], combine(rows, type[0]));
            }
            suminfo.add(sum);
        });
        List<Map<String, Object>> equipmentsum = new ArrayList<>();
        byProject.forEach((project, rows) -> {
            Map<String, Object> sum = new LinkedHashMap<>();
            sum.put("projectnumber", project);
            sum.put("equipmentstatussum", combine(rows, "1"));
            equipmentsum.add(sum);
        });
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        result.put("suminfo", suminfo);
        result.put("equipmentsum", equipmentsum);
        return result;
    }

    /** One status for the rows of the type: null none, the same status when all agree, else B; D rows count only alone. */
    private static String combine(List<DynamicObject> rows, String type) {
        Set<String> statuses = new LinkedHashSet<>();
        boolean any = false;
        for (DynamicObject row : rows) {
            if (type.equals(row.getString("restype"))) {
                any = true;
                if (!"D".equals(row.getString("readystatus"))) {
                    statuses.add(row.getString("readystatus"));
                }
            }
        }
        if (!any) {
            return null;
        }
        return statuses.isEmpty() ? "D" : statuses.size() == 1 ? statuses.iterator().next() : "B";
    }
}
