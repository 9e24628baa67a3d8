/*
 * Drives daily plans for the current user's saved filter, a profession plus a set of projects, and
 * for the visible date window. It generates plans from repair routing operations, queries plans
 * into beans for the calendar, builds the info channel rows, and runs the combine, split,
 * transmit, exception-marking, rename and push operations. Most entry points start from
 * buildFilterBean, which reads the current user's filter record, and buildPlanFilters and
 * projectIds turn that record into query conditions; a missing profession or an empty project list
 * makes them return nothing. startDate and maxDays must be set before createDailyPlan and the
 * windowed queries, and platView is needed for openDpForm and for success notices.
 */
package kd.mmc.sfc.business.dailyplan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanFilterBean;
import kd.mmc.sfc.common.utils.QueryOrderUtil;

/**
 * 日计划：按当前用户的查询条件生成、查询日计划，及组合、拆分、下达、异常标记、下推等操作
 */
public class DailyPlanHelper {

    static final String DAILY_PLAN = "sfc_dailyplan";

    /**
     * 工序日计划的单据类型
     */
    private static final String TECH_BILL_TYPE = "sfc_dailyplan_tech_BT_S";

    /**
     * When startDate is null, query and infoQuery skip the window condition and createDailyPlan
     * returns without doing anything.
     */
    protected Date startDate;
    /**
     * Window length in days; the window runs from startDate's midnight up to, but not including,
     * midnight maxDays later.
     */
    protected int maxDays = 5;
    /**
     * When platView is null, notices are skipped; openDpForm calls it without a check.
     */
    protected IFormView platView;

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setMaxDays(int maxDays) {
        this.maxDays = maxDays;
    }

    public void setPlatView(IFormView platView) {
        this.platView = platView;
    }

    /**
     * 当前用户的查询条件
     */
    public DailyPlanFilterBean buildFilterBean() {
        // Reads the filter record of the current request's user, loading only the listed fields.
        DynamicObject filter = BusinessDataServiceHelper.loadSingle("sfc_dailyplan_filter",
                "user,profession,mulproject,informer,receiveuser",
                new QFilter[]{new QFilter("user", "=", RequestContext.get().getCurrUserId())});
        return new DailyPlanFilterBean(filter);
    }

    /**
     * 查询条件的行业和项目对应的日计划过滤；条件不全时返回 null
     */
    Set<QFilter> buildPlanFilters() {
        DailyPlanFilterBean filterBean = buildFilterBean();
        List<Long> projectIds = projectIds(filterBean);
        // Returns null rather than an empty set so callers can tell an incomplete filter apart;
        // each caller checks for it and returns an empty result.
        if (filterBean.getProfession() == null || projectIds.isEmpty()) {
            return null;
        }
        Set<QFilter> filters = new HashSet<>(8);
        // 排产只处理带单据类型的日计划（工序、协同），个人的当日任务不在其中
        filters.add(new QFilter("billtype", "is not null", null));
        filters.add(new QFilter("oprentryentity.profession", "=", filterBean.getProfession().getPkValue()));
        filters.add(new QFilter("oprentryentity.project", "in", projectIds));
        return filters;
    }

