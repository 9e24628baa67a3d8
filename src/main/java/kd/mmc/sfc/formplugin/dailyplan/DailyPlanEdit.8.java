package kd.mmc.sfc.formplugin.dailyplan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.sfc.business.dailyplan.DailyPlanHelper;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanFilterBean;
import kd.mmc.sfc.common.utils.SFCUtils;

public class DailyPlanEdit extends AbstractFormPlugin implements HyperLinkClickListener, CellClickListener, TabSelectListener {

    /**
     * 生成人员需求单
     */
    private void genStaffneedsBill() {
        //读取过滤条件
        long currentUserId = UserServiceHelper.getCurrentUserId();
        QFilter filter = new QFilter("user", "=", currentUserId);
        DynamicObject dpFilter = BusinessDataServiceHelper.loadSingleFromCache("sfc_dailyplan_filter", "user,id,profession,project,mulproject", filter.toArray());
        DynamicObject profession = new DynamicObject();

        DynamicObjectCollection projects = null;
        if (dpFilter != null) {
            profession = dpFilter.getDynamicObject("profession");
            // The profession is cached because the bill may open in a later callback, after the
            // project has been chosen.
            getPageCache().put("professionStaffNeed", SFCUtils.DynamicObjectToJSON(profession));
            projects = dpFilter.getDynamicObjectCollection("mulproject");
        }
        // profession starts as an empty object, so a missing filter record ends here only because
        // projects stays null.
        if (profession != null && projects != null && projects.size() > 0) {
            Set<Long> projectIDs = new HashSet<>(16);
            // With several projects the bill is not opened here; the user confirms, then picks one
            // project in projectChoose.
            if (projects != null && projects.size() > 1) {
                for (DynamicObject projectDb : projects) {
                    DynamicObject projectDObj = projectDb == null ? null : (DynamicObject) projectDb.get("FBasedataId");
                    if (projectDObj != null) {
                        projectIDs.add((Long) projectDObj.getPkValue());
                    }
                }
                // The set is stored in its toString form, e.g. "[101, 102]"; projectChoose strips
                // the brackets and splits on commas, so this format and that parser must change
                // together.
                getPageCache().put("projectIDs", projectIDs.toString());

                ConfirmCallBackListener staffneedsConfirm = new ConfirmCallBackListener("projectChoose");
                this.getView().showConfirm(ResManager.loadKDString("查询条件设置了多个【项目】，请选择其中的一个生成【人员需求】，是否继续？","DailyPlanEdit_32","mmc-sfc-formplugin", new Object[0]), MessageBoxOptions.YesNo, staffneedsConfirm);

                return;
            } else if (projects != null && projects.size() == 1) {
                DynamicObject project = (DynamicObject) projects.get(0);
                DynamicObject projectDObj = projects.get(0) == null ? null : (DynamicObject) project.get("FBasedataId");
                if (projectDObj != null) {
                    getPageCache().put("project", SFCUtils.DynamicObjectToJSON(projectDObj));
                } else {
                    getPageCache().put("project", null);
                }
                showStaffneedsEditView();
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("【行业】或者【项目】为空，请先设置查询条件，再生成【人员需求】","DailyPlanEdit_31","mmc-sfc-formplugin", new Object[0]));
        }
    }
    private void showStaffneedsEditView() {
        //生成单据
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("sfc_staffneeds_simple");
        billShowParameter.setCaption(ResManager.loadKDString("人员需求","DailyPlanEdit_33","mmc-sfc-formplugin", new Object[0]));
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        String professionStr = getPageCache().get("professionStaffNeed");
        // Cached JSON strings are rebuilt as objects of the named entities; an empty cache entry
        // leaves that parameter unset.
        DynamicObject professionDObj = StringUtils.isEmpty(professionStr) ? null : SFCUtils.JSONToDynamicObject(professionStr, "mpdm_professiona");
        if (professionDObj != null) {
            billShowParameter.setCustomParam("profession", professionDObj);
        }
        String projectStr = getPageCache().get("project");
        DynamicObject projectDObj = StringUtils.isEmpty(projectStr) ? null : SFCUtils.JSONToDynamicObject(projectStr, "pmpd_project");
        if (projectDObj != null) {
            billShowParameter.setCustomParam("project", projectDObj);
        }
        getView().showForm(billShowParameter);
    }

