package kd.mmc.sfc.formplugin.dailyplan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.mmc.sfc.business.dailyplan.DailyPlanCustomControlHelper;
import kd.mmc.sfc.business.dailyplan.DailyPlanDataHelper;
import kd.mmc.sfc.business.dailyplan.DailyPlanHelper;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanEntryOfPlanBean;

public class DailyPlanEdit extends AbstractFormPlugin implements HyperLinkClickListener, CellClickListener,
        TabSelectListener {

    /**
     * 每页范围
     */
    private int maxDays = 5;

    private Long rowTimeTmp = null;

    private static final String rowTime = "rowTime";
    private static final String tasks = "tasks";
    private static final String profession = "profession";

    /**
     * This pushes to work appointments and sets each target's need date before showing it.
     */
    private void appointPush(PushArgs pushAppoint, String eventArgs) throws ParseException {
        JSONObject req = JSONObject.parseObject(eventArgs);
        // taskTime must be present, given in epoch milliseconds.
        Long time = req.getLong("taskTime");
        Date date = new Date(time);
        SimpleDateFormat sdate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat stime = new SimpleDateFormat("HH:mm:ss");
        String newdate = sdate.format(date);
        String newTime = stime.format(date);
        ConvertOperationResult appointResult = ConvertServiceHelper.push(pushAppoint);
        if (appointResult.isSuccess() && !appointResult.getCachePageIds().isEmpty()) {
            MainEntityType swsTargetMainType = EntityMetadataCache.getDataEntityType("pmtm_workappointment");
            List<DynamicObject> objs = appointResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                    swsTargetMainType);
            // 若要设置日期传入
            List<String> strs = appointResult.getCachePageIds();
            // Cached page ids are paired with loaded targets by index, so both lists must have the
            // same order and size.
            for (int i = 0; i < objs.size(); i++) {
                // Both the need date and the need time get the full task timestamp.
                objs.get(i).set("needdate", date);
                objs.get(i).set("needtime", date);
                objs.get(i).set("taskdetail", "aaa");
                appointResult.updateTargetDataObject(strs.get(i), objs.get(i));
            }
            if (objs.size() > 1) {
                Push.showMultiTargetBills(getView(), pushAppoint, appointResult, false);
            } else {
                Push.showTargetBill(getView(), pushAppoint, appointResult, false);
            }
        } else {
            Push.showReport(getView(), pushAppoint, appointResult);
        }

    }

    /**
     * All push methods share one flow. A successful push with cached pages opens the list for
     * several targets or the single bill for one, and anything else shows the push report.
     */
    private void otherPush(PushArgs pushOther) {
        ConvertOperationResult otherResult = ConvertServiceHelper.push(pushOther);
        if (otherResult.isSuccess() && !otherResult.getCachePageIds().isEmpty()) {
            MainEntityType swsTargetMainType = EntityMetadataCache.getDataEntityType("msplan_otherneedplan");
            List<DynamicObject> swsTargetBillObjs = otherResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                    swsTargetMainType);
            if (swsTargetBillObjs.size() > 1) {
                Push.showMultiTargetBills(getView(), pushOther, otherResult, false);
            } else {
                Push.showTargetBill(getView(), pushOther, otherResult, false);
            }
        } else {
            Push.showReport(getView(), pushOther, otherResult);
        }
    }

    private void staffPush(PushArgs pushStaff) {
        ConvertOperationResult staffResult = ConvertServiceHelper.push(pushStaff);
        if (staffResult.isSuccess() && !staffResult.getCachePageIds().isEmpty()) {
            MainEntityType swsTargetMainType = EntityMetadataCache.getDataEntityType("sfc_staffneeds");
            List<DynamicObject> swsTargetBillObjs = staffResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                    swsTargetMainType);
            if (swsTargetBillObjs.size() > 1) {
                Push.showMultiTargetBills(getView(), pushStaff, staffResult, false);
            } else {
                Push.showTargetBill(getView(), pushStaff, staffResult, false);
            }
        } else {
            Push.showReport(getView(), pushStaff, staffResult);
        }
    }

    private void coorPush(PushArgs pushCoor) {
        ConvertOperationResult coorResult = ConvertServiceHelper.push(pushCoor);
        if (coorResult.isSuccess() && !coorResult.getCachePageIds().isEmpty()) {
            MainEntityType swsTargetMainType = EntityMetadataCache.getDataEntityType("pom_coordination");
            List<DynamicObject> swsTargetBillObjs = coorResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                    swsTargetMainType);
            if (swsTargetBillObjs.size() > 1) {
                Push.showMultiTargetBills(getView(), pushCoor, coorResult, false);
            } else {
                Push.showTargetBill(getView(), pushCoor, coorResult, false);
            }
        } else {
            Push.showReport(getView(), pushCoor, coorResult);
        }
    }

    private void nrcPush(PushArgs pushNrc) {
        ConvertOperationResult swsResult = ConvertServiceHelper.push(pushNrc);
        if (swsResult.isSuccess() && !swsResult.getCachePageIds().isEmpty()) {
            MainEntityType swsTargetMainType = EntityMetadataCache.getDataEntityType("pom_mronrc");
            List<DynamicObject> swsTargetBillObjs = swsResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                    swsTargetMainType);
            if (swsTargetBillObjs.size() > 1) {
                Push.showMultiTargetBills(getView(), pushNrc, swsResult, false);
            } else {
                Push.showTargetBill(getView(), pushNrc, swsResult, false);
            }
        } else {
            Push.showReport(getView(), pushNrc, swsResult);
        }
    }

    private void swsPush(PushArgs pushSws) {
        ConvertOperationResult swsResult = ConvertServiceHelper.push(pushSws);
        if (swsResult.isSuccess() && !swsResult.getCachePageIds().isEmpty()) {
            MainEntityType swsTargetMainType = EntityMetadataCache.getDataEntityType("pom_mrosws");
            List<DynamicObject> swsTargetBillObjs = swsResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                    swsTargetMainType);
            if (swsTargetBillObjs.size() > 1) {
                Push.showMultiTargetBills(getView(), pushSws, swsResult, false);
            } else {
                Push.showTargetBill(getView(), pushSws, swsResult, false);
            }
        } else {
            Push.showReport(getView(), pushSws, swsResult);
        }
    }

    private void reqPush(PushArgs pushReq) {
        ConvertOperationResult reqResult = ConvertServiceHelper.push(pushReq);
        if (reqResult.isSuccess() && !reqResult.getCachePageIds().isEmpty()) {
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("im_mdc_mftreqbill");
            List<DynamicObject> targetBillObjs = reqResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                    targetMainType);
            if (targetBillObjs.size() > 1) {
                Push.showMultiTargetBills(getView(), pushReq, reqResult, false);
            } else {
                Push.showTargetBill(getView(), pushReq, reqResult, false);
            }
        } else {
            Push.showReport(getView(), pushReq, reqResult);
        }
    }


    /**
     * 切换日期
     */
    private void changeStartDate(int diffDay) {
        JSONObject calendarCacheData = this.getCalendarCacheData();
        String slotId = this.getPageCache().get("slotId");
        // With no slot scheme chosen, nothing is rebuilt or bound.
        if (StringUtils.isEmpty(slotId)) {
            return;
        }
        Date startDate = this.getStartDate();

        Calendar c = Calendar.getInstance();
        c.setTime(startDate); // 将开始日期赋给日历
        // A negative diffDay moves earlier and a positive one moves later.
        c.add(Calendar.DATE, diffDay); // 前后移动diffDay天

        DailyPlanCustomControlHelper cusHelper = new DailyPlanCustomControlHelper();
        cusHelper.setMaxDays(maxDays);
        Boolean isQuery = Boolean.parseBoolean(this.getPageCache().get("queryStatus"));
        JSONObject topJson = cusHelper.buildTop(c.getTime());
        calendarCacheData.put("top", topJson);
        JSONArray columnJson = cusHelper.buildColumn(c.getTime(), maxDays);
        calendarCacheData.put("columns", columnJson);

        Set<String> taskSlotIds = new HashSet<String>(16);
        // Without a prior query, only the header and the day columns move, and no plan data is
        // loaded or converted.
        if (isQuery) {
            DailyPlanHelper helper = new DailyPlanHelper();
            helper.setStartDate(c.getTime());
            helper.setMaxDays(maxDays);
            // 最终的数据结构
            DailyPlanBean[] dailyPlanBeans = helper.query();
            //若为往前查询，判断是否时间段方案与计划匹配
            if (diffDay < 0) {

                for (DailyPlanBean dailyPlan : dailyPlanBeans) {
                    DailyPlanEntryOfPlanBean[] planEntry = dailyPlan.getPlanEntry();
                    for (DailyPlanEntryOfPlanBean dailyPlanEntryOfPlanBean : planEntry) {
                        Date planStartTime = dailyPlanEntryOfPlanBean.getPlanStartTime();
                        // Only plans starting in the newly revealed days count, from the new start
                        // up to but not including the old start. With the old start on day 10 and
                        // diffDay -5, that is days 5 to 9.
                        if (planStartTime.compareTo(c.getTime()) >= 0 && planStartTime.compareTo(startDate) < 0) {
                            String timeSlotId = String.valueOf(dailyPlanEntryOfPlanBean.getTimeSlotId());
                            taskSlotIds.add(timeSlotId);
                        }
                    }
                }
                // The move is blocked only when those days hold plans and none of them uses the
                // current slot scheme. Days with no plans always allow it.
                if (taskSlotIds.size() > 0 && !taskSlotIds.contains(slotId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("任务的时间段方案不一致，不支持时间往前移动", "DailyPlanEdit_59", "mmc-sfc-formplugin", new Object[]{}));
                    return;
                }


            }
            //设置模型，判断是否时间段方案与计划匹配，再设置
            this.setStartDate(c.getTime());

            //return 新计划详情（平铺的格式）
            cusHelper.convertDailyPlanBeanToCustom(dailyPlanBeans, calendarCacheData, slotId);
            this.setMilestone(calendarCacheData);
        }
        this.bindCustomControl(calendarCacheData);
    }
    /**
     * 切换日期
     */
    private void changeHistoryStartDate(int diffDay) {
        JSONObject calendarCacheData = this.getHisCalendarCacheData();
        String slotId = this.getPageCache().get("hisSlotId");
        // The history view falls back to the current view's slot scheme when it has none of its
        // own.
        if (StringUtils.isEmpty(slotId)) {
            slotId = this.getPageCache().get("slotId");
        }
        Date startDate = this.getHistoryStartDate();
        Calendar c = Calendar.getInstance();
        //获取页面开始日期
        c.setTime(startDate); // 将开始日期赋给日历
        c.add(Calendar.DATE, diffDay); // 前后移动diffDay天

        //工具类
        DailyPlanCustomControlHelper cusHelper = new DailyPlanCustomControlHelper();
        cusHelper.setMaxDays(maxDays);
        //是否加载过历史执行数据
        Boolean isQuery = Boolean.parseBoolean(this.getPageCache().get("queryHistoryStatus"));

        //上方日期导航栏
        JSONObject topJson = cusHelper.buildTop(c.getTime());
        calendarCacheData.put("top", topJson);
        //左侧日期列表
        JSONArray columnJson = new JSONArray(16);
        String proFlag = this.getPageCache().get("proFlag");
        // Without proFlag the columns cannot be chosen, so the method returns before querying or
        // binding.
        if(StringUtils.isEmpty(proFlag)){
            return;
        }
        // proFlag 1 pages by calendar date. Any other value pages by a running counter kept in
        // autoIncreaseNum, which must then be cached and numeric.
        if(Integer.parseInt(proFlag) == 1){
            columnJson = cusHelper.buildColumn(c.getTime(), maxDays);
        } else if(diffDay > 0){
            String autoIncreaseNum = this.getPageCache().get("autoIncreaseNum");
            int num = Integer.parseInt(autoIncreaseNum);
            // The counter moves by a whole page of maxDays whatever the size of diffDay. From 0 it
            // goes to 5 forward.
            num = num + maxDays;
            columnJson = cusHelper.buildOtherHisColumn(c.getTime(), maxDays, num);
            this.getPageCache().put("autoIncreaseNum", String.valueOf(num));
        } else{
            String autoIncreaseNum = this.getPageCache().get("autoIncreaseNum");
            int num = Integer.parseInt(autoIncreaseNum);
            num = num - maxDays;
            // Paging back past the first page is refused. From 0 it would reach -5, so the method
            // returns, and the counter, columns and view stay unchanged.
            if(num < 0){
                return;
            }
            columnJson = cusHelper.buildOtherHisColumn(c.getTime(), maxDays, num);
            this.getPageCache().put("autoIncreaseNum", String.valueOf(num));
        }
        calendarCacheData.put("columns", columnJson);

        if (isQuery) {
            //工时统计工具类
            DailyPlanHelper helper = new DailyPlanHelper();
            helper.setStartDate(c.getTime());
            helper.setMaxDays(maxDays);
            //工时统计筛选
            Set<QFilter> filters = new HashSet<QFilter>(8);
            // Filters are applied only when both values are cached. Otherwise the query runs with
            // an empty filter set.
            if (this.getPageCache().get("newprofession") != null && this.getPageCache().get("newmulproject") != null) {
                String newProfession = this.getPageCache().get("newprofession");
                Long professionFilter = Long.valueOf(newProfession);
                String newMulProject = this.getPageCache().get("newmulproject");
                String newMulProjects = StringUtils.strip(newMulProject, "[]");
                // This turns the cached list text into ids, so "[1, 2]" gives 1 and 2. The text
                // must hold at least one id, since "[]" leaves one empty element that cannot be
                // parsed.
                List<Long> mulProjectFilter = Arrays.stream(newMulProjects.split(",")).map(id -> Long.parseLong(id.trim())).collect(Collectors.toList());
                // The slot id must be numeric here.
                filters.add(new QFilter("planentryentity.timeslotproid", "=", Long.valueOf(slotId)));
                historyDailyPlanFilter(professionFilter, filters, mulProjectFilter);
            }
            //加载数据
            DailyPlanBean[] queryData = helper.query(filters);
            this.setHistoryStartDate(c.getTime());
            cusHelper.convertDailyPlanBeanToCustom(queryData, calendarCacheData, slotId);
        }
        this.bindHistoryCustomControl(calendarCacheData);
    }

    private void historyDailyPlanFilter(Long professionFilter, Set<QFilter> filters, List<Long> mulProjectFilter) {
        // A profession of 0 means no profession filter.
        if (professionFilter != null && !professionFilter.equals(0L)) {
            filters.add(new QFilter("oprentryentity.profession", "=", professionFilter));
        }

        // A null or empty project list adds no project filter.
        if (mulProjectFilter != null && !mulProjectFilter.isEmpty()) {
            filters.add(new QFilter("oprentryentity.project", "in", mulProjectFilter));
        }

        //空项不进入查询结果
        filters.add(new QFilter("planentryentity", ">", 0));
    }

    /**
     * 获取日历缓存数据
     */
    private JSONObject getCalendarCacheData() {
        String cache = this.getPageCache().get("calendarData");
        // OrderedField keeps the key order of the cached JSON, so columns and rows are written
        // back in the order they were built.
        return JSONObject.parseObject(cache, Feature.OrderedField);
    }

    private JSONObject getHisCalendarCacheData() {
        String cache = this.getPageCache().get("calendarHistoryData");
        return JSONObject.parseObject(cache, Feature.OrderedField);
    }

    /**
     * 任务操作
     */
    private void doTaskOperate(String eventArgs, String eventName) {
        JSONObject cacheData = this.getCalendarCacheData();
        JSONArray tableData = cacheData.getJSONArray("tableData");
        for (int i = 0; i < tableData.size(); i++) {
            JSONObject row = tableData.getJSONObject(i);
            // Day columns are keyed row_1 to row_maxDays, so the index starts at 1. With maxDays
            // 5, the columns are row_1 to row_5.
            for (int j = 1; j <= maxDays; j++) {
                String col = String.format("row_%1$s", j);
                JSONObject colData = row.getJSONObject(col);
                Long rowTime = colData.getLong("rowTime");
                JSONArray tasks = colData.getJSONArray("tasks");

                switch (eventName) {
                    case "clickProject":
                        clickProject(eventArgs, tasks);
                        break;
                    case "deleteTask":
                        deleteTask(eventArgs, tasks);
                        break;
                    case "clickProjectBox":
                        clickProjectBox(eventArgs,rowTime,tasks);
                        break;
                    case "projectDrop":
                        JSONObject jsonArg = JSONObject.parseObject(eventArgs);
                        Long endTimeSolt = jsonArg.getLong("endTimeSolt");
                        Long startTimeSolt = jsonArg.getLong("startTimeSolt");
                        // This returns from the whole method, not just the switch, so a drop
                        // without both slots neither rewrites the page cache nor rebinds the
                        // control.
                        if (startTimeSolt == null || endTimeSolt == null) {
                            return;
                        }
                        String taskId = jsonArg.getString("taskId");
                        //數據在哪天，刪除哪天的數據塞入另一天
                        if (rowTime.compareTo(startTimeSolt) == 0) {
                            if (checkRowTime(endTimeSolt)) {
                                return;
                            }
                            projectDrop(taskId, startTimeSolt, endTimeSolt,tasks, tableData);
                        }
                        break;
                }
            }
        }
        // The tasks arrays handed to the handlers are the instances held inside cacheData, so
        // writing cacheData back is what keeps their edits for the next event.
        this.getPageCache().put("calendarData", cacheData.toString());

        this.updateAllocationStatus();
        this.bindCustomControl(cacheData);
    }

    private void clickProjectBox(String eventArgs, Long rowTime, JSONArray tasks) {
        Tab tabap = this.getView().getControl("tabap");
        String currentTab = tabap.getCurrentTab();
        // The active tab decides which kind of data the clicked cell receives. Any other tab adds
        // nothing.
        switch (currentTab) {
            case "tabpageap":
                // 在这里处理tabpageap的逻辑
                addTaskDataToCalendar(eventArgs, rowTime, tasks);
                break;
            case "tabpageap1":
                // 在这里处理tabpageap1的逻辑
                addPlanDataToCalendar(eventArgs, rowTime, tasks);
                break;
            case "tabpageap2":
                // 在这里处理tabpageap2的逻辑
                addCorDataToCalendar(eventArgs, rowTime, tasks);
                break;
            case "tabpageap3":
                // 在这里处理tabpageap3的逻辑
                addAbTaskDataToCalendar(eventArgs, rowTime, tasks);
                break;
        }

    }

    private void addTaskDataToCalendar(String eventArgs, Long rowTime, JSONArray tasks) {
        // The event argument is the clicked cell's time in epoch milliseconds, and only the cell
        // with that exact time is filled.
        Long dataIndex = Long.parseLong(eventArgs);
        //單元塞入該日期
        if (dataIndex.compareTo(rowTime) == 0) {
            if (checkRowTime(rowTime)) {
                return;
            }
            addTaskData(dataIndex, tasks);
        }
    }

    private void addCorDataToCalendar(String eventArgs, Long rowTime, JSONArray tasks) {
        Long dataIndex = Long.parseLong(eventArgs);
        //單元塞入該日期
        if (dataIndex.compareTo(rowTime) == 0) {
            if (checkRowTime(rowTime)) {
                return;
            }
            addCorTaskData(dataIndex, tasks);
        }
    }

    private void addAbTaskDataToCalendar(String eventArgs, Long rowTime, JSONArray tasks) {
        Long dataIndex = Long.parseLong(eventArgs);
        //單元塞入該日期
        if (dataIndex.compareTo(rowTime) == 0) {
            if (checkRowTime(rowTime)) {
                return;
            }
            addAbTaskData(dataIndex, tasks);
        }
    }

    private void addPlanDataToCalendar(String eventTmpArgs, Long rowTmpTime, JSONArray tasksTmp) {
        Long dataIndex = Long.parseLong(eventTmpArgs);
        //單元塞入該日期
        if (dataIndex.compareTo(rowTmpTime) == 0) {
            if (checkRowTime(rowTmpTime)) {
                return;
            }
            //新建弹框赋值
            rowTimeTmp = rowTmpTime;
            String workName = (String) this.getModel().getValue("workname");
            String workNumber = (String) this.getModel().getValue("worknumber");
            EntryGrid mroEntry = this.getView().getControl("ohentryentity");
            int[] selectRows = mroEntry.getSelectRows();
            int entryRowCount = this.getModel().getEntryRowCount("ohentryentity");
            // The dialog opens only when at least one ohentryentity row is selected. Otherwise the
            // click does nothing.
            if (selectRows != null && selectRows.length > 0) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("sfc_dailypop");
                showParameter.setCaption(ResManager.loadKDString("日计划", "DailyPlanEdit_37", "mmc-sfc-formplugin", new Object[]{}));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);// 在对话框中打开
                // The dialog's result comes back through the "taskname" callback.
                CloseCallBack closeCallBack = new CloseCallBack(this, "taskname");
                showParameter.setCloseCallBack(closeCallBack);

                //打开表单时往里面传值
                showParameter.setCustomParam("workName", workName);
                showParameter.setCustomParam("workNumber", workNumber);
                // With no cached profession, 0 is passed.
                String profession = this.getPageCache().get("profession") == null ? "0" : this.getPageCache().get("profession");
                showParameter.setCustomParam("profession", Long.parseLong(profession));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Formatting and parsing again drops the milliseconds, so a time ending in 123 ms
                // becomes the same second with 0 ms.
                String timeStr = sdf.format(rowTimeTmp);
                try {
                    Date startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timeStr);
                    showParameter.setCustomParam("planstarttime", startTime);
                } catch (ParseException e) {
                    throw new KDBizException(new ErrorCode("DailyPlanDataHelper", String.format("Date format conversion exception：%1$s", timeStr)), new Object[0]);
                }
                this.getView().showForm(showParameter);

                // The click arguments, cell time and that day's tasks are cached so the callback
                // can place the new plan in the right cell.
                this.getPageCache().put("eventArgs", eventTmpArgs);
                this.getPageCache().put("rowTime", rowTmpTime.toString());
                this.getPageCache().put("tasks", tasksTmp.toString());
            }
        }

    }

    /**
     * This returns true after showing a tip when the time lies in the past, and every caller stops
     * on true.
     */
    private boolean checkRowTime(Long rowTmpTime) {
        DailyPlanDataHelper helper = new DailyPlanDataHelper();
        //是否是过去时间
        Boolean flag = helper.isHistoryTime(rowTmpTime.toString());
        if (flag) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许在过去时间段内进行该操作。", "DailyPlanEdit_60", "mmc-sfc-formplugin", new Object[]{}));
            return true;
        }
        return false;
    }

}
