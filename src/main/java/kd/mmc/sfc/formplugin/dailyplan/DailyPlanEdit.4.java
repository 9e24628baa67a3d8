package kd.mmc.sfc.formplugin.dailyplan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mmc.sfc.business.dailyplan.DailyPlanCustomControlHelper;
import kd.mmc.sfc.business.dailyplan.DailyPlanDataHelper;
import kd.mmc.sfc.business.dailyplan.DailyPlanHelper;
import kd.mmc.sfc.common.dailyplan.consts.DailyPlanCustomConsts;

/**
 * Form plugin for the daily plan page. It drives two calendar controls: "calendarcontrolap" for
 * the current plan and "calendarcontrolap1" for history. It keeps their state in the page cache
 * between requests.
 */
public class DailyPlanEdit extends AbstractFormPlugin implements HyperLinkClickListener, CellClickListener, TabSelectListener {

    //最大显示天数
    private int maxDays = 5;

    private static final String tasks = "tasks";

    /**
     * 日志实例
     */
    private static final Log logger = LogFactory.getLog(DailyPlanEdit.class);


    /**
     * Marks every row in the task, coordination and abnormal entries as "B" when its daily plan ID
     * is on the cached calendar, and "A" otherwise. Each entry uses its own field names for the ID
     * and the status.
     */
    private void updateAllocationStatus() {

        DynamicObjectCollection taskEntry = this.getModel().getEntryEntity("taskentryentity");

        for (DynamicObject taskRow : taskEntry) {

            Long dailyplanid = taskRow.getLong("dailyplanid");

            if (checkDailyPlanIDIsAllocate(dailyplanid.toString())) {

                taskRow.set("allocationstatus", "B");
            } else {

                taskRow.set("allocationstatus", "A");
            }
        }


        DynamicObjectCollection corTaskEntry = this.getModel().getEntryEntity("coorentryentity");

        for (DynamicObject taskRow : corTaskEntry) {

            Long dailyplanid = taskRow.getLong("cordailyplanid");

            if (checkDailyPlanIDIsAllocate(dailyplanid.toString())) {

                taskRow.set("allocatestatus", "B");
            } else {

                taskRow.set("allocatestatus", "A");
            }
        }


        DynamicObjectCollection abTaskEntry = this.getModel().getEntryEntity("abentryentity");
        for (DynamicObject taskRow : abTaskEntry) {

            Long dailyplanid = taskRow.getLong("dailyplanidab");

            if (checkDailyPlanIDIsAllocate(dailyplanid.toString())) {

                taskRow.set("allocationstatusab", "B");
            } else {

                taskRow.set("allocationstatusab", "A");
            }
        }


        // The views are refreshed only after all three entries are updated, so the grids show the
        // new statuses in one pass.
        this.getView().updateView("taskentryentity");
        this.getView().updateView("coorentryentity");
        this.getView().updateView("abentryentity");
    }


