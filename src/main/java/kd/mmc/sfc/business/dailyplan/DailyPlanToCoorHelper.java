/*
 * Turns audited coordination bills into daily plans, and lists those plans for the current user's
 * coordination filter. Both public methods read the user's sfc_dailycoor_filter record through
 * coorFilter and resolve it to project ids with the inherited projectIds. Each returns early when
 * that list is empty. createCoorDailyPlan loads coordinations with status C in those projects and
 * skips any whose id is in plannedSources. It builds one plan for each remaining coordination and
 * saves them all in a single call. coorQuery reads back plans of the coordination bill type for
 * the same projects.
 */
package kd.mmc.sfc.business.dailyplan;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanFilterBean;

/**
 * 协同日计划：由协同单（pom_coordination）生成的日计划，按当前用户的协同查询条件（sfc_dailycoor_filter）
 */
public class DailyPlanToCoorHelper extends DailyPlanHelper {

    /**
     * 协同日计划的单据类型
     */
    private static final String COOR_BILL_TYPE = "sfc_dailyplan_coor_BT_S";

    /**
     * 为查询项目下已审核、尚未生成日计划的协同单生成日计划，计划期间为查询期间
     */
    public void createCoorDailyPlan() {
        DynamicObject filter = coorFilter();
        List<Long> projectIds = projectIds(new DailyPlanFilterBean(filter));
        if (projectIds.isEmpty()) {
            return;
        }
        DynamicObject[] coors = BusinessDataServiceHelper.load("pom_coordination", "id,billno,billtype,project,org",
                new QFilter[]{new QFilter("billstatus", "=", "C"), new QFilter("project", "in", projectIds)});
        // All ids are gathered first, so that plannedSources is asked once for the whole batch
        // instead of once per coordination.
        Set<Long> coorIds = new HashSet<>(16);
        for (DynamicObject coor : coors) {
            coorIds.add(coor.getLong("id"));
        }
        Set<Long> planned = plannedSources(coorIds);
        Long billType = billTypeId(COOR_BILL_TYPE);
        List<DynamicObject> plans = new ArrayList<>(16);
        for (DynamicObject coor : coors) {
            if (planned.contains(coor.getLong("id"))) {
                continue;
            }
            DynamicObject coorType = coor.getDynamicObject("billtype");
            DynamicObject plan = BusinessDataServiceHelper.newDynamicObject(DAILY_PLAN);
            plan.set("billno", coor.getString("billno"));
            plan.set("billtype", billType);
            // With a bill type named "Repair" and bill number "X01", the task name is "Repair
            // X01". With no bill type it is just "X01".
            plan.set("taskname", (coorType == null ? "" : coorType.getString("name") + " ") + coor.getString("billno"));
            plan.set("org", coor.getLong("org_id"));
            // Without the inherited startDate, begintime and endtime are left unset.
            if (startDate != null) {
                Date begin = DateUtils.getShortDate(startDate);
                plan.set("begintime", begin);
                // The end is one second before the instant that addDays returns, so the period
                // stops just short of it rather than touching the next day's start.
                plan.set("endtime", new Date(DailyPlanCustomControlHelper.addDays(begin, maxDays).getTime() - 1000L));
            }
            plan.set("taskstatus", "A");
            plan.set("bizstatus", "A");
            plan.set("sourceid", coor.getLong("id"));
            plan.set("cotasktype", coorType == null ? "" : coorType.getString("number"));
            DynamicObject oprRow = plan.getDynamicObjectCollection("oprentryentity").addNew();
            oprRow.set("project", coor.getLong("project_id"));
            // Every generated plan takes its profession from the user's filter, not from the
            // coordination. The filter record comes from the same coorFilter call used for the
            // projects.
            oprRow.set("profession", filter.getLong("profession_id"));
            plans.add(plan);
        }
        SaveServiceHelper.save(plans.toArray(new DynamicObject[0]));
        // save still runs when every coordination was already planned, but the notice only appears
        // when at least one plan was built.
        if (platView != null && !plans.isEmpty()) {
            platView.showSuccessNotification(String.format(
                    ResManager.loadKDString("已生成%s个协同日计划", "DailyPlanToCoorHelper_0", "mmc-sfc-formplugin"), plans.size()));
        }
    }

    /**
     * 查询项目下的协同日计划；已安排到日历的分配状态为 B，否则为 A
     */
    public List<Map<String, Object>> coorQuery() {
        List<Long> projectIds = projectIds(new DailyPlanFilterBean(coorFilter()));
        List<Map<String, Object>> rows = new ArrayList<>(16);
        if (projectIds.isEmpty()) {
            return rows;
        }
        // Plans are matched by bill type number and by a project on any operation entry, and are
        // returned ordered by bill number.
        DynamicObject[] plans = BusinessDataServiceHelper.load(DAILY_PLAN, "id,billno,cotasktype,taskname,planentryentity",
                new QFilter[]{new QFilter("billtype.number", "=", COOR_BILL_TYPE),
                        new QFilter("oprentryentity.project", "in", projectIds)}, "billno");
        for (DynamicObject plan : plans) {
            Map<String, Object> row = new HashMap<>(8);
            row.put("fid", plan.getPkValue());
            row.put("ftasktype", plan.getString("cotasktype"));
            row.put("ftaskname", plan.getString("taskname"));
            // A plan counts as allocated (B) as soon as it has any plan entry, that is, any
            // calendar slot.
            row.put("fallocationstatus", plan.getDynamicObjectCollection("planentryentity").isEmpty() ? "A" : "B");
            row.put("fbillno", plan.getString("billno"));
            rows.add(row);
        }
        return rows;
    }

    /**
     * Finds the current user's filter by couser. Only couser, profession and mulproject are
     * loaded. The result may be null when the user has none.
     */
    private DynamicObject coorFilter() {
        return BusinessDataServiceHelper.loadSingle("sfc_dailycoor_filter", "couser,profession,mulproject",
                new QFilter[]{new QFilter("couser", "=", RequestContext.get().getCurrUserId())});
    }
}