    /** 从过滤条件的多个项目中选择一个
     */
    private void projectChoose() {
        String projectIDStr = getPageCache().get("projectIDs");
        // A length of 2 or less is "[]" (no ids), so no project list is opened.
        if (projectIDStr != null && projectIDStr.length() > 2) {
            String projectIDSub = projectIDStr.substring(1, projectIDStr.length() - 1);
            String[] projectIDStrs = projectIDSub.split(",");
            Set<Long> projectIDs = new HashSet<>(16);
            for (String projectID : projectIDStrs) {
                // Trim is needed because toString separates ids with ", ", e.g. "101, 102" splits
                // into "101" and " 102".
                Long projectIDL = Long.valueOf(projectID.trim());
                projectIDs.add(projectIDL);
            }
            QFilter projectfilter = new QFilter("id", "in", projectIDs);

            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setFormId("pmpd_project_f7");
            listShowParameter.setBillFormId("pmpd_project");
            listShowParameter.setCaption(ResManager.loadKDString("项目列表","DailyPlanEdit_34","mmc-sfc-formplugin", new Object[0]));
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss inlineStyleCss = new StyleCss();
            inlineStyleCss.setHeight("580");
            inlineStyleCss.setWidth("960");
            listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
            listShowParameter.setLookUp(true);
            // Single selection, limited to the ids stored by genStaffneedsBill; the choice is
            // returned through the "project_selected" callback.
            listShowParameter.setMultiSelect(false);
            listShowParameter.getListFilterParameter().getQFilters().add(projectfilter);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "project_selected"));//增加处理返回值的回调函数  把当前界面的回调地址利用setCloseCallBack传递
            getView().showForm(listShowParameter);
        }
    }

    /**
     * 显示人员列表
     */
    private void showPersons(String eventArgs) {
        JSONObject event = JSON.parseObject(eventArgs);
        // The callback id carries the clicked task and time, e.g. taskId 12 and taskTime 9 give
        // "message_12_9".
        StringJoiner joiner = new StringJoiner("_", "message_", "");
        joiner.add(event.getString("taskId")).add(event.getString("taskTime"));
        String callBackId = joiner.toString();
        ListShowParameter personList = ShowFormHelper.createShowListForm("mpdm_manuperson", true);
        personList.getOpenStyle().setShowType(ShowType.Modal);
        personList.setCloseCallBack(new CloseCallBack(this, callBackId));
        this.getView().showForm(personList);
    }

    /**
     * 设置里程碑数据
     * @param data Json格式的表格数据
     */
    private void setMilestone(JSONObject data) {
        JSONArray columns = data.getJSONArray("columns");

        // Existing markers are removed first so that days with no milestone in this query end up
        // without one.
        for (Object column : columns) {
            ((JSONObject) column).remove("milepost");
        }
        Set<Long> projectIds = new HashSet<>(16);
        Long mainPlanType = 1437660575319473152L;

        DailyPlanHelper dHelper = new DailyPlanHelper();
        DailyPlanFilterBean dBean = dHelper.buildFilterBean();

        // Without projects or a profession the method returns before bindCustomControl, leaving
        // the data unbound.
        if (Objects.isNull(dBean.getMulProjects()) ||
                dBean.getMulProjects().isEmpty() || Objects.isNull(dBean.getProfession())) {
            return;
        }
        DynamicObjectCollection multiplyProject = dBean.getMulProjects();
        for (DynamicObject project : multiplyProject) {
            projectIds.add((Long) project.get("fbasedataid_id"));
        }

        QFilter qFilter = new QFilter("projectnum.id", "in", projectIds)
                .and(new QFilter("scheduletype", "=", "3"))
                .and(new QFilter("plantype.id", "=", mainPlanType));

        DynamicObjectCollection result = QueryServiceHelper.query("pmts_task",
                "name, projectnum.name, planstartdate", new QFilter[]{qFilter});

        // With no matching tasks the data is still bound, with all milestone markers removed.
        if (result.size() == 0) {
            this.bindCustomControl(data);
            return;
        }

        Map<String, List<Map<String, String>>> milestones = new HashMap<>(16);
        // One Calendar is reused for every row; each start date is cut to midnight in the default
        // time zone, so tasks at any hour of the same day share one key.
        Calendar calendar = Calendar.getInstance();

        for (DynamicObject mile : result) {
            Map<String, String> milestone = new HashMap<>(2);
            Date startDate = mile.getDate("planstartdate");
            if (Objects.isNull(startDate)) {
                continue;
            } else {
                calendar.setTime(startDate);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
            }
            // The key is the epoch millisecond of that midnight as a string, and it must equal a
            // column's dataIndex to be shown.
            String planDate = String.valueOf(calendar.getTime().getTime());
            String projectName = mile.getString("projectnum.name");
            String milepostName = mile.getString("name");
            if (Objects.nonNull(projectName)) {
                milestone.put("projectName", projectName);
            }
            if (Objects.nonNull(milepostName)) {
                milestone.put("milepostName", milepostName);
            }
            // A task with neither a project name nor a task name adds nothing.
            if (milestone.size() > 0) {
                // Milestones are grouped by day; the merge adds to an existing day only while it
                // has fewer than 3 entries, so a day keeps at most 3 and later tasks for it are
                // dropped.
                milestones.merge(planDate, new ArrayList<Map<String, String>>() {{
                    add(milestone);
                }}, (oldList, newList) -> {
                    if (oldList.size() < 3) {
                        oldList.addAll(newList);
                    }
                    return oldList;
                });
            }
        }

        for (Map.Entry<String, List<Map<String, String>>> milestoneEntry : milestones.entrySet()) {
            for (int i = 0; i < columns.size(); i++) {
                JSONObject column = columns.getJSONObject(i);
                if (column.getString("dataIndex").equals(milestoneEntry.getKey())) {
                    column.put("milepost", JSON.parseArray(JSON.toJSONString(milestoneEntry.getValue())));
                }
            }
        }
        this.bindCustomControl(data);
    }

    /**
     * 设置重要
     * @param eventArgs Json格式的qtip点击事件数据
     * @param isImportant 重要标记
     */
    private void setImportant(String eventArgs, String isImportant) {
        JSONObject event = JSON.parseObject(eventArgs);
        String taskID = event.getString("taskId");
        // An empty taskId leaves the fid parameter null, and under SQL null comparison the update
        // then matches no row.
        Long taskIdValue = StringUtils.isEmpty(taskID) ? null : Long.valueOf(taskID.trim());
        String sql = "update t_sfc_dailyplan_new set fisimportant=? where fid=?";
        // The flag is written straight to the table, then the plan is saved and the view refreshed
        // in that order so the page reloads the new value.
        DB.execute(DBRoute.of("SCM"), sql, new Object[]{isImportant, taskIdValue});
        this.saveDailyPlan();
        //刷新界面数据
        this.getView().invokeOperation("refresh");
    }

    /**
     * 加载项目任务变更通知
     */
    private void getTaskChangedNotify() {
        DailyPlanHelper dHelper = new DailyPlanHelper();
        DailyPlanFilterBean dBean = dHelper.buildFilterBean();

        if (Objects.isNull(dBean.getMulProjects()) ||
                dBean.getMulProjects().isEmpty() || Objects.isNull(dBean.getProfession())) {
            return;
        }
        long professionId = dBean.getProfession().getLong("id");
        DynamicObjectCollection multiplyProject = dBean.getMulProjects();
        long[] projectIds = new long[multiplyProject.size()];
        for (int i = 0; i < multiplyProject.size(); i++) {
            projectIds[i] = (Long) ((DynamicObject) multiplyProject.get(i))
                    .get("fbasedataid_id");
        }
        // Keeps notifications for the chosen projects whose profession is 0 (not set) or is the
        // chosen profession.
        QFilter qFilter = new QFilter("project.id", "in", projectIds)
                .and(new QFilter("profession", "=", 0)
                .or(new QFilter("profession", "=", professionId)));
        DynamicObjectCollection query = QueryServiceHelper.query("sfc_daily_notification",
                "tasktype.number, project.id, profession.id, time, message", qFilter.toArray());
        // Newest first, by notification time.
        List<DynamicObject> notifications = query.stream()
                .sorted(Comparator.comparingLong((DynamicObject n) -> n.getDate("time").getTime()).reversed())
                .collect(Collectors.toList());
        AbstractFormDataModel dataModel = (AbstractFormDataModel) getModel();
        // Existing card rows are deleted first, so each load replaces the list instead of
        // appending to it.
        dataModel.deleteEntryData("cardentryentity");
        // The field order here must match the argument order of addRow below.
        TableValueSetter setter = new TableValueSetter("planprojectid", "planprofessionid", "plantype", "message");
        for (DynamicObject notification : notifications) {
            setter.addRow(notification.getLong("project.id"), notification.getLong("profession.id"),
                    notification.getString("tasktype.number"), notification.getString("message"));
        }
        dataModel.batchCreateNewEntryRow("cardentryentity", setter);
    }

    /**
     * 选中全部任务行并刷新资源齐套状态
     */
    private void autoClickResReady() {
        Set<String> billNos = new HashSet<>();
        Set<Long> projectIds = new HashSet<>();
        DynamicObjectCollection entity = this.getModel().getEntryEntity("taskentryentity");
        // Every row index 0..n-1 is selected, including rows that add no order number or project
        // below.
        int[] rows = new int[entity.size()];
        int i = 0;
        for (DynamicObject row : entity) {
            rows[i] = i;
            i++;
            String order = row.getString("orderno");
            DynamicObject project = row.getDynamicObject("project");
            // Only rows that have both an order number and a project supply values for the
            // resource-ready refresh.
            if (!Objects.isNull(order) && !Objects.isNull(project)) {
                billNos.add(order);
                projectIds.add((Long) project.getPkValue());
            }
        }
        EntryGrid taskEntry = this.getView().getControl("taskentryentity");
        taskEntry.selectRows(rows, 0);
        // The resource status is refreshed for the org of the current request.
        long userDefaultOrgID = RequestContext.get().getOrgId();
        this.changeResImg(userDefaultOrgID, new ArrayList<>(projectIds), new ArrayList<>(billNos));
        taskEntry.clearEntryState();
    }

}