    /**
     * Returns true when any task in any row and day column of the cached calendar has this ID.
     * Returns false when there is no cached calendar.
     */
    private boolean checkDailyPlanIDIsAllocate(String dailyplanid) {

        JSONObject calendarCacheData = getCalendarCacheData();

        if (calendarCacheData != null) {

            JSONArray tableData = calendarCacheData.getJSONArray("tableData");

            for (int i = 0; i < tableData.size(); i++) {

                JSONObject row = tableData.getJSONObject(i);
                for (int j = 1; j <= maxDays; j++) {

                    // Gives "row_1" when j is 1. This is the same column key that transmit builds
                    // with %d.
                    String col = String.format("row_%1$s", j);
                    JSONObject colData = row.getJSONObject(col);
                    JSONArray allTasks = colData.getJSONArray(tasks);
                    for (int index = 0; index < allTasks.size(); index++) {

                        JSONObject task = allTasks.getJSONObject(index);

                        String taskID = task.getString("taskId");

                        // The match is on text, so the ID must be the plain decimal form of the
                        // Long to be found.
                        if (dailyplanid.equals(taskID)) {

                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }


    private void clearTask() {

        DailyPlanDataHelper heper = new DailyPlanDataHelper();
        heper.clearData();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        String slotId = this.getPageCache().get("slotId");

        MessageBoxResult result = e.getResult();

        //切换时间段确认框回调
        if ("changeslot_confirm".equals(e.getCallBackId())) {

            if (MessageBoxResult.Yes.equals(result)) {

                clearTask();
                currentCalenderOp(slotId, "changeTimeSlotName");
            } else {

                JSONObject jsonData = getCalendarCacheData();
                bindCustomControl(jsonData);
            }
        }

        //切换日期确认框回调
        if (("prevDay".equals(e.getCallBackId())
                || "nextDay".equals(e.getCallBackId())) && MessageBoxResult.No.equals(result)) {

            getPageCache().put("isSaved", "1");
            currentCalenderOp("", e.getCallBackId());
        }

        //确认后先保存，再执行对应操作
        if (MessageBoxResult.Yes.equals(result) && !"projectChoose".equals(e.getCallBackId())) {

            // The save runs before the chosen action, so combine, split and date moves work on
            // stored data.
            getView().invokeOperation("donothing_save");
            String callBackId = e.getCallBackId();

            switch (callBackId) {

                case "combine":
                    combine();
                    break;
                case "split":
                    split();
                    break;
                case "splittask":
                    splitTask();
                    break;
                case "prevDay":
                    currentCalenderOp("", e.getCallBackId());
                    break;
                case "nextDay":
                    currentCalenderOp("", e.getCallBackId());
                    break;
                default:
                    break;
            }
        } else if (MessageBoxResult.Yes.equals(result) && "projectChoose".equals(e.getCallBackId())) {

            // 重新获取项目
            projectChoose();
        }
    }


    /**
     * 合并
     */
    private void combine() {

        DailyPlanHelper helper = new DailyPlanHelper();

        EntryGrid taskEntry = this.getView().getControl("taskentryentity");
        int[] selectRows = taskEntry.getSelectRows();
        if (selectRows.length > 0) {

            // 选中日计划ID
            Set<Long> dailyPlanIDs = new HashSet<>(8);

            // Duplicate IDs across selected rows collapse in the set, so each plan is passed once.
            for (int i : selectRows) {

                Long dailyplanid = (Long) this.getModel().getValue("dailyplanid", i);
                dailyPlanIDs.add(dailyplanid);
            }

            helper.setPlatView(this.getView());
            helper.combineDailyPlan(dailyPlanIDs);

            getView().invokeOperation("refresh");
        }
    }


    /**
     * 拆分
     */
    private void split() {

        DailyPlanHelper helper = new DailyPlanHelper();

        helper.setPlatView(this.getView());

        EntryGrid taskEntry = this.getView().getControl("taskentryentity");
        int[] selectRows = taskEntry.getSelectRows();
        if (selectRows.length > 0) {

            // 选中工序汇报
            Set<Long> dailyPlanIDs = new HashSet<>(8);

            for (int i : selectRows) {

                Long dailyplanid = (Long) this.getModel().getValue("oprentryid", i);
                dailyPlanIDs.add(dailyplanid);
            }

            helper.splitDailyPlan(dailyPlanIDs);

            getView().invokeOperation("refresh");
        }
    }


    /**
     * 拆分任务
     */
    private void splitTask() {

        DailyPlanHelper helper = new DailyPlanHelper();
        helper.setPlatView(this.getView());

        EntryGrid taskEntry = this.getView().getControl("taskentryentity");
        int[] selectRows = taskEntry.getSelectRows();

        if (selectRows.length > 0) {

            // 选中日计划ID
            Set<Long> dailyPlanIDs = new HashSet<>(8);

            for (int i : selectRows) {

                Long dailyplanid = (Long) this.getModel().getValue("dailyplanid", i);
                dailyPlanIDs.add(dailyplanid);
            }

            // 工序分录ID
            Set<Long> oprEntryID = new HashSet<>(8);

            // All rows are scanned, not only the selected ones. A row that shares a daily plan ID
            // with a selected row adds its oprentryid even if it was not selected.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentryentity");
            for (DynamicObject row : entryEntity) {

                Long dailyID = row.getLong("dailyplanid");

                if (dailyPlanIDs.contains(dailyID)) {

                    oprEntryID.add(row.getLong("oprentryid"));
                }
            }

            helper.splitDailyPlan(oprEntryID);
            getView().invokeOperation("refresh");
        }
    }


    /**
     * 下达
     */
    private void transmit() {

        JSONObject calendarCacheData = getCalendarCacheData();

        // 日计划内码
        Set<Long> dailyPlanIDs = new HashSet<>(16);

        JSONArray rows = calendarCacheData.getJSONArray("tableData");

        for (int i = 0; i < rows.size(); i++) {

            JSONObject row = rows.getJSONObject(i);
            for (int j = 1; j <= maxDays; j++) {

                String colName = String.format("row_%d", j);
                JSONObject col = row.getJSONObject(colName);
                JSONArray allTasks = col.getJSONArray("tasks");
                for (int k = 0; k < allTasks.size(); k++) {

                    JSONObject task = allTasks.getJSONObject(k);
                    // Long.valueOf throws NumberFormatException when taskId is not a decimal
                    // number.
                    Long taskId = Long.valueOf(task.getString("taskId"));
                    dailyPlanIDs.add(taskId);
                }
            }
        }


        // With no tasks on the calendar, the user gets a tip, and neither the save nor the release
        // runs.
        if (dailyPlanIDs.isEmpty()) {

            this.getView().showTipNotification(ResManager.loadKDString("没有可下达的任务", "DailyPlanEdit_36", "mmc-sfc-formplugin", new Object[0]));
            return;
        }

        // The plan is saved before the release is sent.
        saveDailyPlan();

        DailyPlanHelper helper = new DailyPlanHelper();
        helper.setPlatView(this.getView());
        helper.transmitDailyPlan(dailyPlanIDs);
    }


    /**
     * 初始化日历控件
     */
    private void initCalendar() {

        CustomControl calendar = this.getControl("calendarcontrolap");
        if (calendar == null) {

            return;
        }
        DailyPlanCustomControlHelper cusHelper = new DailyPlanCustomControlHelper();
        //设置最大天数
        cusHelper.setMaxDays(maxDays);
        JSONObject param = new JSONObject();

        //开始日期
        param.put("startDate", getStartDate());
        JSONObject data = cusHelper.initCalendar(param);

        // The right menu must be cached before bindCustomControl, because that method reads it
        // back from the page cache. The personal switch also starts as "false".
        JSONArray customerRightMenu = DailyPlanCustomConsts.getCustomerRightMenu();
        this.getPageCache().put("calendarRightMenu", customerRightMenu.toJSONString());
        this.getPageCache().put("switchStatus", "false");

        bindCustomControl(data);
    }


    /**
     * 初始化历史日历控件
     */
    private void initHistoryCalendar(Date startDate) {

        CustomControl calendar = this.getControl("calendarcontrolap1");
        if (calendar == null) {

            return;
        }

        DailyPlanCustomControlHelper cusHelper = new DailyPlanCustomControlHelper();
        //设置最大天数
        cusHelper.setMaxDays(maxDays);
        JSONObject param = new JSONObject();

        //开始日期
        param.put("startDate", startDate);
        JSONObject data = cusHelper.initCalendar(param);

        JSONArray customerRightMenu = DailyPlanCustomConsts.getCustomerHisRightMenu();
        this.getPageCache().put("calendarHisRightMenu", customerRightMenu.toJSONString());
        this.getPageCache().put("switchStatus", "false");

        bindHistoryCustomControl(data);
    }

    /**
     * 按缓存的自增数初始化历史日历控件
     */
    private void initHistoryOtherCalendar(Date startDate) {

        CustomControl calendar = this.getControl("calendarcontrolap1");
        if (calendar == null) {

            return;
        }


        DailyPlanCustomControlHelper cusHelper = new DailyPlanCustomControlHelper();
        //设置最大天数
        cusHelper.setMaxDays(maxDays);
        JSONObject param = new JSONObject();

        //开始日期
        param.put("startDate", startDate);
        String autoIncreaseNum = getPageCache().get("autoIncreaseNum");
        // Integer.parseInt throws NumberFormatException when the cached value is absent or not a
        // number.
        JSONObject data = cusHelper.initHisCalendar(param, Integer.parseInt(autoIncreaseNum));

        JSONArray customerRightMenu = DailyPlanCustomConsts.getCustomerHisRightMenu();
        this.getPageCache().put("calendarHisRightMenu", customerRightMenu.toJSONString());
        this.getPageCache().put("switchStatus", "false");

        bindHistoryCustomControl(data);
    }


    /**
     * 绑定日历数据
     */
    private void bindCustomControl(JSONObject data) {

        Map<String, Object> paramsMap = new HashMap<>(8);
        String strSwitchStatus = this.getPageCache().get("switchStatus");
        String rightMenu = this.getPageCache().get("calendarRightMenu");
        paramsMap.put("rightMenuData", JSONArray.parseArray(rightMenu));
        paramsMap.put("mySwitch", Boolean.parseBoolean(strSwitchStatus));
        paramsMap.put("isDraggable", "true");
        paramsMap.put("topBoxShow", "true");
        // A new timestamp on every bind gives each setData call a different payload.
        paramsMap.put("timeStamp", TimeServiceHelper.now());
        paramsMap.put("action", "init");

        paramsMap.put("returnData", data);

        CustomControl calendar = this.getControl("calendarcontrolap");
        if (calendar == null) {

            return;
        }


        // The data is cached only when the control exists, because the null check returns before
        // this line.
        this.getPageCache().put("calendarData", data.toJSONString());
        calendar.setData(paramsMap);
    }


    /**
     * 绑定历史日历数据
     */
    private void bindHistoryCustomControl(JSONObject data) {

        Map<String, Object> paramsMap = new HashMap<>(8);
        String strSwitchStatus = this.getPageCache().get("switchStatus");
        String rightMenu = this.getPageCache().get("calendarHisRightMenu");
        paramsMap.put("rightMenuData", JSONArray.parseArray(rightMenu));
        paramsMap.put("mySwitch", Boolean.parseBoolean(strSwitchStatus));
        paramsMap.put("action", "init");

        paramsMap.put("returnData", data);

        CustomControl calendar = this.getControl("calendarcontrolap1");
        if (calendar == null) {

            return;
        }


        // The history data is cached under its own key, so it never overwrites the current
        // calendar's data.
        this.getPageCache().put("calendarHistoryData", data.toJSONString());
        calendar.setData(paramsMap);
    }


    /**
     * Routes events by control key. Events from the history control are handled at once, with no
     * confirmation. Events from the current control may first ask the user.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);

        String eventArgs = e.getEventArgs();  //单元格参数
        String eventName = e.getEventName();  //事件名称
        String key = e.getKey();

        //历史滚动日历控件
        if ("calendarcontrolap1".equals(key)) {

            if ("changeTimeSlotName".equals(eventName)) {

                // A new history slot restarts the count at "1" and records the slot ID for later
                // history reloads.
                getPageCache().put("autoIncreaseNum", "1");
                getPageCache().put("hisSlotId", eventArgs);

                historyCalenderOp(eventArgs, "changeTimeSlotName");
            } else {

                historyCalenderOp(eventArgs, eventName);
            }


        } else {

            //切换时间段
            if ("changeTimeSlotName".equals(eventName)) {

                // The slot ID is cached because confirmCallBack needs it after the dialog closes.
                getPageCache().put("slotId", eventArgs);
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("changeslot_confirm", this);
                this.getView().showConfirm(ResManager.loadKDString("切换时间段将删除当天及以后的所有计划信息，是否确认。", "DailyPlanEdit_57", "mmc-sfc-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBackListener);
            } else if (("prevDay".equals(eventName)
                    || "nextDay".equals(eventName)) && "0".equals(getPageCache().get("isSaved"))) {

                // 未保存时切换日期需先确认
                if ("prevDay".equals(eventName)) {

                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("prevDay", this);
                    // YesNoCancel: Yes saves and then moves, No moves without saving, and Cancel
                    // does nothing.
                    this.getView().showConfirm(ResManager.loadKDString("切换日期未保存将清空任务，是否保存任务。", "DailyPlanEdit_58", "mmc-sfc-formplugin", new Object[0]), MessageBoxOptions.YesNoCancel, confirmCallBackListener);
                } else {

                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("nextDay", this);
                    this.getView().showConfirm(ResManager.loadKDString("切换日期未保存将清空任务，是否保存任务。", "DailyPlanEdit_58", "mmc-sfc-formplugin", new Object[0]), MessageBoxOptions.YesNoCancel, confirmCallBackListener);
                }
            } else {

                currentCalenderOp(eventArgs, eventName);
            }
        }
    }


    /**
     * Handles history calendar events. Date moves here never prompt, because history is not
     * edited.
     */
    private void historyCalenderOp(String eventArgs, String eventName) {

        switch (eventName) {

            // 我的切换
            case "changemySwitch":

                JSONObject cacheData = getHisCalendarCacheData();
                getPageCache().put("switchStatus", eventArgs);
                bindCustomControl(cacheData);
                break;
            // 切换时间段
            case "changeTimeSlotName":

                queryHistoryData(false, eventArgs);
                break;
            // 前一天
            case "prevDay":
                changeHistoryStartDate(-1);
                break;

            // 后一天
            case "nextDay":
                changeHistoryStartDate(1);
                break;

            // 提示信息
            case "checkInfo":
                showHistoryTaskDetail(eventArgs);
                break;
            default:
                break;
        }
    }

    /**
     * Handles current calendar events. Any event name not listed falls to doTaskOperate.
     */
    private void currentCalenderOp(String eventArgs, String eventName) {
        switch (eventName) {

            // 我的切换
            case "changemySwitch":

                JSONObject cacheData = getCalendarCacheData();
                getPageCache().put("switchStatus", eventArgs);
                bindCustomControl(cacheData);
                break;
            // 前一天
            case "prevDay":
                changeStartDate(-1);
                break;

            // 后一天
            case "nextDay":
                changeStartDate(1);
                break;

            // 切换时间段
            case "changeTimeSlotName":

                queryData(false, eventArgs);
                break;
            // 提示信息
            case "checkInfo":
                showTaskDetail(eventArgs);
                break;
            case "mronrcapply":
                DailyPlanHelper nrcHelper = new DailyPlanHelper();
                Long nrcTaskId = nrcHelper.getTaskId(eventArgs);
                nrcHelper.nrcBillApply(nrcTaskId);
                PushArgs pushNrc = nrcHelper.nrcBillApply(nrcTaskId);
                nrcPush(pushNrc);
                break;
            case "mroswsapply":
                DailyPlanHelper swsHelper = new DailyPlanHelper();
                Long swsTaskId = swsHelper.getTaskId(eventArgs);
                PushArgs pushSws = swsHelper.swsBillApply(swsTaskId);
                swsPush(pushSws);
                break;
            case "mftreqbillapply":
                DailyPlanHelper reqHelper = new DailyPlanHelper();
                Long reqTaskId = reqHelper.getTaskId(eventArgs);
                reqHelper.setPlatView(this.getView());
                PushArgs pushArgs = reqHelper.reqBillApply(reqTaskId);
                reqPush(pushArgs);
                break;
            case "coorbillapply":
                DailyPlanHelper coorHelper = new DailyPlanHelper();
                Long coorTaskId = coorHelper.getTaskId(eventArgs);
                PushArgs pushCoor = coorHelper.coorBillApply(coorTaskId);
                coorPush(pushCoor);
                break;

            case "staffneeds":
                DailyPlanHelper staffHelper = new DailyPlanHelper();
                Long staffTaskId = staffHelper.getTaskId(eventArgs);
                PushArgs pushStaff = staffHelper.staffBill(staffTaskId);
                staffPush(pushStaff);
                break;

            case "otherNeeds":
                DailyPlanHelper otherHelper = new DailyPlanHelper();
                Long otherTaskId = otherHelper.getTaskId(eventArgs);
                PushArgs pushOther = otherHelper.otherNeedBill(otherTaskId);
                otherPush(pushOther);
                break;
            case "workappoint":
                DailyPlanHelper appointHelper = new DailyPlanHelper();
                Long appointTaskId = appointHelper.getTaskId(eventArgs);
                PushArgs pushAppoint = appointHelper.workAppointBill(appointTaskId);
                // A ParseException from appointPush is logged and not rethrown, so the event ends
                // quietly.
                try {
                    appointPush(pushAppoint, eventArgs);
                } catch (ParseException e) {
                    logger.error(e.getMessage());
                }
                break;
            // 维护-提交任务信息
            case "informtask":
                DailyPlanHelper infoHelper = new DailyPlanHelper();
                infoHelper.setPlatView(this.getView());
                // The daily plan ID is cached before the form opens. eventArgs must be JSON with a
                // "text" field.
                this.getView().getPageCache().put("dailyId", infoHelper.getTaskId(eventArgs).toString());
                infoHelper.openDpForm(this, JSON.parseObject(eventArgs).get("text").toString());
                break;
            // 发送消息
            case "sendmessage":
                showPersons(eventArgs);
                break;
            // 重点
            case "important":
                setImportant(eventArgs, "1");
                break;
            // 去掉重点
            case "cancelimportant":
                setImportant(eventArgs, "0");
                break;

            default:

                doTaskOperate(eventArgs, eventName);
                break;
        }
    }



}