    /**
     * 由检修工艺路线中计划时间落在查询期间内、属于查询行业和项目、尚未生成日计划的工序生成日计划
     */
    public void createDailyPlan() {
        DailyPlanFilterBean filterBean = buildFilterBean();
        List<Long> projectIds = projectIds(filterBean);
        if (filterBean.getProfession() == null || projectIds.isEmpty() || startDate == null) {
            return;
        }
        // With startDate on day D and maxDays 5, the window is D 00:00 up to D+5 00:00, so it
        // covers days D to D+4.
        Date begin = DateUtils.getShortDate(startDate);
        Date end = DailyPlanCustomControlHelper.addDays(begin, maxDays);
        // Takes only routings with billstatus C; an operation is taken when it starts before the
        // window end and finishes on or after the window begin, that is, when it overlaps the
        // window at all.
        QFilter filter = new QFilter("billstatus", "=", "C")
                .and(new QFilter("project", "in", projectIds))
                .and(new QFilter("oprentryentity.oprprofessiona", "=", filterBean.getProfession().getPkValue()))
                .and(new QFilter("oprentryentity.oprplanbegintime", "<", end))
                .and(new QFilter("oprentryentity.oprplanfinishtime", ">=", begin));
        // The query returns flat rows, so one operation can appear more than once; the planned set
        // below keeps one plan per operation id.
        DynamicObjectCollection oprs = QueryServiceHelper.query("sfc_mromanuftech",
                "id, billno, org, project, mftentryseq.headbillno, workcard.name, oprentryentity.id, oprentryentity.oprno, "
                        + "oprentryentity.oprprofessiona, oprentryentity.oprprocessgroup, oprentryentity.oprworkhours, "
                        + "oprentryentity.oprplanbegintime, oprentryentity.oprplanfinishtime, mftentryseq.materielmtc",
                new QFilter[]{filter});
        if (oprs.isEmpty()) {
            return;
        }
        Set<Long> oprIds = new HashSet<>(16);
        for (DynamicObject opr : oprs) {
            oprIds.add(opr.getLong("oprentryentity.id"));
        }
        // planned starts with the operations that already have a plan, and add returns false both
        // for those and for ids already handled earlier in this loop.
        Set<Long> planned = plannedSources(oprIds);
        // Null when the bill type number is not found.
        Long billType = billTypeId(TECH_BILL_TYPE);
        List<DynamicObject> plans = new ArrayList<>(16);
        for (DynamicObject opr : oprs) {
            long oprId = opr.getLong("oprentryentity.id");
            if (!planned.add(oprId)) {
                continue;
            }
            DynamicObject plan = BusinessDataServiceHelper.newDynamicObject(DAILY_PLAN);
            String workCard = opr.getString("workcard.name");
            // The bill number and the task name both end with the operation number, for example
            // R1-0010 for routing R1 and operation 0010; the task name uses the work card name in
            // place of the routing number when one exists.
            plan.set("billno", opr.getString("billno") + "-" + opr.getString("oprentryentity.oprno"));
            plan.set("billtype", billType);
            plan.set("taskname", (workCard == null ? opr.getString("billno") : workCard) + "-" + opr.getString("oprentryentity.oprno"));
            plan.set("org", opr.getLong("org"));
            plan.set("begintime", opr.getDate("oprentryentity.oprplanbegintime"));
            plan.set("endtime", opr.getDate("oprentryentity.oprplanfinishtime"));
            plan.set("taskstatus", "A");
            plan.set("bizstatus", "A");
            // sourceid ties the plan to its operation entry so that plannedSources excludes that
            // operation on the next run.
            plan.set("sourceid", oprId);
            plan.set("techno", opr.getString("billno"));
            plan.set("workhourunit", "h");
            DynamicObject oprRow = plan.getDynamicObjectCollection("oprentryentity").addNew();
            oprRow.set("profession", opr.getLong("oprentryentity.oprprofessiona"));
            oprRow.set("project", opr.getLong("project"));
            oprRow.set("orderno", opr.getString("mftentryseq.headbillno"));
            oprRow.set("materialmtc", opr.getLong("mftentryseq.materielmtc"));
            oprRow.set("workcardtitle", workCard);
            oprRow.set("processgroup", opr.getLong("oprentryentity.oprprocessgroup"));
            oprRow.set("workhour", opr.getBigDecimal("oprentryentity.oprworkhours"));
            plans.add(plan);
        }
        // All new plans are saved in one call.
        SaveServiceHelper.save(plans.toArray(new DynamicObject[0]));
    }

    /**
     * 已生成日计划的来源（工序分录、协同单）
     */
    static Set<Long> plannedSources(Set<Long> sourceIds) {
        Set<Long> planned = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(DAILY_PLAN, "sourceid",
                new QFilter[]{new QFilter("sourceid", "in", sourceIds)})) {
            planned.add(row.getLong("sourceid"));
        }
        return planned;
    }

    /**
     * 日计划单据类型的主键；没有该类型时为 null
     */
    static Long billTypeId(String number) {
        DynamicObject billType = QueryServiceHelper.queryOne("bos_billtype", "id",
                new QFilter[]{new QFilter("number", "=", number)});
        return billType == null ? null : billType.getLong("id");
    }

    /**
     * 查询条件下、查询期间内的日计划
     */
    public DailyPlanBean[] query() {
        Set<QFilter> filters = buildPlanFilters();
        if (filters == null) {
            return new DailyPlanBean[0];
        }
        return query(filters);
    }

    /**
     * 按条件查询日计划；设置了开始日期时只取计划时间或安排落在查询期间内的
     */
    public DailyPlanBean[] query(Set<QFilter> filters) {
        // Copies the set so the window condition does not change the caller's set.
        Set<QFilter> all = new HashSet<>(filters);
        if (startDate != null) {
            all.add(windowFilter());
        }
        DailyPlanBeanConvertHelper convertHelper = new DailyPlanBeanConvertHelper();
        return convertHelper.convert(convertHelper.getDataFromDB(all));
    }

    private QFilter windowFilter() {
        Date begin = DateUtils.getShortDate(startDate);
        Date end = DailyPlanCustomControlHelper.addDays(begin, maxDays);
        // A plan matches when its own begin and end overlap the window, or when it has a plan row
        // starting inside the window.
        return new QFilter("begintime", "<", end).and(new QFilter("endtime", ">=", begin))
                .or(new QFilter("planentryentity.planstarttime", ">=", begin)
                        .and(new QFilter("planentryentity.planstarttime", "<", end)));
    }

    /**
     * 查询期间内日计划的信息通道
     */
    public List<Map<String, Object>> infoQuery() {
        Set<QFilter> filters = buildPlanFilters();
        if (filters == null) {
            return new ArrayList<>(0);
        }
        if (startDate != null) {
            // Adds directly to the set from buildPlanFilters, which is built fresh on every call.
            filters.add(windowFilter());
        }
        // A null receiver profession means no filtering by receiver.
        return infoRows(filters, null);
    }

    /**
     * 信息通道页签：全部信息，按查询条件的发送人、接收人筛选
     */
    public List<Map<String, Object>> infoQueryForTab() {
        DailyPlanFilterBean filterBean = buildFilterBean();
        Set<QFilter> filters = new HashSet<>(4);
        // Without an informer in the filter, messages from every informer are included.
        if (filterBean.getInformer() != null) {
            filters.add(new QFilter("oprentryentity.informer", "=", filterBean.getInformer().getPkValue()));
        }
        Long receiverPro = null;
        if (filterBean.getReceiveUser() != null) {
            DynamicObject person = QueryServiceHelper.queryOne("mpdm_manuperson", "professiona",
                    new QFilter[]{new QFilter("user", "=", filterBean.getReceiveUser().getPkValue())});
            // A receive user without a person record yields 0 rather than null, so filtering by
            // receiver still applies.
            receiverPro = person == null ? 0L : person.getLong("professiona");
        }
        return infoRows(filters, receiverPro);
    }

    private List<Map<String, Object>> infoRows(Set<QFilter> filters, Long receiverPro) {
        // Adds to the caller's set, so the set passed in is changed.
        filters.add(new QFilter("oprentryentity.informcontext", "is not null", null));
        DynamicObject[] plans = BusinessDataServiceHelper.load(DAILY_PLAN, "id,taskname,oprentryentity.informcontext,"
                + "oprentryentity.receiverpro,oprentryentity.project,oprentryentity.materialmtc,oprentryentity.profession,oprentryentity.handlestatus",
                filters.toArray(new QFilter[0]));
        List<Map<String, Object>> rows = new ArrayList<>(16);
        for (DynamicObject plan : plans) {
            for (DynamicObject opr : plan.getDynamicObjectCollection("oprentryentity")) {
                String info = opr.getString("informcontext");
                // This check also drops empty strings, which the is not null condition lets
                // through.
                if (info == null || info.isEmpty()) {
                    continue;
                }
                List<Object> receivers = new ArrayList<>(4);
                for (DynamicObject receiver : opr.getDynamicObjectCollection("receiverpro")) {
                    // fbasedataid_id is the id column of each entry of the receiverpro
                    // multi-select.
                    receivers.add(receiver.getLong("fbasedataid_id"));
                }
                // Compares Long values, since receivers holds the results of getLong.
                if (receiverPro != null && !receivers.contains(receiverPro)) {
                    continue;
                }
                Map<String, Object> row = new HashMap<>(16);
                row.put("fid", plan.getPkValue());
                row.put("fentryid", opr.getPkValue());
                row.put("ftaskname", plan.getString("taskname"));
                row.put("finformcontext_tag", info);
                row.put("fprojectid", opr.getLong("project_id"));
                row.put("fmaterialmtcid", opr.getLong("materialmtc_id"));
                row.put("fprofessionid", opr.getLong("profession_id"));
                row.put("fbasedataid", receivers);
                row.put("fhandlestatus", opr.getBoolean("handlestatus"));
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * 打开信息通道填写界面，关闭时回调 infotext_information
     */
    public void openDpForm(AbstractFormPlugin plugin, String text) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sfc_dailyplan_inform");
        showParameter.setCaption(ResManager.loadKDString("信息通道", "DailyPlanHelper_0", "mmc-sfc-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("text", text);
        // The plugin receives the form's return value in its close callback under the action id
        // infotext_information, and tranParameter then stores it.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "infotext_information"));
        platView.showForm(showParameter);
    }

    /**
     * 保存信息通道返回的信息（informcontext 信息内容，receiverpro 接收专业内码）到日计划的工序分录
     */
    @SuppressWarnings("unchecked")
    public void tranParameter(Object returnData, String planId) {
        // returnData must be a Map; any other type throws ClassCastException.
        Map<String, Object> info = (Map<String, Object>) returnData;
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(Long.valueOf(planId), DAILY_PLAN);
        if (plan == null || plan.getDynamicObjectCollection("oprentryentity").isEmpty()) {
            return;
        }
        // Only the first operation row receives the message.
        DynamicObject opr = plan.getDynamicObjectCollection("oprentryentity").get(0);
        opr.set("informcontext", info.get("informcontext"));
        // The informer is set to the current user and the handled flag is reset to false.
        opr.set("informer", RequestContext.get().getCurrUserId());
        opr.set("handlestatus", false);
        DynamicObjectCollection receivers = opr.getDynamicObjectCollection("receiverpro");
        // The receivers are replaced, not merged.
        receivers.clear();
        Object receiverPro = info.get("receiverpro");
        if (receiverPro instanceof Collection) {
            for (Object receiver : (Collection<Object>) receiverPro) {
                // Each item can be a DynamicObject, whose fbasedataid is copied, or a raw id used
                // as is.
                receivers.addNew().set("fbasedataid", receiver instanceof DynamicObject
                        ? ((DynamicObject) receiver).get("fbasedataid") : receiver);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{plan});
    }

    /**
     * 查询项目下已审核、尚未排成日计划的日常检修工单分录
     */
    public Map<String, Object> queryMROOrder() {
        DailyPlanFilterBean filterBean = buildFilterBean();
        List<Long> projectIds = projectIds(filterBean);
        if (filterBean.getProfession() == null || projectIds.isEmpty()) {
            // Returns null, not an empty map, when the filter is incomplete.
            return null;
        }
        DynamicObjectCollection orders = QueryServiceHelper.query("pom_mroorder",
                "id, treeentryentity.id, dailyexptype, billno, treeentryentity.materielmtc, treeentryentity.project",
                new QFilter[]{new QFilter("billstatus", "=", "C"), new QFilter("dailyexptype", "is not null", null),
                        new QFilter("treeentryentity.project", "in", projectIds)});
        Set<Long> entryIds = new HashSet<>(16);
        for (DynamicObject order : orders) {
            entryIds.add(order.getLong("treeentryentity.id"));
        }
        Set<Long> planned = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(DAILY_PLAN, "oprentryentity.mroentryid",
                new QFilter[]{new QFilter("oprentryentity.mroentryid", "in", entryIds)})) {
            planned.add(row.getLong("oprentryentity.mroentryid"));
        }
        // Drops entries whose id already appears as mroentryid on a daily plan.
        orders.removeIf(order -> planned.contains(order.getLong("treeentryentity.id")));
        Map<String, Object> result = new HashMap<>(4);
        result.put("mroOrderEntity", orders);
        result.put("profession", String.valueOf(filterBean.getProfession().getPkValue()));
        return result;
    }

    /**
     * 由检修工单分录（分录内码 -> 工单内码）下推生成并保存日计划
     */
    public ConvertOperationResult createDailyPlanFromMROOrder(Map<Long, Long> mroIdMap) {
        List<ListSelectedRow> rows = new ArrayList<>(mroIdMap.size());
        for (Map.Entry<Long, Long> entry : mroIdMap.entrySet()) {
            ListSelectedRow row = new ListSelectedRow(entry.getValue());
            // Pointing the row at the entry pushes only that entry of the order.
            row.setEntryPrimaryKeyValue(entry.getKey());
            rows.add(row);
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("pom_mroorder");
        pushArgs.setTargetEntityNumber(DAILY_PLAN);
        pushArgs.setHasRight(true);
        pushArgs.setSelectedRows(rows);
        // With auto-save on, the push itself saves the generated daily plans.
        pushArgs.setAutoSave(true);
        return ConvertServiceHelper.push(pushArgs);
    }

    /**
     * 标记为异常（abnormal，读 dailyplanid）或正常（normal，读 dailyplanidab）
     */
    public void normalCheck(String operationKey, DynamicObjectCollection entryRows, int[] selectRows) {
        boolean abnormal = "abnormal".equals(operationKey);
        Set<Long> planIds = new HashSet<>(8);
        for (int row : selectRows) {
            // selectRows are indexes into entryRows; the abnormal operation reads the dailyplanid
            // column and any other key reads dailyplanidab, and ids repeated across rows collapse
            // in the set.
            planIds.add(entryRows.get(row).getLong(abnormal ? "dailyplanid" : "dailyplanidab"));
        }
        DynamicObject[] plans = loadPlans(planIds);
        for (DynamicObject plan : plans) {
            // Any key other than abnormal sets the flag to false.
            plan.set("isexception", abnormal);
        }
        SaveServiceHelper.save(plans);
    }

    public void updateTaskName(Long planId, String taskName) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, DAILY_PLAN);
        if (plan != null) {
            plan.set("taskname", taskName);
            SaveServiceHelper.save(new DynamicObject[]{plan});
        }
    }

    public void updateTaskNote(Long oprEntryId, String note) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(DAILY_PLAN, "oprentryentity.note",
                new QFilter[]{new QFilter("oprentryentity.id", "=", oprEntryId)});
        if (plan == null) {
            return;
        }
        for (DynamicObject opr : plan.getDynamicObjectCollection("oprentryentity")) {
            if (opr.getLong("id") == oprEntryId) {
                opr.set("note", note);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{plan});
    }

    /**
     * 组合：其余日计划的工序和安排并入第一个日计划，任务名称相连，其余日计划删除
     */
    public void combineDailyPlan(Set<Long> planIds) {
        DynamicObject[] plans = loadPlans(planIds);
        // With fewer than two plans loaded, nothing is changed.
        if (plans.length < 2) {
            return;
        }
        // The plan with the lowest id survives: ids 7, 9 and 12 named A, B and C merge into plan 7
        // named A+B+C.
        Arrays.sort(plans, (a, b) -> Long.compare(a.getLong("id"), b.getLong("id")));
        DynamicObject target = plans[0];
        StringJoiner taskName = new StringJoiner("+");
        taskName.add(target.getString("taskname"));
        List<Object> others = new ArrayList<>(plans.length);
        for (int i = 1; i < plans.length; i++) {
            DynamicObject plan = plans[i];
            taskName.add(plan.getString("taskname"));
            // Operation rows are appended as a whole, with no check for duplicates.
            target.getDynamicObjectCollection("oprentryentity").addAll(plan.getDynamicObjectCollection("oprentryentity"));
            for (DynamicObject planRow : plan.getDynamicObjectCollection("planentryentity")) {
                // A plan row whose start time already exists in the target is dropped, so the
                // target's row for that time wins.
                if (!hasPlanRow(target, planRow.getDate("planstarttime"))) {
                    target.getDynamicObjectCollection("planentryentity").add(planRow);
                }
            }
            // begintime becomes the earlier of the two and endtime the later, since earlier with
            // false picks the later date; a null side takes the other value.
            target.set("begintime", earlier(target.getDate("begintime"), plan.getDate("begintime"), true));
            target.set("endtime", earlier(target.getDate("endtime"), plan.getDate("endtime"), false));
            others.add(plan.getPkValue());
        }
        target.set("taskname", taskName.toString());
        // The other plans are deleted in one call before the target is saved.
        DeleteServiceHelper.delete(DAILY_PLAN, new QFilter[]{new QFilter("id", "in", others)});
        SaveServiceHelper.save(new DynamicObject[]{target});
        showSuccess(ResManager.loadKDString("组合成功", "DailyPlanHelper_1", "mmc-sfc-formplugin"));
    }

    /**
     * 拆分：所选工序各自成为一个新的日计划（未安排）；日计划的工序全部选中时第一行留在原计划
     */
    public void splitDailyPlan(Set<Long> oprEntryIds) {
        DynamicObject[] plans = BusinessDataServiceHelper.load(DAILY_PLAN, QueryOrderUtil.selectProperties(DAILY_PLAN),
                new QFilter[]{new QFilter("oprentryentity.id", "in", oprEntryIds)});
        List<DynamicObject> saved = new ArrayList<>(16);
        for (DynamicObject plan : plans) {
            DynamicObjectCollection oprRows = plan.getDynamicObjectCollection("oprentryentity");
            List<DynamicObject> moving = new ArrayList<>(8);
            for (DynamicObject opr : oprRows) {
                // The load returns every plan with at least one selected entry; the unselected
                // rows stay with their plan.
                if (oprEntryIds.contains(opr.getLong("id"))) {
                    moving.add(opr);
                }
            }
            if (moving.size() == oprRows.size()) {
                // When every row of a plan is selected, its first row stays, so the original keeps
                // one operation; three rows all selected give two new plans.
                moving.remove(0);
            }
            int n = 0;
            for (DynamicObject opr : moving) {
                DynamicObject newPlan = BusinessDataServiceHelper.newDynamicObject(DAILY_PLAN);
                for (String key : new String[]{"billtype", "taskname", "org", "begintime", "endtime", "taskstatus",
                        "bizstatus", "isexception", "techno", "workhourunit"}) {
                    newPlan.set(key, plan.get(key));
                }
                // Suffixes count from 1 within each source plan, for example DP01-1 and DP01-2.
                newPlan.set("billno", plan.getString("billno") + "-" + (++n));
                oprRows.remove(opr);
                newPlan.getDynamicObjectCollection("oprentryentity").add(opr);
                saved.add(newPlan);
            }
            // The original is saved only when it gave up at least one row.
            if (n > 0) {
                saved.add(plan);
            }
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        showSuccess(ResManager.loadKDString("拆分成功", "DailyPlanHelper_2", "mmc-sfc-formplugin"));
    }

    /**
     * 下达：日计划及其安排置为已下达
     */
    public void transmitDailyPlan(Set<Long> planIds) {
        DynamicObject[] plans = loadPlans(planIds);
        for (DynamicObject plan : plans) {
            // B is the bizstatus value that validateTransmitStatus checks.
            plan.set("bizstatus", "B");
            for (DynamicObject planRow : plan.getDynamicObjectCollection("planentryentity")) {
                planRow.set("planbizstatus", "B");
            }
        }
        SaveServiceHelper.save(plans);
        // Reports the number of plans actually loaded.
        showSuccess(String.format(ResManager.loadKDString("已下达%s个任务", "DailyPlanHelper_3", "mmc-sfc-formplugin"), plans.length));
    }

    /**
     * 已开工或已下达
     */
    public boolean validateTransmitStatus(long planId) {
        DynamicObject plan = QueryServiceHelper.queryOne(DAILY_PLAN, "bizstatus,taskstatus",
                new QFilter[]{new QFilter("id", "=", planId)});
        // Returns true for bizstatus B or taskstatus B or C, and false when the plan does not
        // exist.
        return plan != null && ("B".equals(plan.getString("bizstatus"))
                || "B".equals(plan.getString("taskstatus")) || "C".equals(plan.getString("taskstatus")));
    }

    public Long getTaskId(String eventArgs) {
        // eventArgs must be a JSON object; a missing taskId gives null.
        return JSON.parseObject(eventArgs).getLong("taskId");
    }

    public PushArgs nrcBillApply(Long taskId) {
        return pushArgs(taskId, "pom_mronrc");
    }

    public PushArgs swsBillApply(Long taskId) {
        return pushArgs(taskId, "pom_mrosws");
    }

    public PushArgs reqBillApply(Long taskId) {
        return pushArgs(taskId, "im_mdc_mftreqbill");
    }

    public PushArgs coorBillApply(Long taskId) {
        return pushArgs(taskId, "pom_coordination");
    }

    public PushArgs staffBill(Long taskId) {
        return pushArgs(taskId, "sfc_staffneeds");
    }

    public PushArgs otherNeedBill(Long taskId) {
        return pushArgs(taskId, "msplan_otherneedplan");
    }

    public PushArgs workAppointBill(Long taskId) {
        return pushArgs(taskId, "pmtm_workappointment");
    }

    /**
     * 日历任务类型：重点任务 important；安排晚于计划完工时间的 delay；其他为 null
     */
    public static String getTaskType(String taskId, Long slotTime) {
        DynamicObject plan = QueryServiceHelper.queryOne(DAILY_PLAN, "isimportant,endtime",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(taskId))});
        if (plan == null) {
            return null;
        }
        // isimportant is compared as the string 1 and is checked first, so an important task that
        // is late still shows as important.
        if ("1".equals(plan.getString("isimportant"))) {
            return "important";
        }
        Date endTime = plan.getDate("endtime");
        // Returns delay only when the slot time is strictly after endtime; a slot exactly at
        // endtime gives null.
        return endTime != null && slotTime != null && slotTime > endTime.getTime() ? "delay" : null;
    }

    private PushArgs pushArgs(Long taskId, String targetEntity) {
        List<ListSelectedRow> rows = new ArrayList<>(1);
        // A single source row with no entry key selects the whole plan; unlike
        // createDailyPlanFromMROOrder, no auto-save is set and the push is left to the caller.
        rows.add(new ListSelectedRow(taskId));
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(DAILY_PLAN);
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setHasRight(true);
        pushArgs.setSelectedRows(rows);
        return pushArgs;
    }

    private static DynamicObject[] loadPlans(Set<Long> planIds) {
        // Loads the full plans with all their fields and entries, ready to be changed and saved.
        return BusinessDataServiceHelper.load(planIds.toArray(), EntityMetadataCache.getDataEntityType(DAILY_PLAN));
    }

    private static boolean hasPlanRow(DynamicObject plan, Date start) {
        for (DynamicObject planRow : plan.getDynamicObjectCollection("planentryentity")) {
            // A null start never matches, so combine always adds rows without a start time.
            if (start != null && start.equals(planRow.getDate("planstarttime"))) {
                return true;
            }
        }
        return false;
    }

    private static Date earlier(Date a, Date b, boolean min) {
        if (a == null || b == null) {
            // If one date is null the other is returned, and if both are null the result is null.
            return a == null ? b : a;
        }
        // With min true the earlier date is returned, with min false the later one; equal dates
        // give the same value either way.
        return (a.before(b) == min) ? a : b;
    }

    static List<Long> projectIds(DailyPlanFilterBean filterBean) {
        List<Long> projectIds = new ArrayList<>(8);
        // A null multi-select gives an empty list, which buildPlanFilters and its callers treat as
        // an incomplete filter.
        if (filterBean.getMulProjects() != null) {
            for (DynamicObject project : filterBean.getMulProjects()) {
                projectIds.add(project.getLong("fbasedataid_id"));
            }
        }
        return projectIds;
    }

    private void showSuccess(String message) {
        // Without a view the message is dropped.
        if (platView != null) {
            platView.showSuccessNotification(message);
        }
    }
}
