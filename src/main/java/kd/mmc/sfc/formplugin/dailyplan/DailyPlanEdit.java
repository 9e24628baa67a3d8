/*
 * Drives the daily plan page: it fills the task, abnormal, cooperation, information, work-order,
 * card and people grids from helper queries, and draws two calendar controls whose JSON it keeps
 * in the page cache. Toolbar clicks, grid clicks, calendar custom events and closed dialogs are
 * turned into queries, saves, bill pushes and messages. Control often passes through the
 * framework: a filter dialog closes with data, closedCallBack invokes the query operation, and
 * afterDoOperation runs queryData, which rebuilds the grids and rebinds the calendar. Calendar
 * state lives in cache keys such as calendarData, slotId and isSaved. Each handler parses the
 * cached JSON, edits it and passes it to bindCustomControl, which stores it again and redraws.
 */
package kd.mmc.sfc.formplugin.dailyplan;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.business.dailyplan.DailyPlanHelper;
import kd.mmc.sfc.business.dailyplan.DailyPlanToCoorHelper;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanFilterBean;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import kd.bos.base.BaseShowParameter;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.mmc.sfc.common.utils.SFCUtils;
import java.util.stream.Stream;
import kd.mmc.sfc.business.dailyplan.DailyPlanCustomControlHelper;
import kd.mmc.sfc.business.dailyplan.DailyPlanDataHelper;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanEntryOfOprBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanEntryOfPlanBean;
import com.alibaba.fastjson.JSON;
import java.text.ParseException;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.mmc.sfc.common.dailyplan.consts.DailyPlanCustomConsts;
import com.alibaba.fastjson.parser.Feature;
import kd.bos.data.BusinessDataReader;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.botp.Push;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import com.google.common.collect.Sets;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mmc.sfc.business.dailyplan.DailyPlanBeanConvertHelper;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanStatusEntity;
import kd.mmc.sfc.common.dailyplan.utils.DailyPlanStatusUtils;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import java.util.Comparator;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.StyleCss;

/**
 * Edit form plugin for daily plans that opens the filter, history and task dialogs and acts on
 * their returned data when they close.
 *
 * Form plugin for the daily plan page. It drives two calendar controls: "calendarcontrolap" for
 * the current plan and "calendarcontrolap1" for history. It keeps their state in the page cache
 * between requests.
 *
 * 排产日历
 *
 * Form plugin for the daily plan calendar. In the cached calendar, each row of tableData holds the
 * columns row_1 to row_maxDays, and each column holds a rowTime and a tasks array.
 */
public class DailyPlanEdit extends AbstractFormPlugin implements HyperLinkClickListener, CellClickListener, TabSelectListener {

    // 缓存key说明
    private static final String calendarDataCaheKey = "calendarData";
    /**
     * Cache key text for the history calendar JSON; bindHistoryCustomControl writes it and
     * getHisCalendarCacheData reads it, both using the same literal.
     */
    private static final String calendarHistoryDataCaheKey = "calendarHistoryData";
    /**
     * Key for the calendar switch, kept as the text "true" or "false". Both bind methods send it
     * to the control as mySwitch, and projectDrop reads it to choose between copying a task and
     * moving it.
     */
    private static final String switchStatus = "switchStatus";
    /**
     * Key under which initCalendar stores the right-click menu JSON; bindCustomControl parses it
     * back into rightMenuData on every bind, so the menu must be cached before the first bind.
     */
    private static final String calendarRightMenu = "calendarRightMenu";
    /**
     * Right-click menu key for the history calendar, filled by initHistoryCalendar and
     * initHistoryOtherCalendar and read by bindHistoryCustomControl.
     */
    private static final String calendarHisRightMenu = "calendarHisRightMenu";
    private static final String currentDate = "currentDate"; // 当前日历控件时间
    private static final String currentHistoryDate = "currentHistoryDate"; // 当前历史日历控件时间
    private static final String queryStatus = "queryStatus"; // 查询方案状态
    private static final String queryHistoryStatus = "queryHistoryStatus"; // 查询历史状态
    private static final String eventArgs = "eventArgs"; //事件传参
    /**
     * Member names inside each calendar column object; updateTaskDetail and updateTaskFromMRO read
     * the slot time through this constant, and checkDailyPlanIDIsAllocate reads the task array
     * through the one below.
     */
    private static final String rowTime = "rowTime";
    private static final String tasks = "tasks";
    /**
     * Same text as the cache key under which queryData stores the profession returned by the
     * work-order query; addPlanDataToCalendar reads it back and falls back to 0.
     */
    private static final String profession = "profession";
    private static final Log logger = LogFactory.getLog(DailyPlanEdit.class);

    /**
     * Width of the calendar in day columns, row_1 to row_maxDays. Every loop over a calendar row
     * runs j from 1 to maxDays, and the helpers get it through setMaxDays so the JSON they build
     * has the same width. History paging also moves autoIncreaseNum by this amount.
     */
    private int maxDays = 5; //查询大日计划天数

    /**
     * Set by the taskname dialog callback to the task number and name joined by a colon.
     * addTaskToCalendar reads this field when it builds JSON for the bills pushed from work
     * orders.
     */
    private String taskName = "";
    /**
     * Set and read within addPlanDataToCalendar only; the taskname callback takes the slot time
     * from the page cache key rowTime instead.
     */
    private Long rowTimeTmp = null;

    /**
     * Start day of the current calendar, kept as epoch milliseconds text under currentDate. With
     * nothing cached it returns today passed through DateUtils.getShortDate. A cached value is
     * rebuilt to the exact instant that setStartDate stored.
     */
    private Date getStartDate() {
        String curDate = getPageCache().get(currentDate);
        if (curDate == null) {
            Date startDate = TimeServiceHelper.now();
            return DateUtils.getShortDate(startDate);
        }
        long timeInMillis = Long.parseLong(curDate);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);
        return c.getTime();
    }

    /**
     * Stores the day as millisecond text so getStartDate can rebuild it. changeStartDate calls it
     * only after its slot check passes and only when plans are re-queried, so a refused backward
     * move keeps the old start.
     */
    private void setStartDate(Date startDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(startDate);
        long timeInMillis = c.getTimeInMillis();
        getPageCache().put(currentDate, String.valueOf(timeInMillis));
    }

    /**
     * 获取当前历史日历控件中的日期
     */
    private Date getHistoryStartDate() {
        // Mirror of getStartDate for the history calendar, reading currentHistoryDate and falling
        // back to today through DateUtils.getShortDate.
        String curDate = getPageCache().get(currentHistoryDate);
        if (curDate == null) {
            Date startDate = TimeServiceHelper.now();
            return DateUtils.getShortDate(startDate);
        }
        long timeInMillis = Long.parseLong(curDate);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);
        return c.getTime();
    }

    /**
     * Stores the history start for changeHistoryStartDate; setTaskShowScheme,
     * setChangeTaskShowScheme and bindDataByEariTime set it each time they anchor the history
     * calendar.
     */
    private void setHistoryStartDate(Date startDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(startDate);
        long timeInMillis = c.getTimeInMillis();
        getPageCache().put(currentHistoryDate, String.valueOf(timeInMillis));
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers the toolbar for itemClick, the task grid for hyperlink clicks on its resource
        // status fields, the information and card grids for cell clicks, and the main tab for
        // tabSelected.
        super.registerListener(e);
        Toolbar tbmain = this.getView().getControl("tbmain");
        tbmain.addItemClickListener(this);
        EntryGrid entry = this.getControl("taskentryentity");
        entry.addHyperClickListener(this);
        EntryGrid infoEntry = this.getControl("infoentryentity");
        infoEntry.addCellClickListener(this);
        EntryGrid card = this.getControl("cardentryentity");
        card.addCellClickListener(this);
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }


    @Override
    public void tabSelected(TabSelectEvent e) {
        // On the first show of tabpageap4 the information grid is loaded; if it already holds
        // rows, nothing is queried. Milestones are redrawn from the cached calendar, and
        // queryStatus is set so that later day moves re-query plans.
        String tabKey = e.getTabKey();
        if ("tabpageap4".equals(tabKey)) {
            DynamicObject[] entryData = this.<EntryGrid>getControl("infoentryentity").getEntryData().getDataEntitys();
            if (entryData.length == 0) {
                DailyPlanHelper helper = new DailyPlanHelper();
                helper.setStartDate(getStartDate());
                helper.setMaxDays(maxDays);
                helper.setPlatView(this.getView());
                setMilestone(getCalendarCacheData());
                List<Map<String, Object>> infoShowData = helper.infoQueryForTab();
                this.getModel().deleteEntryData("infoentryentity");
                if (infoShowData != null && infoShowData.size() != 0) {
                    bindAndShowInfoData(infoShowData);
                }
                getPageCache().put(queryStatus, "true");
            }
        }
    }

    /**
     * 点击红绿标志变更状态
     *
     * @param arg
     */
    @Override
    public void cellClick(CellClickEvent arg) {
        // Two grids share this handler. prostatus clicks come from the information grid, and
        // tasklink clicks come from the card grid filled by getTaskChangedNotify.
        String fieldKey = arg.getFieldKey();
        int row = arg.getRow();
        if (StringUtils.equals("prostatus", fieldKey)) {
            EntryGrid infoEntry = this.getView().getControl("infoentryentity");
            EntryData entryData = infoEntry.getEntryData();
            DynamicObject[] data = entryData.getDataEntitys();
            // entryidcovered holds the daily plan bill id and dailyentryid the oprentryentity row
            // id, both written by bindAndShowInfoData from fid and fentryid.
            Long infoDailyId = Long.parseLong(data[row].get("entryidcovered").toString());
            DynamicObject dynBill = BusinessDataServiceHelper.loadSingle(infoDailyId, "sfc_dailyplan");
            DynamicObjectCollection billEntry = dynBill.getDynamicObjectCollection("oprentryentity");
            for (int i = 0; i < billEntry.size(); i++) {
                if (Long.parseLong(data[row].get("dailyentryid").toString()) == Long.parseLong(billEntry.get(i).get("id").toString())) {
                    // Flips the stored state. A row showing prostatus true writes handlestatus 0,
                    // and any other row writes 1, so each click toggles the flag on the bill entry
                    // whose id equals dailyentryid and on the row.
                    if (Boolean.parseBoolean(data[row].get("prostatus").toString())) {
                        billEntry.get(i).set("handlestatus",0);
                    } else {
                        billEntry.get(i).set("handlestatus",1);
                    }
                    this.getModel().setValue("prostatus", !Boolean.parseBoolean(data[row].get("prostatus").toString()), row);
                }
            }
            // The bill is saved even when no entry id matched, in which case no field was changed
            // on it.
            SaveServiceHelper.save(new DynamicObject[]{dynBill});
            getView().updateView("infoentryentity");
        } else if (fieldKey.equals("tasklink")) {
            // Returns early when the saved filter lacks projects or a profession.
            // getTaskChangedNotify applies the same check before it fills these card rows, so the
            // check guards the row values read below.
            DailyPlanHelper dHelper = new DailyPlanHelper();
            DailyPlanFilterBean dBean = dHelper.buildFilterBean();
            if (Objects.isNull(dBean.getMulProjects()) || dBean.getMulProjects().isEmpty() || Objects.isNull(dBean.getProfession()))
                return;
            long projectId = (long) this.getModel().getValue("planprojectid", row);
            long professionId = (long) this.getModel().getValue("planprofessionid", row);
            String planType = (String) this.getModel().getValue("plantype", row);

            ListShowParameter showParameter = new ListShowParameter();
            String billId="";
            // Only the three listed plan types map to a bill form; for any other plantype no case
            // sets billId.
            switch (planType){
                case "MASTERPLAN_S":     //总控计划
                    billId="pmts_task_masterplan";
                    break;
                case "REGIONPLAN_S":     //直属区域专业计划
                    billId="pmts_task_regionplan";
                    break;
                case "TREDEPLAN_S":      //行业直属专业计划
                    billId="pmts_task_industryplan";
                    break;
            }
            showParameter.setCustomParam("project", projectId);
            // A zero profession id is not passed to the gantt list, which then gets the project
            // alone.
            if (professionId != 0)
                showParameter.setCustomParam("profession", professionId);
            showParameter.setBillFormId(billId);
            showParameter.setFormId("mpdm_gantt_list");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent arg) {
        // Double clicks on the status column run the same toggle as a single click; other columns
        // are ignored.
        String fieldKey = arg.getFieldKey();
        if (StringUtils.equals("prostatus", fieldKey)) {
            this.cellClick(arg);
        }
    }
    @Override
    public void itemClick(ItemClickEvent e) {
        // Selections of both grids are read first, and each case checks the grid it acts on.
        // combine needs two or more task rows, and split and splittask need at least one. These
        // three only open a Yes/No confirm whose callback id is the operation key, and
        // confirmCallBack does the work.
        super.itemClick(e);

        EntryGrid taskEntry = this.getView().getControl("taskentryentity");
        EntryGrid abnEntry = this.getView().getControl("abentryentity");
        int[] selectRows = taskEntry.getSelectRows();
        int[] selectAbnRows = abnEntry.getSelectRows();

        String operationKey = e.getOperationKey();
        switch (operationKey) {
            case "combine":
                if (selectRows.length <= 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择多行任务组合", "DailyPlanEdit_4", "mmc-sfc-formplugin"));
                    return;
                } else {
                    ConfirmCallBackListener combineConfirm = new ConfirmCallBackListener(operationKey);
                    this.getView().showConfirm(ResManager.loadKDString("组合前需要先保存，是否保存", "DailyPlanEdit_5", "mmc-sfc-formplugin"),
                            MessageBoxOptions.YesNo, combineConfirm);
                }
                break;
            case "split":
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条任务拆分", "DailyPlanEdit_6", "mmc-sfc-formplugin"));
                    return;
                } else {
                    ConfirmCallBackListener splitConfirm = new ConfirmCallBackListener(operationKey);
                    this.getView().showConfirm(ResManager.loadKDString("拆分前需要先保存，是否保存", "DailyPlanEdit_7", "mmc-sfc-formplugin"),
                            MessageBoxOptions.YesNo, splitConfirm);
                }
                break;
            case "splittask":
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条任务拆分", "DailyPlanEdit_6", "mmc-sfc-formplugin"));
                    return;
                } else {
                    ConfirmCallBackListener splitTaskConfirm = new ConfirmCallBackListener(operationKey);
                    this.getView().showConfirm(ResManager.loadKDString("拆分前需要先保存，是否保存", "DailyPlanEdit_7", "mmc-sfc-formplugin"),
                            MessageBoxOptions.YesNo, splitTaskConfirm);
                }
                break;
            case "resourceready"://资源保障
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择任务", "DailyPlanEdit_12", "mmc-sfc-formplugin"));
                    return;
                }
                // Distinct order numbers and project ids are collected only from selected rows
                // that have both. changeResImg skips rows missing either when it sets icons.
                Set<String> billNos = new HashSet<>();
                Set<Long> projectIds = new HashSet<>();

                DynamicObjectCollection entity = this.getModel().getEntryEntity("taskentryentity");
                for (int selectRow : selectRows) {
                    DynamicObject row = entity.get(selectRow);
                    String order = row.getString("orderno");
                    DynamicObject project = row.getDynamicObject("project");
                    if (!Objects.isNull(order) && !Objects.isNull(project)) {
                        billNos.add(order);
                        projectIds.add((Long) project.getPkValue());
                    }
                }
                // 查询大日计划所属组织
                long dailyPlanId = (long) this.getModel().getValue("dailyplanid", 0);
                // The organisation comes from the bill of the first task row, not from the
                // selected rows. When no bill matches, orgId stays 0 and is still passed to the
                // resource service.
                DynamicObject organization = QueryServiceHelper.queryOne("sfc_dailyplan",
                        "org", new QFilter[]{new QFilter("id", "=", dailyPlanId)});
                long orgId = 0;
                if (organization != null) {
                    orgId = organization.getLong("org");
                }
                this.changeResImg(orgId, new ArrayList<Long>(projectIds), new ArrayList<String>(billNos));
                break;
            case "abnormal":  //标记为异常
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("至少选择一条数据", "DailyPlanEdit_18", "mmc-sfc-formplugin"));
                    return;
                } else {
                    // abnormal acts on the task grid selection and normal on the abnormal grid
                    // selection. Both hand the rows to normalCheck and then invoke refresh, which
                    // re-queries through afterDoOperation.
                    DynamicObjectCollection abnEntity = this.getModel().getEntryEntity("taskentryentity");
                    DailyPlanHelper norHelp = new DailyPlanHelper();
                    norHelp.normalCheck(operationKey, abnEntity, selectRows);
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "normal": //标记为正常
                if (selectAbnRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("至少选择一条数据", "DailyPlanEdit_18", "mmc-sfc-formplugin"));
                    return;
                } else {
                    DynamicObjectCollection norEntity = this.getModel().getEntryEntity("abentryentity");
                    DailyPlanHelper abnorHelp = new DailyPlanHelper();
                    abnorHelp.normalCheck(operationKey, norEntity, selectAbnRows);
                    this.getView().invokeOperation("refresh");
                }
                break;
        }
    }

    /**
     * 初始化日历控件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Both calendars are drawn empty here; the history calendar takes the same start date as
        // the current one.
        super.afterCreateNewData(e);
        initCalendar();
        initHistoryCalendar(this.getStartDate());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Edited names and notes are written straight back to the stored bills through the hidden
        // id in the same row. Only the first entry of the change set is used.
        super.propertyChanged(e);
        String colName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue(); // 新值
        DailyPlanHelper helper = new DailyPlanHelper();
        switch (colName) {
            case "taskname"://标准大日计划名称同步
                Long dailyplanid = (Long) this.getModel().getValue("dailyplanid",changeSet[0].getRowIndex());
                helper.updateTaskName(dailyplanid, (String) newValue);
                break;
            case "description"://协同大日计划名称同步
                Long cordailyplanid = (Long) this.getModel().getValue("cordailyplanid",changeSet[0].getRowIndex());
                helper.updateTaskName(cordailyplanid, (String) newValue);
                break;
            case "note"://备注同步
                Long oprEntryid = (Long) this.getModel().getValue("oprentryid",changeSet[0].getRowIndex());
                helper.updateTaskNote(oprEntryid, (String) newValue);
                break;
            // Changing the team combo redraws the member grid from the page cache entry keyed by
            // the selected group id, which getPresorted wrote.
            case "teamno":
                this.showPresortTeam();
                break;
        }
    }

    /**
     * 根据操作编码调用不同方法
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Only successful operations reach the switch. query generates plans and then queries.
        // refresh only re-queries, and it passes the cached slotId when one exists so the calendar
        // keeps the chosen time slot.
        super.afterDoOperation(e);
        OperationResult operationResult = e.getOperationResult();
        boolean success = operationResult.isSuccess();
        if (!success) {
            return;
        }
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "query":
                queryData(true);
                break;
            case "showfilter":
                showFilter();
                break;
            case "showcofilter":
                showCoFilter();
                break;
            case "showhistoryfilter":
                showHistoryFilter();
                break;
            case "donothing_save":
                this.saveDailyPlan();
                break;
            case "refresh":
                String slotId = getPageCache().get("slotId");
                if (StringUtils.isEmpty(slotId)) {
                    queryData(false);
                } else {
                    queryData(false, slotId);
                }
                break;
            case "transmit":
                this.transmit();
                break;
            case "staffneeds":   //生成人力需求单
                this.genStaffneedsBill();
                break;
        }
    }

    /**
     * 查询日计划方案数据
     */
    private void queryData(boolean isCreate) {
        // clearData leaves the information grid alone, so a refresh keeps its rows; step 5 clears
        // and reloads it only when isCreate is true. Cooperation plans are created and shown only
        // while tabpageap2 is the current tab.
        clearData();
        DailyPlanHelper helper = new DailyPlanHelper();
        helper.setStartDate(getStartDate());
        helper.setMaxDays(maxDays);
        helper.setPlatView(this.getView());
        Tab tabap = this.getView().getControl("tabap");
        String currentTab = tabap.getCurrentTab();

        DailyPlanToCoorHelper coHelper = new DailyPlanToCoorHelper();
        if ("tabpageap2".equals(currentTab)) {  //切换至协同大日
            coHelper.setStartDate(getStartDate());
            coHelper.setMaxDays(maxDays);
            coHelper.setPlatView(this.getView());
        }

        if (isCreate) {
            // 1.根据条件生成日活动数据
            helper.createDailyPlan();
        }
        // 2.查询并绑定标准大日计划数据
        DailyPlanBean[] planBeans = helper.query();
        // bindAndShowData writes the calendar cache through setCustomCalendar, and step 4 reads
        // that cache, so the two steps must stay in this order.
        if (planBeans != null) {
            bindAndShowData(planBeans);
        }

        // 3.查询并绑定协同大日计划数据
        if (isCreate) {
            if ("tabpageap2".equals(currentTab)) {
                coHelper.createCoorDailyPlan();
                List<Map<String, Object>> coorShowData = coHelper.coorQuery();
                if (coorShowData != null && coorShowData.size() != 0) {
                    bindAndShowCoorData(coorShowData);
                }
            }
        }  // 如果不是初始化加载数据，不查询协同

        // 4.设置里程碑
        setMilestone(getCalendarCacheData());

        // 5.查询并绑定信息通道数据
        if (isCreate) {
            this.getModel().deleteEntryData("infoentryentity");
            List<Map<String, Object>> infoShowData = helper.infoQuery();
            if (infoShowData != null && infoShowData.size() != 0) {
                bindAndShowInfoData(infoShowData);
            }
        } // 切换计划方案标签不查询信息通道异常显示

        // 6.查询并绑定MROorder工单
        Map<String, Object> resMap = helper.queryMROOrder();
        if (resMap != null && resMap.get("mroOrderEntity") != null) // 如果结果集不为空
        {
            bindAndShowMROData((DynamicObjectCollection) resMap.get("mroOrderEntity"));
            // The profession from the work-order query is cached for addPlanDataToCalendar, which
            // passes it to the daily plan dialog.
            getPageCache().put("profession", (String) resMap.get("profession"));
        }
        // queryStatus true lets changeStartDate re-query plans when the user moves days.
        getPageCache().put(queryStatus, "true");
    }

    /**
     * 查询日计划方案数据
     */
    private void queryData(boolean isCreate, String slotId) {
        // Same flow as queryData(boolean) but binds the calendar with the given slot and has no
        // milestone step. Through the slot overload of setCustomCalendar, slotId and initSlotId
        // stay as they were. The information grid is rebound here even when the query returned an
        // empty list.
        clearData();
        DailyPlanHelper helper = new DailyPlanHelper();
        helper.setStartDate(getStartDate());
        helper.setMaxDays(maxDays);
        helper.setPlatView(this.getView());
        Tab tabap = this.getView().getControl("tabap");
        String currentTab = tabap.getCurrentTab();

        DailyPlanToCoorHelper coHelper = new DailyPlanToCoorHelper();
        if ("tabpageap2".equals(currentTab)) {  //切换至协同大日
            coHelper.setStartDate(getStartDate());
            coHelper.setMaxDays(maxDays);
            coHelper.setPlatView(this.getView());
        }

        if (isCreate) {
            // 1.根据条件生成大日活动数据
            helper.createDailyPlan();
        }
        // 2.查询并绑定标准大日计划数据
        DailyPlanBean[] planBeans = helper.query();
        if (planBeans != null) {
            bindAndShowData(planBeans, slotId);
        }

        // 3.查询并绑定协同大日计划数据
        if (isCreate) {
            if ("tabpageap2".equals(currentTab)) {
                coHelper.createCoorDailyPlan();
                List<Map<String, Object>> coorShowData = coHelper.coorQuery();
                if (coorShowData != null && coorShowData.size() != 0) {
                    bindAndShowCoorData(coorShowData);
                }
            }
        } // 如果不是初始化加载数据，不查询协同

        // 5.查询并绑定信息通道数据
        if (isCreate) {
            this.getModel().deleteEntryData("infoentryentity");
            List<Map<String, Object>> infoShowData = helper.infoQuery();
            if (infoShowData != null) {
                bindAndShowInfoData(infoShowData);
            }
        } // 切换计划方案标签不查询信息通道异常显示

        // 6.查询并绑定MROorder工单
        Map<String, Object> resMap = helper.queryMROOrder();
        if (resMap != null && resMap.get("mroOrderEntity") != null) // 如果结果集不为空
        {
            bindAndShowMROData((DynamicObjectCollection) resMap.get("mroOrderEntity"));
            getPageCache().put("profession", (String) resMap.get("profession"));
        }
        getPageCache().put(queryStatus, "true");
    }
	/**
	 * 历史数据查询
	 */
	private void queryHistoryData(boolean isCreate,String slotId) {
		// Re-runs the history query for a newly chosen time slot. The old ids come from the values
		// cached when the history dialog was first opened, and the new ones from the dialog's last
		// return. Long.valueOf on oldprofession needs showHistoryFilter to have cached it.
		Long oldProfession=Long.valueOf(getPageCache().get("oldprofession"));
		String oldMulProStr=getPageCache().get("oldmulproject");
		// The cached value is the toString of a List, such as "[101, 102]"; stripping the
		// brackets, splitting on commas and trimming gives 101 and 102. "[]" strips to an empty
		// string, whose one blank element is skipped, giving no ids.
		String oldMulProjects=StringUtils.strip(oldMulProStr, "[]");
		List<Long> oldMulProjectIds=Arrays.stream(oldMulProjects.split(",")).filter(StringUtils::isNotBlank).map(s->Long.parseLong(s.trim())).collect(Collectors.toList());
		
		Set<QFilter> filters = new HashSet<>(8);
		// The slot id arrives as text from the calendar event and must parse as a long.
		filters.add(new QFilter("planentryentity.timeslotproid", "=", Long.valueOf(slotId)));
		
		String newProfessionStr=getPageCache().get("newprofession");
		Long newProfession=null;
		if(StringUtils.isNotEmpty(newProfessionStr)){
			newProfession=Long.valueOf(newProfessionStr);
		}
		List<Long> newMulProjectIds=null;
		String newMulProjectIdsStr=getPageCache().get("newmulproject");
		if(StringUtils.isNotBlank(newMulProjectIdsStr)){
			String newMulProjects=StringUtils.strip(newMulProjectIdsStr, "[]");
			newMulProjectIds=Arrays.stream(newMulProjects.split(",")).filter(StringUtils::isNotBlank).map(s->Long.parseLong(s.trim())).collect(Collectors.toList());
		}
		
		// Adds the profession and project filters only when they are present, plus the filter that
		// drops plans without plan entries.
		historyDailyPlanFilter(newProfession, filters, newMulProjectIds);
		
		DailyPlanHelper helper = new DailyPlanHelper();
		DailyPlanBean[] queryData = helper.query(filters);
		// An empty result only shows a tip; the history calendar is still rebound below, anchored
		// at today.
		if(queryData.length==0){
			getView().showTipNotification(ResManager.loadKDString("未找到历史任务", "DailyPlanEdit_38", "mmc-sfc-formplugin",
					new Object[0]));
		}
		// proFlag is not changed on this path, so paging afterwards keeps the column mode the last
		// setTaskShowScheme chose.
		setChangeTaskShowScheme(newMulProjectIds, oldMulProjectIds, queryData, slotId);
		
		// queryHistoryStatus true makes changeHistoryStartDate re-query plans when paging days.
		getPageCache().put("queryHistoryStatus","true");
	}
	//新旧项目无交集且有历史数据时按最早时间绑定，否则以今天初始化历史日历
	private void setChangeTaskShowScheme(List<Long> newMulProjectIds,List<Long> oldMulProjectIds,DailyPlanBean[] queryData,String slotId) {
		// The calendar binds by earliest time only when both project lists exist, share no id and
		// the query returned rows with a begin time. A null new list, any shared id, or no such
		// rows starts the history calendar at today.
		if(newMulProjectIds != null && oldMulProjectIds != null && Collections.disjoint(newMulProjectIds, oldMulProjectIds)){
			if(Arrays.stream(queryData).anyMatch(o -> o.getBeginTime() != null)){
				bindDataByEariTime(queryData,slotId);
			}else{
				Date today = DateUtils.getShortDate(TimeServiceHelper.now());
				initHistoryCalendar(today);
				setHistoryStartDate(today);
				setCustomHistoryCalendar(queryData,slotId);
			}
		}else{
			Date today = DateUtils.getShortDate(TimeServiceHelper.now());
			initHistoryCalendar(today);
			setHistoryStartDate(today);
			setCustomHistoryCalendar(queryData,slotId);
		}
	}

	/**
	 * Empties the task, abnormal, work-order and cooperation grids before rebinding. The
	 * information grid is handled by queryData, the card grid by getTaskChangedNotify and the
	 * people grids by initPersons.
	 */
	private void clearData() {
		this.getModel().deleteEntryData("taskentryentity");
		this.getModel().deleteEntryData("abentryentity");
		this.getModel().deleteEntryData("ohentryentity");
		this.getModel().deleteEntryData("coorentryentity");
	}
	
	/**
	 * 显示过滤器
	 */
	private void showFilter() {
		// Opening the plan filter drops the history dialog's last choice, so the next history
		// dialog starts again from the saved plan filter.
		getPageCache().remove("newprofession");
		getPageCache().remove("newmulproject");
		long currentUserId = UserServiceHelper.getCurrentUserId();
		QFilter filter = new QFilter("user", "=", currentUserId);
		DynamicObject dpFilter = BusinessDataServiceHelper.loadSingleFromCache("sfc_dailyplan_filter",
				"user,id",filter.toArray());
		Tab tabap = this.getView().getControl("tabap");
		String currentTab = tabap.getCurrentTab();
		BaseShowParameter bsp=new BaseShowParameter();

		// The information tab opens a different filter form. Both forms edit the same per-user
		// record when one exists, and closing with data triggers query.
		if (currentTab.equals("tabpageap4")) {
			bsp.setFormId("sfc_dailyplan_filter_pc");
		} else {
			bsp.setFormId("sfc_dailyplan_filter");
		}
		
		bsp.setHasRight(true);
		bsp.getOpenStyle().setShowType(ShowType.Modal);
		bsp.setCloseCallBack(new CloseCallBack(this, "dailyplanfilter"));
		if (dpFilter != null) {
			bsp.setPkId(dpFilter.getPkValue());
		}
		
		this.getView().showForm(bsp);
		
	}
	
	/**
	 * 显示协调过滤器
	 */
	private void showCoFilter() {
		// Same pattern for the cooperation filter. The record is found by couser, and the dialog
		// returns through dailycoorfilter, which also triggers query.
		long currentUserId = UserServiceHelper.getCurrentUserId();
		QFilter filter = new QFilter("couser", "=", currentUserId);
		DynamicObject dpFilter = BusinessDataServiceHelper.loadSingleFromCache("sfc_dailycoor_filter",
				"couser,id",filter.toArray());
		BaseShowParameter bsp=new BaseShowParameter();
		bsp.setFormId("sfc_dailycoor_filter");
		bsp.setHasRight(true);
		bsp.getOpenStyle().setShowType(ShowType.Modal);
		bsp.setCloseCallBack(new CloseCallBack(this, "dailycoorfilter"));
		if (dpFilter != null) {
			bsp.setPkId(dpFilter.getPkValue());
		}
		
		this.getView().showForm(bsp);
		
	}
	
	//显示历史过滤器
	private void showHistoryFilter() {
		// With no earlier history choice cached, the dialog is seeded from the user's saved plan
		// filter. That seed is cached as oldprofession and oldmulproject, the baseline later
		// choices are compared with. Otherwise the dialog reopens with the last chosen profession
		// and projects, but only when cached project text exists.
		String newProfession=getPageCache().get("newprofession");
		String newMulProject=getPageCache().get("newmulproject");
		if(StringUtils.isEmpty(newProfession) && StringUtils.isEmpty(newMulProject)){
			
			long currentUserId = UserServiceHelper.getCurrentUserId();
			QFilter filter = new QFilter("user", "=", currentUserId);
			String selectProperties = "user,id,profession,mulproject";
			DynamicObject dpFilter = BusinessDataServiceHelper.loadSingleFromCache("sfc_dailyplan_filter",selectProperties,
					filter.toArray());
			// Without a saved filter (or its profession) the dialog opens with profession 0 and no
			// projects.
			Long professionId = 0L;
			List<Long> mulProIds = new ArrayList<>();
			if (dpFilter != null) {
				DynamicObject profession = (DynamicObject) dpFilter.get("profession");
				DynamicObjectCollection mulProjects = (DynamicObjectCollection) dpFilter.get("mulproject");
				// Each mulproject row holds the project in fbasedataid, and its id is collected.
				// For example, rows for projects 101 and 102 give [101, 102], cached below as the
				// text "[101, 102]".
				List<DynamicObject> mulProObj = mulProjects.stream().map(s->(DynamicObject) s.get("fbasedataid")).collect(Collectors.toList());
				mulProIds = mulProObj.stream()
						.map(s -> (Long) s.get("id"))
						.collect(Collectors.toList());
				professionId = profession == null ? 0L : (Long) profession.get("id");
			}
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("sfc_dailyhispop");
			showParameter.setCaption(ResManager.loadKDString("日计划", "DailyPlanEdit_37", "mmc-sfc-formplugin", new Object[0]));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this,"dailyplanhistoryfilter");
			showParameter.setCloseCallBack(closeCallBack);
			showParameter.setCustomParam("profession",professionId);
			showParameter.setCustomParam("mulproject",mulProIds);
	        getView().showForm(showParameter);
	        // Cached as text after showForm. closedCallBack and queryHistoryData strip the
	        // brackets and parse them back.
	        getPageCache().put("oldprofession", String.valueOf(professionId));
	        getPageCache().put("oldmulproject", String.valueOf(mulProIds));
		}else{
			
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("sfc_dailyhispop");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this,"dailyplanhistoryfilter");
			showParameter.setCloseCallBack(closeCallBack);
			// When the else branch runs with empty project text, no dialog is opened.
			if(StringUtils.isNotEmpty(newMulProject)){
				String newMulProjects=StringUtils.strip(newMulProject, "[]");
				List<Long> newMulProjectIds=Arrays.stream(newMulProjects.split(",")).filter(StringUtils::isNotBlank).map(s->Long.parseLong(s.trim())).collect(Collectors.toList());
				
				showParameter.setCustomParam("profession",Long.parseLong(newProfession));
				showParameter.setCustomParam("mulproject",newMulProjectIds);
		        getView().showForm(showParameter);
		        getPageCache().put("newprofession", newProfession);
		        getPageCache().put("newmulproject", String.valueOf(newMulProjectIds));
			}	
		}
		
	}

	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Dispatches on the callback id given when each dialog was opened. Every branch needs
		// non-null return data, so a dialog closed without returning anything does nothing.
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if (e.getReturnData() != null && "dailyplanfilter".equals(actionId)) {
			this.getView().invokeOperation("query");
		}
		if (e.getReturnData() != null && "dailycoorfilter".equals(actionId)) {
			this.getView().invokeOperation("query");
		}
		if(e.getReturnData() != null && "dailyplanhistoryfilter".equals(actionId)){
			
			// The history dialog returns a map holding a profession object and a mulproject
			// collection. The ids are read the same way as in showHistoryFilter.
			Map<String, Object> returnData = (Map<String,Object>)e.getReturnData();
			DynamicObject newPro = (DynamicObject) returnData.get("profession");
			Long newProfession = (Long) newPro.get("id");
			
			DynamicObjectCollection newMulProjects = (DynamicObjectCollection) returnData.get("mulproject");
			List<DynamicObject> newMulPro = newMulProjects.stream().map(s->(DynamicObject) s.get("fbasedataid")).collect(Collectors.toList());
			List<Long> newMulProjectIds = newMulPro.stream()
					.map(s -> (Long) s.get("id"))
					.collect(Collectors.toList());
			
			Long oldProfession=Long.valueOf(getPageCache().get("oldprofession"));
			String oldMulProStr=getPageCache().get("oldmulproject");
			String oldMulProjects=StringUtils.strip(oldMulProStr, "[]");
			List<Long> oldMulProjectIds=Arrays.stream(oldMulProjects.split(",")).filter(StringUtils::isNotBlank).map(s->Long.parseLong(s.trim())).collect(Collectors.toList());
			
			DailyPlanHelper helper=new DailyPlanHelper();
			Set<QFilter> filters = new HashSet<>(8);
			// initSlotId is written by setCustomCalendar after a plan query found a time slot.
			// Without it the history choice is dropped before it is cached.
			String slotId = getPageCache().get("initSlotId");
			if(StringUtils.isEmpty(slotId)) {
				return;
			}
			filters.add(new QFilter("planentryentity.timeslotproid", "=", Long.valueOf(slotId)));
			
			// The new choice is cached as text so queryHistoryData, changeHistoryStartDate and the
			// next showHistoryFilter can rebuild the same filters.
			getPageCache().put("newprofession",String.valueOf(newProfession));
			getPageCache().put("newmulproject",String.valueOf(newMulProjectIds));
			historyDailyPlanFilter(newProfession, filters, newMulProjectIds);
			DailyPlanBean[] queryData = helper.query(filters);
			// Both branches call setTaskShowScheme. With no rows it always anchors at today:
			// overlapping ids choose today, and disjoint ids find no begin time and also choose
			// today.
			if(queryData != null && queryData.length > 0){
				setTaskShowScheme(newMulProjectIds, oldMulProjectIds, queryData);
			}else{
				getView().showTipNotification(ResManager.loadKDString("未找到历史任务", "DailyPlanEdit_38", "mmc-sfc-formplugin",
						new Object[0]));
				setTaskShowScheme(newMulProjectIds, oldMulProjectIds, queryData);
			}
		
			getPageCache().put("queryHistoryStatus","true");
		}
		// 任务名称返回后：由选中的检修工单生成日计划并保存，再刷新当前行的任务
				
		if (e.getReturnData() != null && "taskname".equals(actionId)) {
			// Return from the sfc_dailypop dialog opened by addPlanDataToCalendar. The selected
			// work-order rows are mapped from entry id to bill id and pushed into daily plans. The
			// target bill loaded below is then given the dialog's task name, start time, slot and
			// profession.
			Map<String, Object> taskMap = (Map<String, Object>) e.getReturnData();
			String taskNumber = (String) taskMap.get("tasknumber");
			this.taskName = taskNumber + ":" + (String) taskMap.get("taskname");
			DynamicObject profession = (DynamicObject) taskMap.get("profession");
			Date planStartTime = (Date) taskMap.get("planstarttime");
			DailyPlanHelper helper = new DailyPlanHelper();
			helper.setPlatView(this.getView());
			Map<Long, Long> mroIdMap = new HashMap<>(16);
			EntryGrid mroEntry = this.getView().getControl("ohentryentity");
			int[] selectRows = mroEntry.getSelectRows();
			for (int i = 0; i < selectRows.length; i++) {
				int rowIndex = selectRows[i];
				Long mroId = (Long) this.getModel().getValue("mroid", rowIndex);
				Long mroEntryId = (Long) this.getModel().getValue("mroentryid", rowIndex);
				mroIdMap.put(mroEntryId, mroId);
			}

			ConvertOperationResult pushResult = helper.createDailyPlanFromMROOrder(mroIdMap);
			if (pushResult.isSuccess()) {
				Set<Object> targetBillIds = pushResult.getTargetBillIds();
				// 操作成功 更新日计划任务名称、专业、开始时间
				QFilter qFilter = new QFilter("id", "in", targetBillIds);
				String selectProperties = "taskname,oprentryentity.profession,planentryentity.planstarttime,planentryentity.planbizstatus,planentryentity.timeslotproid";
				DynamicObject dailyPlan = BusinessDataServiceHelper.loadSingle("sfc_dailyplan", selectProperties,
						new QFilter[] { qFilter });
				dailyPlan.set("taskname", taskName);
				DynamicObjectCollection planEntryEntity = dailyPlan.getDynamicObjectCollection("planentryentity");
				// A new plan row is appended, and the loop then writes the same start time, status
				// A and slot to every plan row, the new one included.
				planEntryEntity.addNew();
				// The slot id must be cached and numeric, because it is written into each plan row
				// as a long.
				String slotId = getPageCache().get("slotId");
				for (int i = 0; i < planEntryEntity.size(); i++) {
					DynamicObject plan = planEntryEntity.get(i);
					plan.set("planstarttime", planStartTime);
					plan.set("planbizstatus", "A");
					plan.set("timeslotproid", Long.valueOf(slotId));
				}
				DynamicObjectCollection oprEntryEntity = dailyPlan.getDynamicObjectCollection("oprentryentity");
				for (int i = 0; i < oprEntryEntity.size(); i++) {
					DynamicObject plan = oprEntryEntity.get(i);
					plan.set("profession", profession);
				}
				SaveServiceHelper.save(new DynamicObject[] { dailyPlan });
				
				// eventArgs and rowTime were both cached from the clicked slot by
				// addPlanDataToCalendar, and they are equal when set there. The tasks text is that
				// slot's task array at the time of the click.
				String eventArgs=getPageCache().get("eventArgs");
				Long dataIndex=Long.parseLong(eventArgs);
				Long rowTime=Long.valueOf(getPageCache().get("rowTime")); 
				JSONArray tasks = JSONArray.parseArray(getPageCache().get("tasks"));
				if(dataIndex.compareTo(rowTime)==0) {
					  // addTaskToCalendar appends the new bills to the cached array.
					  // updateTaskFromMRO then puts each task into the slot whose rowTime equals
					  // its taskTime in the current cache and rebinds once for each task.
					  JSONArray taskArray = addTaskToCalendar(dataIndex, tasks, pushResult);
					  for (int i = 0; i < taskArray.size(); i++) {
                          JSONObject task = taskArray.getJSONObject(i);
                          updateTaskFromMRO(task);
					  }
				}
			}

		}
		// The detail dialog returns JSON text; only the persons of the matching task are copied
		// into the current calendar.
		if (e.getReturnData() != null  && "showDetail".equals(actionId)) {
			Object returnData = e.getReturnData();
			JSONObject detailData = JSONObject.parseObject(returnData.toString());
		    updateTaskDetail(detailData);
		}
		
		// The single picked project is cached as JSON under project, where showStaffneedsEditView
		// reads it.
		if (e.getReturnData() != null  && "project_selected".equals(actionId)) {
			Object returnData = e.getReturnData();
			ListSelectedRowCollection list = (ListSelectedRowCollection)returnData;
			Long projectId = (Long)list.get(0).getPrimaryKeyValue();
			DynamicObject project = BusinessDataServiceHelper.loadSingleFromCache(projectId, "pmpd_project", "id,number,name");
			getPageCache().put("project", SFCUtils.DynamicObjectToJSON(project));
			
			showStaffneedsEditView();
		}
		
		if (e.getReturnData() != null  && actionId.contains("message_")) {
			// showPersons builds ids of the form message_<taskId>_<taskTime>. substring(8) drops
			// the prefix, and the split yields the id and the time, so "message_42_1000" gives
			// task 42 at millisecond 1000.
			String[] param = actionId.substring(8).split("_");
		
			long taskId = Long.parseLong(param[0]);
			long taskTime = Long.parseLong(param[1]);
			
			// Reads the rows of that task whose planned start equals the time exactly; each row
			// becomes one line of the message.
			DynamicObjectCollection tasks  = QueryServiceHelper.query("sfc_dailyplan", 
					"taskname, "
					+ "oprentryentity.materialmtc.name, "
					+ "oprentryentity.project.name, "
					+ "oprentryentity.profession.name, "
					+ "oprentryentity.orderno, "
					+ "planentryentity.planstarttime, "
					+ "planentryentity.planendtime", 
					new QFilter[] { new QFilter("id", "=", taskId).and(new QFilter("planentryentity.planstarttime", "=", new Date(taskTime))) });
			ListSelectedRowCollection returnData = (ListSelectedRowCollection)e.getReturnData();
			Object[] priValues = returnData.getPrimaryKeyValues();
			// The picked manufacturing persons are mapped to their system users, who become the
			// message recipients.
			DynamicObjectCollection users = QueryServiceHelper.query("mpdm_manuperson", "user.id", new QFilter[] {new QFilter("id", "in", priValues)});
		    List<Long> userIds = new ArrayList<Long>(10);
		    for (DynamicObject user : users) {
		    	userIds.add(user.getLong("user.id"));
		    }
		    
		    MessageInfo message = new MessageInfo();
		    message.setSenderId(UserServiceHelper.getCurrentUserId());
		    message.setTitle(ResManager.loadKDString("日计划消息推送", "DailyPlanEdit_39", "mmc-sfc-formplugin", new Object[0]));
	
	        // Lines are joined with newlines, and the date pattern is taken from the resource text
	        // so it can follow the language.
	        StringJoiner context = new StringJoiner("\n");
	        SimpleDateFormat dateFormat = new SimpleDateFormat(ResManager.loadKDString("yyyy年MM月dd日HH:mm:ss", "DailyPlanEdit_40", "mmc-sfc-formplugin", new Object[0]));
			for (DynamicObject task : tasks) {
				
				StringJoiner content = new StringJoiner("，", "", "。");
				
				String project = task.getString("oprentryentity.project.name");
				String material = task.getString("oprentryentity.materialmtc.name");
				String profession = task.getString("oprentryentity.profession.name");
				StringJoiner first = new StringJoiner(ResManager.loadKDString("的", "DailyPlanEdit_41", "mmc-sfc-formplugin", new Object[0]));
				StringJoiner pro_mat = new StringJoiner("/");
				if (Objects.nonNull(project)) {
				    pro_mat.add(String.format(ResManager.loadKDString("%s项目", "DailyPlanEdit_42", "mmc-sfc-formplugin", new Object[0]), project));
				}
				if (Objects.nonNull(material)) {
					   pro_mat.add(String.format(ResManager.loadKDString("飞机%s", "DailyPlanEdit_43", "mmc-sfc-formplugin", new Object[0]), material));
				}
				// The project and material group and the profession part join into the first
				// clause, and the first and second groups are added only when they hold text, so
				// no stray separator appears.
				if (pro_mat.length() > 0) {					
				    first.add(pro_mat.toString());
				}
				if (Objects.nonNull(profession)) {
					first.add(String.format(ResManager.loadKDString("%s行业", "DailyPlanEdit_44", "mmc-sfc-formplugin", new Object[0]),  profession));
				}
				if (first.length() > 0) {					
				    content.add(first.toString());
				}
				
				String taskName = task.getString("taskname");
				String order = task.getString("oprentryentity.orderno");
				StringJoiner second = new StringJoiner("-");
				if (Objects.nonNull(taskName)) {
					 second.add(String.format(ResManager.loadKDString("任务%s", "DailyPlanEdit_45", "mmc-sfc-formplugin", new Object[0]),  taskName));
				}
				if (Objects.nonNull(order)) {
				     second.add(String.format(ResManager.loadKDString("检修工单编号%s", "DailyPlanEdit_46", "mmc-sfc-formplugin", new Object[0]),  order));
				}
				if (second.length() > 0) {					
				    content.add(second.toString());
				}

				Date startDate = task.getDate("planentryentity.planstarttime");
				if (Objects.nonNull(startDate)) {
					 content.add(String.format(ResManager.loadKDString("计划开始时间为%s", "DailyPlanEdit_47", "mmc-sfc-formplugin", new Object[0]),  dateFormat.format(startDate)));
				}
				Date endDate = task.getDate("planentryentity.planendtime");
				if (Objects.nonNull(endDate)) {					
				    content.add(String.format(ResManager.loadKDString("计划结束时间为%s", "DailyPlanEdit_48", "mmc-sfc-formplugin", new Object[0]),  dateFormat.format(endDate)));
				}
				
				context.add(content.toString());
			}
			
			message.setContent(context.toString());
		    
		    message.setType("message");
		    message.setUserIds(userIds);
		    MessageCenterServiceHelper.sendMessage(message);
		    getView().showSuccessNotification(ResManager.loadKDString("消息推送成功", "DailyPlanEdit_49", "mmc-sfc-formplugin", new Object[0]));
		}
		
		// Return of the form opened for the informtask event; the plan id was cached as dailyId
		// when that event arrived.
		if (e.getReturnData() != null  && "infotext_information".equals(actionId)) {
			Object returnData = e.getReturnData();
			DailyPlanHelper dataHelper = new DailyPlanHelper();
			String planId = this.getView().getPageCache().get("dailyId");
			dataHelper.tranParameter(returnData, planId);
		}
	}

		
	private void setTaskShowScheme(List<Long> newMulProjectIds, List<Long> oldMulProjectIds, DailyPlanBean[] queryData){
		// Overlapping old and new project ids anchor the history calendar on today. Otherwise the
		// earliest planned start is used, and when no plan has a begin time it falls back to today.
		// proFlag records which case applied: "1" means today, "0" means earliest time.
		if(!Collections.disjoint(newMulProjectIds, oldMulProjectIds)){
				// 新旧项目有交集时按当天初始化历史日历
				getPageCache().put("proFlag", "1");
				Date today = DateUtils.getShortDate(TimeServiceHelper.now());
				initHistoryCalendar(today); // 初始化日历组件
				setHistoryStartDate(today); // 设置历史日历组件焦点日期
				setCustomHistoryCalendar(queryData);
		}else{
			if(Arrays.stream(queryData).anyMatch(o -> o.getBeginTime() != null)){
				// 按最早开始时间初始化历史日历
				getPageCache().put("proFlag", "0");
				bindDataByEariTime(queryData);
			}else{
				getPageCache().put("proFlag", "1");
				Date today = DateUtils.getShortDate(TimeServiceHelper.now());
				initHistoryCalendar(today);
				setHistoryStartDate(today);
				setCustomHistoryCalendar(queryData);
			}
		}
	}
	
	/**
	 * @Method:bindDataByEariTime
	 * @params:DailyPlanBean[] queryData
	 * @desc:根据最早时间点绑定默认日历时间段方案
	 */
	private void bindDataByEariTime(DailyPlanBean[] queryData){ 
		// Needs at least one bean with a begin time, which setTaskShowScheme checks before
		// calling. autoIncreaseNum is reset to 1 so that history paging counts from the new
		// anchor.
		List<DailyPlanBean> queryDailyHis = Arrays.asList(queryData);
		List<DailyPlanBean> filterNullByStartTime = queryDailyHis.stream().filter(o -> o.getBeginTime() != null).collect(Collectors.toList());
		Stream<DailyPlanEntryOfPlanBean> dailyPlanEntry = Arrays.stream(filterNullByStartTime.get(0).getPlanEntry());
		List<Date> startTimeOfPlan = dailyPlanEntry.map( startTime -> startTime.getPlanStartTime() ).collect(Collectors.toList());
		getPageCache().put("autoIncreaseNum", "1");
		// With one dated plan, the start of its first plan entry is used. With more, the minimum
		// over all their plan entries is used; entries on the third and first day of a month give
		// the first. Either way the date passes through getShortDate.
		if(filterNullByStartTime.size() == 1){
			Date date = DateUtils.getShortDate(startTimeOfPlan.get(0));
			initHistoryOtherCalendar(date);
			setHistoryStartDate(date);
			setCustomHistoryCalendar(queryData);
		}else{
			Date earliestStartTime = getEarliestStartTime(filterNullByStartTime);
			Date date = DateUtils.getShortDate(earliestStartTime);
			initHistoryOtherCalendar(date);
			setHistoryStartDate(date);
			setCustomHistoryCalendar(queryData);
		}
	}
	
	/**
	 * Same as the other overload, but it renders through the slot-aware history converter and
	 * leaves autoIncreaseNum as it was. customEvent sets it to 1 before a slot change reaches this
	 * overload.
	 */
	private void bindDataByEariTime(DailyPlanBean[] queryData, String slotId){
		List<DailyPlanBean> queryDailyHis = Arrays.asList(queryData);
		List<DailyPlanBean> filterNullByStartTime = queryDailyHis.stream().filter(o -> o.getBeginTime() != null).collect(Collectors.toList());
		Stream<DailyPlanEntryOfPlanBean> dailyPlanEntry = Arrays.stream(filterNullByStartTime.get(0).getPlanEntry());
		List<Date> startTimeOfPlan = dailyPlanEntry.map( startTime -> startTime.getPlanStartTime() ).collect(Collectors.toList());
		if(filterNullByStartTime.size() == 1){
			Date date = DateUtils.getShortDate(startTimeOfPlan.get(0));
			initHistoryOtherCalendar(date);
			setHistoryStartDate(date);
			setCustomHistoryCalendar(queryData,slotId);
		}else{
			Date earliestStartTime = getEarliestStartTime(filterNullByStartTime);
			Date date = DateUtils.getShortDate(earliestStartTime);
			initHistoryOtherCalendar(date);
			setHistoryStartDate(date);
			setCustomHistoryCalendar(queryData, slotId);
		}
	}
	
	
	/**
	 * @Method:getEarliestStartTime
	 * @params:List<DailyPlanBean> filterNullByStartTime
	 * @return:Date
	 * @desc:获取排程任务最早开始时间
	 */
	private Date getEarliestStartTime(List<DailyPlanBean> filterNullByStartTime){
		// Flattens the start of every plan entry of every bean into one list and returns the
		// earliest by Date.compareTo.
		List<DailyPlanEntryOfPlanBean[]> sortedByStartTime = filterNullByStartTime.stream().map(dailyPlanEntry -> dailyPlanEntry.getPlanEntry())
								 .collect(Collectors.toList());
		List<Date> startTimeList = new ArrayList<>(16);
		for(DailyPlanEntryOfPlanBean[] dailyPlanEntryOfPlanBeans : sortedByStartTime){
			for(DailyPlanEntryOfPlanBean dailyPlanEntryOfPlanBean : dailyPlanEntryOfPlanBeans){
				Date planStartTime = dailyPlanEntryOfPlanBean.getPlanStartTime();
				startTimeList.add(planStartTime);
			}
		}
		Date eariStartTime = startTimeList.stream().min(Date::compareTo).get();
		return eariStartTime;
	}
	
	/**
	 * 绑定工序条目 并显示于明细单据体
	 */
	private void bindAndShowData(DailyPlanBean[] dailyPlan) {
		// Only beans whose bill type number is sfc_dailyplan_tech_BT_S are shown, one row per
		// operation entry, in the task grid or, for exception beans, the abnormal grid.
		// updateAllocationStatus runs against the calendar cache as it stands before
		// setCustomCalendar replaces it.
		for (DailyPlanBean headBean : dailyPlan) {
			// 判断单据类型
			DynamicObject billType = headBean.getBillType();
			String strBillType = billType.getString("number");
			DailyPlanEntryOfOprBean[] oprEntry = headBean.getOprEntry();
			for (DailyPlanEntryOfOprBean oprEntryBean : oprEntry) {
				switch (strBillType) {
				case "sfc_dailyplan_tech_BT_S": // 工序甘特图单据类型
					if(!headBean.isException())
						setTaskEntryData(headBean, oprEntryBean);
					else
						setAbnEntryData(headBean, oprEntryBean);
					break;
				default:
					break;
				}
			}
		}
		// 更新任务分配状态
		updateAllocationStatus();
		// 日历组件初始绑定
		setCustomCalendar(dailyPlan);
		
		// 任务变更通知
		getTaskChangedNotify();
		
		// 初始化任务指派人员
		initPersons();
		
		// Selects every task row so changeResImg refreshes all resource icons, then clears the
		// selection.
		autoClickResReady();
		
	}
	
	/**
	 * Slot-specific variant used by refresh and by slot changes. It does not call initPersons, so
	 * the engineer and team grids keep their rows.
	 */
	private void bindAndShowData(DailyPlanBean[] dailyPlan, String slotId) {
		for (DailyPlanBean headBean : dailyPlan) {
			// 判断单据类型
			DynamicObject billType = headBean.getBillType();
			String strBillType = billType.getString("number");
			DailyPlanEntryOfOprBean[] oprEntry = headBean.getOprEntry();
			for (DailyPlanEntryOfOprBean oprEntryBean : oprEntry) {
				switch (strBillType) {
				case "sfc_dailyplan_tech_BT_S": // 工序甘特图单据类型
					if(!headBean.isException())
						setTaskEntryData(headBean, oprEntryBean);
					else
						setAbnEntryData(headBean, oprEntryBean);
					break;
				default:
					break;
				}
			}
		}
		// 更新任务分配状态
		updateAllocationStatus();
		// 日历组件初始绑定
		setCustomCalendar(dailyPlan, slotId);
		
		// 任务变更通知
		getTaskChangedNotify();
		
		autoClickResReady();
		
	}
	
	/**
	 * @Method:taskTypeName
	 * @param:String type
	 * @desc:获取任务类型
	 */
	private String taskTypeName(String type) {
		// Maps a cooperation task type number to the key stored in the grid's tasktype field;
		// numbers outside the five cases give an empty string.
		String taskName = "";
		switch(type){
			case "pom_coordination_FAC_S":
				taskName = "surface";
				break;
			case "pom_coordination_HEA_S":
				taskName = "heat";
				break;
			case "pom_coordination_INWORK_S":
				taskName = "innerwork";
				break;
			case "pom_coordination_MAC_S":
				taskName = "machining";
				break;
			case "pom_coordination_SPR_S":
				taskName = "printing";
		}
		return taskName;
	}
	
	/**
	 * @param: List<Map<String, Object>> rows
	 * @desc:绑定并显示数据
	 */
	private void bindAndShowCoorData(List<Map<String, Object>> rows) {
		// Rows come from the cooperation query keyed by column names such as fid and fbillno.
		// ftasktype must be non-null because toString is called on it.
		for(int c = 0; c < rows.size(); c++){
			int rowIndex = this.getModel().createNewEntryRow("coorentryentity");
			this.getModel().setValue("cordailyplanid", rows.get(c).get("fid"), rowIndex);
			this.getModel().setValue("tasktype", taskTypeName(rows.get(c).get("ftasktype").toString()), rowIndex);
			this.getModel().setValue("description", rows.get(c).get("ftaskname"),rowIndex);
			this.getModel().setValue("allocatestatus", rows.get(c).get("fallocationstatus"), rowIndex);
			this.getModel().setValue("coorbillno", rows.get(c).get("fbillno"), rowIndex);
		}
	}
	
	/**
	 * @param: List<Map<String, Object>> rows
	 * @desc:绑定并显示数据
	 */
	@SuppressWarnings("unchecked")
	private void bindAndShowInfoData(List<Map<String, Object>> rows) {
		for(int c = 0; c < rows.size(); c++){
			// 接收方专业ID集合
			List<Object> infoIds = (List<Object>) rows.get(c).get("fbasedataid");
			Object[] receiver = new Object[infoIds.size()];
			for(int r = 0; r < infoIds.size(); r++){
				receiver[r] = infoIds.get(r);
			}
			
			String project = "";
			String planeNo = "";
			// A project or material id that is null or 0 skips its lookup and leaves its part
			// empty. A project named P with no material shows as "P-".
			Long proId = rows.get(c).get("fprojectid") == null ? 0L : Long.parseLong(rows.get(c).get("fprojectid").toString());
			if(rows.get(c).get("fprojectid") != null && proId != 0){
				QFilter filPro = new QFilter("id", "=", proId);
				DynamicObjectCollection proName = QueryServiceHelper.query("pmpd_project", "name", new QFilter[] { filPro });
				if(proName != null && !proName.isEmpty())
					project = proName.get(0).getString("name");
			}
			Long matId = rows.get(c).get("fmaterialmtcid") == null ? 0L : Long.parseLong(rows.get(c).get("fmaterialmtcid").toString());
			if(rows.get(c).get("fmaterialmtcid") != null && matId != 0){
				QFilter filMat = new QFilter("id", "=", matId);
				DynamicObjectCollection planeNoFind = QueryServiceHelper.query("mpdm_materialmtcinfo", "masterid", new QFilter[] { filMat });
				if(planeNoFind != null && !planeNoFind.isEmpty())
					planeNo = planeNoFind.get(0).getString("masterid");
			}
			// The result is the project name and the material master id joined by a dash, shown in
			// projectplaneno.
			String proPlaneNo = project + "-" + planeNo;
			
			int rowIndex = this.getModel().createNewEntryRow("infoentryentity");
			this.getModel().setValue("entryidcovered", rows.get(c).get("fid"), rowIndex);
			this.getModel().setValue("dailyentryid", rows.get(c).get("fentryid"), rowIndex);
			this.getModel().setValue("taskdescrip", rows.get(c).get("ftaskname"), rowIndex);
			String info = "";
			Object info_tag = rows.get(c).get("finformcontext_tag");
			// Text longer than 20 characters is shown as its first 15, and the full text always
			// goes to information_tag. A 30-character note shows 15 characters, and a 20-character
			// note is shown whole.
			if(info_tag != null && info_tag.toString().length() > 20){
				info = info_tag.toString().substring(0, 15);
				this.getModel().setValue("information", info, rowIndex);
			}else
				this.getModel().setValue("information", info_tag, rowIndex);
			this.getModel().setValue("information_tag", info_tag, rowIndex);
			this.getModel().setValue("projectplaneno", proPlaneNo, rowIndex);
			this.getModel().setValue("senderpro", rows.get(c).get("fprofessionid"), rowIndex);
			this.getModel().setValue("receiverpro", receiver, rowIndex);
			// cellClick reads this value back as a boolean and toggles it.
			this.getModel().setValue("prostatus", rows.get(c).get("fhandlestatus"), rowIndex);
		}
		this.getView().updateView("infoentryentity");
	}
	
	/**
	 * @param: DynamicObjectCollection mroDynamicObjs
	 * @desc: 将查询出来的DynamicObjectCollection转换成Map<String, Object>,然后组装后作为参数传给方法setMROEntryData()
	 */
	private void bindAndShowMROData(DynamicObjectCollection mroDynamicObjs){
		// Each work-order row costs three single-row lookups, for type, material and project. A
		// missing type leaves its number and name null; a missing material or project leaves empty
		// text. The values are packed into a map that setMROEntryData unpacks.
		for(DynamicObject mroEntry : mroDynamicObjs){
			Object dailyExpTypeNumber = null;
			Object dailyExpTypeName = null;
			String entryMaterielMTC = "";
			String projectName = "";
			Map<String, Object> map = new HashMap<>(16);
			// 获取数据
			Long id =  (Long)mroEntry.get("id");
			Long entryId = (Long) mroEntry.get("treeentryentity.id");
			// 类型编码及名称
			Long dailyExpTypeId = mroEntry.getLong("dailyexptype");
			QFilter dailyExpTypeQFilter = new QFilter("id", "=", dailyExpTypeId );
			// A project named P with no material later shows as "P/" in proandmaterid.
			DynamicObject dailyExpType = QueryServiceHelper.queryOne("mpdm_dailyexptypedef", "number,name", new QFilter[] { dailyExpTypeQFilter });
			if(dailyExpType != null){
				 dailyExpTypeNumber = dailyExpType.get("number");
				 dailyExpTypeName = dailyExpType.get("name");
			}
			// 单据编号
			Object billNo = mroEntry.get("billno");
			// 分录区的物料
			Long materielMTCId = mroEntry.getLong("treeentryentity.materielmtc");
			QFilter materielMTCQFilter = new QFilter("id", "=", materielMTCId );
			DynamicObject materielMTC = QueryServiceHelper.queryOne("mpdm_materialmtcinfo", "name", new QFilter[] { materielMTCQFilter });
			if(materielMTC != null){
				 entryMaterielMTC = String.valueOf(materielMTC.get("name"));
			}
			// 分录区的项目
			Long projectId = mroEntry.getLong("treeentryentity.project");
			QFilter projectQFilter = new QFilter("id", "=", projectId );
			DynamicObject project = QueryServiceHelper.queryOne("pmpd_project", "name", new QFilter[] { projectQFilter });
			if(project != null){
				projectName = String.valueOf(project.get("name"));
			}
			
			// 项目/物料
			String materAndPro = projectName + "/" + entryMaterielMTC;
			
			// 组装数据
			map.put("id", id);
			map.put("entryId", entryId);
			map.put("billNo", billNo);
			map.put("entryMaterielMTC", entryMaterielMTC);
			map.put("project", projectId);
			map.put("materAndPro", materAndPro);
			map.put("dailyExpTypeName", dailyExpTypeName);
			map.put("dailyExpTypeNumber", dailyExpTypeNumber);
			
			// 根据组装好的数据进行页面显示设置
			setMROEntryData(map);
		}
		this.getView().updateView("ohentryentity");
	}
	
	/**
	 * @param: Map<String, Object> map
	 * @desc:根据组装好的数据进行页面显示设置
	 */
	private void setMROEntryData(Map<String, Object> map){
		// mroid and mroentryid are the hidden keys the taskname callback reads from the selected
		// rows to build its push map.
		Long id = (Long)map.get("id");
		Long entryId = (Long)map.get("entryId");
		Object billNo = map.get("billNo");
		String entryMaterielMTC = (String)map.get("entryMaterielMTC");
		Long project = (Long)map.get("project");
		Object dailyExpTypeName = map.get("dailyExpTypeName");
		String materAndPro = (String)map.get("materAndPro");
		Object dailyExpTypeNumber = map.get("dailyExpTypeNumber");
		
		int rowIdex = getModel().createNewEntryRow("ohentryentity");
		getModel().beginInit();
		getModel().setValue("mroid", id, rowIdex);
		getModel().setValue("mroentryid", entryId, rowIdex);
		getModel().setValue("workname", dailyExpTypeName, rowIdex);
		getModel().setValue("worknumber", dailyExpTypeNumber, rowIdex);
		getModel().setValue("mroorderid", billNo, rowIdex);
		getModel().setValue("projectid", project, rowIdex);
		getModel().setValue("materidfield", entryMaterielMTC, rowIdex);
		getModel().setValue("proandmaterid", materAndPro, rowIdex);
		getModel().endInit();
	}
	
	/**
	 * 向任务甘特图明细实体单据体中填充数据
	 * 
	 * @param headBean
	 * @param oprEntryBean
	 */
	private void setTaskEntryData(DailyPlanBean headBean, DailyPlanEntryOfOprBean oprEntryBean) {
		// 向单据体对应行填充值
		int rowIndex = getModel().createNewEntryRow("taskentryentity");
		// allocationstatus starts as A and is recomputed from the calendar by
		// updateAllocationStatus. dailyplanid and oprentryid are the keys that combine, split,
		// propertyChanged and the calendar all rely on.
		getModel().beginInit();
		getModel().setValue("dailyplanid", headBean.getPkValue(), rowIndex);
		getModel().setValue("oprentryid", oprEntryBean.getPkValue(), rowIndex);
		getModel().setValue("taskname", headBean.getTaskName(), rowIndex);
		getModel().setValue("workcardtitle", oprEntryBean.getWorkCardTitle(), rowIndex);
		getModel().setValue("orderno", oprEntryBean.getOrderNo(), rowIndex);
		getModel().setValue("processgroup", oprEntryBean.getProcessGroup(), rowIndex);
		getModel().setValue("project", oprEntryBean.getProject(), rowIndex);
		getModel().setValue("workunit", oprEntryBean.getOprWorkHourUnit(), rowIndex);
		getModel().setValue("stdworkhour", oprEntryBean.getWorkHour(), rowIndex);
		getModel().setValue("taskbegintime", headBean.getBeginTime(), rowIndex);
		getModel().setValue("taskendtime", headBean.getEndTime(), rowIndex);
		getModel().setValue("allocationstatus", "A", rowIndex);
		getModel().setValue("techno", oprEntryBean.getTechNo(), rowIndex);
		getModel().setValue("defaultworksort", Long.valueOf(oprEntryBean.getDefaultWorkSort()), rowIndex);
		getModel().setValue("dailyplanno", headBean.getBillno(), rowIndex);
		getModel().setValue("completionrate", oprEntryBean.getCompletionRate(), rowIndex);
		getModel().setValue("note", oprEntryBean.getNote(), rowIndex);
		getModel().endInit();
	}

	/**
	 * 向异常甘特图明细实体单据体中填充数据
	 * 
	 * @param headBean
	 * @param oprEntryBean
	 */
	private void setAbnEntryData(DailyPlanBean headBean, DailyPlanEntryOfOprBean oprEntryBean) {
		// Same fields with the ab suffix for exception plans; no completion rate or note is
		// written here.
		int rowIndex = this.getModel().createNewEntryRow("abentryentity");
		this.getModel().beginInit();
		this.getModel().setValue("dailyplanidab", headBean.getPkValue(), rowIndex);
		this.getModel().setValue("oprentryidab", oprEntryBean.getPkValue(), rowIndex);
		this.getModel().setValue("tasknameab", headBean.getTaskName(), rowIndex);
		this.getModel().setValue("workcardtitleab", oprEntryBean.getWorkCardTitle(), rowIndex);
		this.getModel().setValue("ordernoab", oprEntryBean.getOrderNo(), rowIndex);
		this.getModel().setValue("processgroupab", oprEntryBean.getProcessGroup(), rowIndex);
		this.getModel().setValue("projectab", oprEntryBean.getProject(), rowIndex);
		this.getModel().setValue("workunitab", oprEntryBean.getOprWorkHourUnit(), rowIndex);
		this.getModel().setValue("stdworkhourab", oprEntryBean.getWorkHour(), rowIndex);
		this.getModel().setValue("taskbegintimeab", headBean.getBeginTime(), rowIndex);
		this.getModel().setValue("taskendtimeab", headBean.getEndTime(), rowIndex);
		this.getModel().setValue("allocationstatusab", "A", rowIndex);
		this.getModel().setValue("technoab", oprEntryBean.getTechNo(), rowIndex);
		this.getModel().setValue("defaultworksortab", Long.valueOf(oprEntryBean.getDefaultWorkSort()), rowIndex);
		this.getModel().setValue("dailyplannoab", headBean.getBillno(), rowIndex);
		this.getModel().endInit();
	}
	
	
	/**
	 * @Method:setCustomCalendar
	 * @params:DailyPlanBean[] dailyPlans
	 * @desc:日历组件绑定数据并显示于页面
	 */
	private void setCustomCalendar(DailyPlanBean[] dailyPlans){
		// The converter fills jsonData from the beans and returns the slot it chose. An empty slot
		// means the profession has no time slot scheme; the method then stops before caching or
		// binding, and the previous calendar stays on screen.
		JSONObject jsonData = getCalendarCacheData(); // 填充日历所需相关参数
		DailyPlanCustomControlHelper cusHelper = new DailyPlanCustomControlHelper();
		String slotId = cusHelper.convertDailyPlanBeanToCustom(dailyPlans, jsonData); // 填充日历数据
		if(StringUtils.isEmpty(slotId)){ //查询行业若未配置时间段方案则页面提示信息
			this.getView().showTipNotification(ResManager.loadKDString("查询行业未添加时间段方案", "DailyPlanEdit_62", "mmc-sfc-formplugin", new Object[0]));
			return;
		}
		// slotId follows the user's later slot changes, and initSlotId keeps this default for the
		// history query. hisSlotId is written only when it is still empty.
		getPageCache().put("slotId", slotId); // 默认行业时间段方案存缓存
		getPageCache().put("initSlotId", slotId); // 保留初始默认时间方案
		String hisSlotId = getPageCache().get("slotId");
		if(StringUtils.isEmpty(getPageCache().get("hisSlotId")))
			getPageCache().put("hisSlotId", hisSlotId);
		bindCustomControl(jsonData); // 绑定日历控件数据
	}
	
	
	/**
	 * @Method:setCustomCalendar
	 * @params:DailyPlanBean[] dailyPlans, String slotId
	 * @desc:日历组件绑定数据并显示于页面
	 */
	private void setCustomCalendar(DailyPlanBean[] dailyPlans, String slotId){
		// Uses the caller's slot and leaves slotId and initSlotId untouched.
		JSONObject jsonData = getCalendarCacheData();// 填充日历所需相关参数
		DailyPlanCustomControlHelper cusHelper = new DailyPlanCustomControlHelper();
		cusHelper.convertDailyPlanBeanToCustom(dailyPlans, jsonData, slotId);// 填充日历数据
		bindCustomControl(jsonData); // 绑定日历控件数据
	}
	
	
	/**
	 * @Method:setCustomHistoryCalendar
	 * @params:DailyPlanBean[] dailyPlans
	 * @desc:历史日历组件绑定数据并显示于页面
	 */
	private void setCustomHistoryCalendar(DailyPlanBean[] dailyPlans){
		// Records the slot the converter picked as hisSlotId, which changeHistoryStartDate uses
		// for paging.
		JSONObject jsonData = getHisCalendarCacheData();
		DailyPlanCustomControlHelper cusHelper = new DailyPlanCustomControlHelper();
		String slotId = cusHelper.convertDailyPlanBeanToCustom(dailyPlans, jsonData);
		getPageCache().put("hisSlotId", slotId);
		bindHistoryCustomControl(jsonData);
	}
	
	/**
	 * customEvent has already cached this slot as hisSlotId before this overload runs.
	 */
	private void setCustomHistoryCalendar(DailyPlanBean[] dailyPlans, String slotId){
		JSONObject jsonData = getHisCalendarCacheData();
		DailyPlanCustomControlHelper cusHelper = new DailyPlanCustomControlHelper();
		cusHelper.convertDailyPlanHisBeanToCustom(dailyPlans, jsonData, slotId);
		bindHistoryCustomControl(jsonData);
	}
	
	
	/**
	 * 保存每日计划结果
	 */
	private void saveDailyPlan(){
		// isSaved is set to 1 before the call, so day moves stop asking to save even if the save
		// reports a problem. The whole calendar JSON is sent. A first result element of 1 means no
		// time slot bound; any other first element counts as success, and a null or empty result
		// shows nothing.
		getPageCache().put("isSaved", "1");
		JSONObject calendarCacheData = getCalendarCacheData(); //保存数据时需要组装更新的数据
		DailyPlanDataHelper saveHelper = new DailyPlanDataHelper();
		Object[] operationResult = saveHelper.saveDailyPlanData(calendarCacheData.toJSONString());
		if(operationResult != null && operationResult.length > 0){
			if(operationResult[0].equals(1))
				this.getView().showTipNotification(ResManager.loadKDString("该行业未绑定时间段方案，保存失败。", "DailyPlanEdit_63", "mmc-sfc-formplugin", new Object[0]));
			else
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "DailyPlanEdit_9", "mmc-sfc-formplugin", new Object[0]));
		}
	}





    /**
     * A row is set to B when its plan id appears as a taskId anywhere in the cached calendar, and
     * to A otherwise. The three grids are checked the same way, and each row re-parses the cache
     * through checkDailyPlanIDIsAllocate.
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


        this.getView().updateView("taskentryentity");
        this.getView().updateView("coorentryentity");
        this.getView().updateView("abentryentity");
    }


    /**
     * Scans every row and each of the maxDays columns, comparing taskId text with the id text. A
     * null cache returns false.
     */
    private boolean checkDailyPlanIDIsAllocate(String dailyplanid) {

        JSONObject calendarCacheData = getCalendarCacheData();

        if (calendarCacheData != null) {

            JSONArray tableData = calendarCacheData.getJSONArray("tableData");

            for (int i = 0; i < tableData.size(); i++) {

                JSONObject row = tableData.getJSONObject(i);
                for (int j = 1; j <= maxDays; j++) {

                    String col = String.format("row_%1$s", j);
                    JSONObject colData = row.getJSONObject(col);
                    JSONArray allTasks = colData.getJSONArray(tasks);
                    for (int index = 0; index < allTasks.size(); index++) {

                        JSONObject task = allTasks.getJSONObject(index);

                        String taskID = task.getString("taskId");

                        if (dailyplanid.equals(taskID)) {

                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }


    /**
     * Delegates to DailyPlanDataHelper.clearData; called when the user confirms a slot change.
     */
    private void clearTask() {

        DailyPlanDataHelper heper = new DailyPlanDataHelper();
        heper.clearData();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Slot change: Yes clears tasks and re-queries with the new slot, and No rebinds the
        // cached calendar. customEvent cached the new slot as slotId before asking. Day change: No
        // marks the page saved and moves; Yes saves first; Cancel does nothing. Yes on
        // projectChoose opens the project picker.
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

        // Collects the distinct plan ids of the selected rows; several rows of one plan collapse
        // in the set. After combineDailyPlan, the refresh operation re-queries the grids.
        DailyPlanHelper helper = new DailyPlanHelper();

        EntryGrid taskEntry = this.getView().getControl("taskentryentity");
        int[] selectRows = taskEntry.getSelectRows();
        if (selectRows.length > 0) {

            // 选中日计划ID
            Set<Long> dailyPlanIDs = new HashSet<>(8);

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

        // Passes the operation entry ids of the selected rows only, so other rows of the same
        // plans are not included.
        DailyPlanHelper helper = new DailyPlanHelper();

        helper.setPlatView(this.getView());

        EntryGrid taskEntry = this.getView().getControl("taskentryentity");
        int[] selectRows = taskEntry.getSelectRows();
        if (selectRows.length > 0) {

            // 选中工序汇报
            Set<Long> oprEntryIds = new HashSet<>(8);

            for (int i : selectRows) {

                Long oprEntryId = (Long) this.getModel().getValue("oprentryid", i);
                oprEntryIds.add(oprEntryId);
            }

            helper.splitDailyPlan(oprEntryIds);

            getView().invokeOperation("refresh");
        }
    }


    /**
     * 拆分任务
     */
    private void splitTask() {

        // Widens the selection to every operation entry of the selected plans. Selecting one row
        // of a plan that has three rows passes all three entry ids.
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

        // Gathers every task id in the cached calendar, whatever is selected in the grids; each id
        // must parse as a long. With none it only warns. Otherwise it saves the calendar before
        // transmitDailyPlan.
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
                    Long taskId = Long.valueOf(task.getString("taskId"));
                    dailyPlanIDs.add(taskId);
                }
            }
        }


        if (dailyPlanIDs.isEmpty()) {

            this.getView().showTipNotification(ResManager.loadKDString("没有可下达的任务", "DailyPlanEdit_36", "mmc-sfc-formplugin", new Object[0]));
            return;
        }

        // saveDailyPlan also sets isSaved to 1 and shows its own notification before the transmit
        // runs.
        saveDailyPlan();

        DailyPlanHelper helper = new DailyPlanHelper();
        helper.setPlatView(this.getView());
        helper.transmitDailyPlan(dailyPlanIDs);
    }


    /**
     * 初始化日历控件
     */
    private void initCalendar() {

        // Without the control on the form nothing is initialised. The menu and the switch are
        // cached before binding because bindCustomControl reads both from the cache.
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

        JSONArray customerRightMenu = DailyPlanCustomConsts.getCustomerRightMenu();
        this.getPageCache().put("calendarRightMenu", customerRightMenu.toJSONString());
        this.getPageCache().put("switchStatus", "false");

        bindCustomControl(data);
    }


    /**
     * 初始化历史日历控件
     */
    private void initHistoryCalendar(Date startDate) {

        // switchStatus is one key shared by both calendars, so initialising the history calendar
        // also turns the current calendar's switch off for its next bind.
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

        // initHisCalendar numbers the columns from the cached autoIncreaseNum, which must already
        // be set: bindDataByEariTime sets it, or customEvent does on a slot change.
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

        // Every bind sends action init with the full data, the cached switch and menu, and a fresh
        // timeStamp. The data is cached only when the control exists, so without calendarcontrolap
        // the JSON is not kept either.
        Map<String, Object> paramsMap = new HashMap<>(8);
        String strSwitchStatus = this.getPageCache().get("switchStatus");
        String rightMenu = this.getPageCache().get("calendarRightMenu");
        paramsMap.put("rightMenuData", JSONArray.parseArray(rightMenu));
        paramsMap.put("mySwitch", Boolean.parseBoolean(strSwitchStatus));
        paramsMap.put("isDraggable", "true");
        paramsMap.put("topBoxShow", "true");
        paramsMap.put("timeStamp", TimeServiceHelper.now());
        paramsMap.put("action", "init");

        paramsMap.put("returnData", data);

        CustomControl calendar = this.getControl("calendarcontrolap");
        if (calendar == null) {

            return;
        }


        // This copy is what every later handler reads back, so handlers edit the parsed JSON and
        // pass it here to persist it and redraw.
        this.getPageCache().put("calendarData", data.toJSONString());
        calendar.setData(paramsMap);
    }


    /**
     * 绑定历史日历数据
     */
    private void bindHistoryCustomControl(JSONObject data) {

        // Unlike the current calendar, no drag, top box or timestamp flags are sent to the history
        // control.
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


        this.getPageCache().put("calendarHistoryData", data.toJSONString());
        calendar.setData(paramsMap);
    }


    @Override
    public void customEvent(CustomEventArgs e) {
        // Events from calendarcontrolap1 go to historyCalenderOp, and every other key is treated
        // as the current calendar.
        super.customEvent(e);

        String eventArgs = e.getEventArgs();  //单元格参数
        String eventName = e.getEventName();  //事件名称
        String key = e.getKey();

        //历史滚动日历控件
        if ("calendarcontrolap1".equals(key)) {

            if ("changeTimeSlotName".equals(eventName)) {

                // autoIncreaseNum and hisSlotId are set before the query so the slot-aware
                // bindDataByEariTime and changeHistoryStartDate use them.
                getPageCache().put("autoIncreaseNum", "1");
                getPageCache().put("hisSlotId", eventArgs);

                historyCalenderOp(eventArgs, "changeTimeSlotName");
            } else {

                historyCalenderOp(eventArgs, eventName);
            }


        } else {

            //切换时间段
            if ("changeTimeSlotName".equals(eventName)) {

                // The new slot is cached before asking, and the confirm callback reads it back as
                // slotId for both answers.
                getPageCache().put("slotId", eventArgs);
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("changeslot_confirm", this);
                this.getView().showConfirm(ResManager.loadKDString("切换时间段将删除当天及以后的所有计划信息，是否确认。", "DailyPlanEdit_57", "mmc-sfc-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBackListener);
            } else if (("prevDay".equals(eventName)
                    || "nextDay".equals(eventName)) && "0".equals(getPageCache().get("isSaved"))) {

                // 未保存时切换日期需先确认
                if ("prevDay".equals(eventName)) {

                    // Day moves ask first only while isSaved is "0", which addTaskData sets when
                    // it adds tasks to an empty slot; otherwise the move runs at once.
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("prevDay", this);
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
     * Actions for the history calendar are limited to the switch, slot change, paging and detail
     * view; task editing events are not routed here.
     */
    private void historyCalenderOp(String eventArgs, String eventName) {

        switch (eventName) {

            // 我的切换
            case "changemySwitch":

                JSONObject cacheData = getHisCalendarCacheData();
                getPageCache().put("switchStatus", eventArgs);
                bindHistoryCustomControl(cacheData);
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
     * The bill-creating menu actions share one pattern: a helper maps the event JSON to a task id
     * and builds PushArgs, and the matching push method runs the conversion. Events not listed
     * fall through to doTaskOperate, which edits the cached calendar.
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
                // A ParseException from appointPush is logged, and the event ends without a
                // message to the user.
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
                // The plan id is cached before openDpForm so the infotext_information callback can
                // find it.
                this.getView().getPageCache().put("dailyId", infoHelper.getTaskId(eventArgs).toString());
                infoHelper.openDpForm(this, JSON.parseObject(eventArgs).get("text").toString());
                break;
            // 发送消息
            case "sendmessage":
                // The person picker's callback id carries the task id and time, see showPersons.
                showPersons(eventArgs);
                break;
            // 重点
            case "important":
                // The two importance events differ only in the flag written, "1" or "0".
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







    /**
     * taskTime in the event is epoch milliseconds, and the same instant is written as both
     * needdate and needtime on each pushed appointment before it is shown. Cache page ids and
     * loaded objects are paired by index.
     */
    private void appointPush(PushArgs pushAppoint, String eventArgs) throws ParseException {
        JSONObject req = JSONObject.parseObject(eventArgs);
        Long time = req.getLong("taskTime");
        Date date = new Date(time);
        ConvertOperationResult appointResult = ConvertServiceHelper.push(pushAppoint);
        if (appointResult.isSuccess() && !appointResult.getCachePageIds().isEmpty()) {
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("pmtm_workappointment");
            List<DynamicObject> objs = appointResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                    targetMainType);
            // 若要设置日期传入
            List<String> strs = appointResult.getCachePageIds();
            for (int i = 0; i < objs.size(); i++) {
                objs.get(i).set("needdate", date);
                objs.get(i).set("needtime", date);
                objs.get(i).set("taskdetail", "aaa");
                appointResult.updateTargetDataObject(strs.get(i), objs.get(i));
            }
            // More than one target opens the multi-bill view and one target opens the bill itself.
            // A failed push or one with no cached pages shows the push report.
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
     * Same push-and-show pattern as appointPush without changing the target data; the loaded
     * objects only decide single or multi display.
     */
    private void otherPush(PushArgs pushOther) {
        ConvertOperationResult otherResult = ConvertServiceHelper.push(pushOther);
        if (otherResult.isSuccess() && !otherResult.getCachePageIds().isEmpty()) {
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("msplan_otherneedplan");
            List<DynamicObject> targetBillObjs = otherResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                    targetMainType);
            if (targetBillObjs.size() > 1) {
                Push.showMultiTargetBills(getView(), pushOther, otherResult, false);
            } else {
                Push.showTargetBill(getView(), pushOther, otherResult, false);
            }
        } else {
            Push.showReport(getView(), pushOther, otherResult);
        }
    }

    private void staffPush(PushArgs pushStaff) {
        // Staff needs push; the loaded targets decide between the single and multi views as in the
        // other push methods.
        ConvertOperationResult staffResult = ConvertServiceHelper.push(pushStaff);
        if (staffResult.isSuccess() && !staffResult.getCachePageIds().isEmpty()) {
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("sfc_staffneeds");
            List<DynamicObject> targetBillObjs = staffResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                    targetMainType);
            if (targetBillObjs.size() > 1) {
                Push.showMultiTargetBills(getView(), pushStaff, staffResult, false);
            } else {
                Push.showTargetBill(getView(), pushStaff, staffResult, false);
            }
        } else {
            Push.showReport(getView(), pushStaff, staffResult);
        }
    }

    private void coorPush(PushArgs pushCoor) {
        // Cooperation bill push, shown the same way.
        ConvertOperationResult coorResult = ConvertServiceHelper.push(pushCoor);
        if (coorResult.isSuccess() && !coorResult.getCachePageIds().isEmpty()) {
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("pom_coordination");
            List<DynamicObject> targetBillObjs = coorResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                    targetMainType);
            if (targetBillObjs.size() > 1) {
                Push.showMultiTargetBills(getView(), pushCoor, coorResult, false);
            } else {
                Push.showTargetBill(getView(), pushCoor, coorResult, false);
            }
        } else {
            Push.showReport(getView(), pushCoor, coorResult);
        }
    }

    private void nrcPush(PushArgs pushNrc) {
        // Non-routine card push, shown the same way.
        ConvertOperationResult nrcResult = ConvertServiceHelper.push(pushNrc);
        if (nrcResult.isSuccess() && !nrcResult.getCachePageIds().isEmpty()) {
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("pom_mronrc");
            List<DynamicObject> targetBillObjs = nrcResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                    targetMainType);
            if (targetBillObjs.size() > 1) {
                Push.showMultiTargetBills(getView(), pushNrc, nrcResult, false);
            } else {
                Push.showTargetBill(getView(), pushNrc, nrcResult, false);
            }
        } else {
            Push.showReport(getView(), pushNrc, nrcResult);
        }
    }

    private void swsPush(PushArgs pushSws) {
        // Push to pom_mrosws, shown the same way.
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
        // Material request push; reqBillApply received the view, unlike the other apply calls.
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
        // Moves the current calendar by diffDay days; without a cached slot nothing happens. The
        // top bar and columns are rebuilt first. Tasks are re-queried only when queryStatus is
        // true; otherwise the old tableData is redrawn under the new columns and the cached start
        // is not changed.
        JSONObject calendarCacheData = this.getCalendarCacheData();
        String slotId = this.getPageCache().get("slotId");
        if (StringUtils.isEmpty(slotId)) {
            return;
        }
        Date startDate = this.getStartDate();

        Calendar c = Calendar.getInstance();
        c.setTime(startDate); // 将开始日期赋给日历
        c.add(Calendar.DATE, diffDay); // 前后移动diffDay天

        DailyPlanCustomControlHelper cusHelper = new DailyPlanCustomControlHelper();
        cusHelper.setMaxDays(maxDays);
        Boolean isQuery = Boolean.parseBoolean(this.getPageCache().get("queryStatus"));
        JSONObject topJson = cusHelper.buildTop(c.getTime());
        calendarCacheData.put("top", topJson);
        JSONArray columnJson = cusHelper.buildColumn(c.getTime(), maxDays);
        calendarCacheData.put("columns", columnJson);

        Set<String> taskSlotIds = new HashSet<String>(16);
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
                        if (planStartTime.compareTo(c.getTime()) >= 0 && planStartTime.compareTo(startDate) < 0) {
                            String timeSlotId = String.valueOf(dailyPlanEntryOfPlanBean.getTimeSlotId());
                            taskSlotIds.add(timeSlotId);
                        }
                    }
                }
                if (taskSlotIds.size() > 0 && !taskSlotIds.contains(slotId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("任务的时间段方案不一致，不支持时间往前移动", "DailyPlanEdit_59", "mmc-sfc-formplugin", new Object[]{}));
                    return;
                }


            }
            //设置模型，判断是否时间段方案与计划匹配，再设置
            this.setStartDate(c.getTime());

            //return 新计划详情（平铺的格式）
            cusHelper.convertDailyPlanBeanToCustom(dailyPlanBeans, calendarCacheData, slotId);
            // setMilestone rebinds the calendar itself when the filter has projects and a
            // profession, and the bind below then sends the same data again.
            this.setMilestone(calendarCacheData);
        }
        this.bindCustomControl(calendarCacheData);
    }
    /**
     * 切换日期
     */
    private void changeHistoryStartDate(int diffDay) {
        JSONObject calendarCacheData = this.getHisCalendarCacheData();
        // The history slot falls back to the current calendar's slot when the history calendar has
        // not picked one.
        String slotId = this.getPageCache().get("hisSlotId");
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
        // proFlag from setTaskShowScheme chooses the column builder. "1" builds plain columns from
        // the new start, and "0" builds numbered columns whose counter moves by maxDays per page.
        // Without proFlag nothing is redrawn.
        String proFlag = this.getPageCache().get("proFlag");
        if(StringUtils.isEmpty(proFlag)){
            return;
        }
        if(Integer.parseInt(proFlag) == 1){
            columnJson = cusHelper.buildColumn(c.getTime(), maxDays);
        } else if(diffDay > 0){
            String autoIncreaseNum = this.getPageCache().get("autoIncreaseNum");
            // With autoIncreaseNum 1 and maxDays 5, next gives 6, and previous from 6 gives 1.
            // Previous from 1 would give -4 and is refused with no redraw.
            int num = Integer.parseInt(autoIncreaseNum);
            num = num + maxDays;
            columnJson = cusHelper.buildOtherHisColumn(c.getTime(), maxDays, num);
            this.getPageCache().put("autoIncreaseNum", String.valueOf(num));
        } else{
            String autoIncreaseNum = this.getPageCache().get("autoIncreaseNum");
            int num = Integer.parseInt(autoIncreaseNum);
            num = num - maxDays;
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
            // The profession, project and slot filters apply only when a history dialog result is
            // cached; otherwise the filter set stays empty for this query.
            if (this.getPageCache().get("newprofession") != null && this.getPageCache().get("newmulproject") != null) {
                String newProfession = this.getPageCache().get("newprofession");
                Long professionFilter = Long.valueOf(newProfession);
                String newMulProject = this.getPageCache().get("newmulproject");
                String newMulProjects = StringUtils.strip(newMulProject, "[]");
                // This turns the cached list text into ids, so "[1, 2]" gives 1 and 2. "[]" leaves
                // one empty element, which is skipped, so no project filter is added.
                List<Long> mulProjectFilter = Arrays.stream(newMulProjects.split(",")).filter(StringUtils::isNotBlank).map(id -> Long.parseLong(id.trim())).collect(Collectors.toList());
                filters.add(new QFilter("planentryentity.timeslotproid", "=", Long.valueOf(slotId)));
                historyDailyPlanFilter(professionFilter, filters, mulProjectFilter);
            }
            //加载数据
            DailyPlanBean[] queryData = helper.query(filters);
            // The history start moves only when data is re-queried, so paging without a query
            // leaves it unchanged.
            this.setHistoryStartDate(c.getTime());
            cusHelper.convertDailyPlanBeanToCustom(queryData, calendarCacheData, slotId);
        }
        this.bindHistoryCustomControl(calendarCacheData);
    }

    private void historyDailyPlanFilter(Long professionFilter, Set<QFilter> filters, List<Long> mulProjectFilter) {
        // A profession of null or 0 adds no profession filter, and a null or empty list adds no
        // project filter.
        if (professionFilter != null && !professionFilter.equals(0L)) {
            filters.add(new QFilter("oprentryentity.profession", "=", professionFilter));
        }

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
        // Ordered fields keep the key order of the cached JSON when it is parsed. Each call
        // returns a new object, so edits persist only when passed to a bind method.
        return JSONObject.parseObject(cache, Feature.OrderedField);
    }

    private JSONObject getHisCalendarCacheData() {
        // History counterpart of getCalendarCacheData, parsing calendarHistoryData.
        String cache = this.getPageCache().get("calendarHistoryData");
        return JSONObject.parseObject(cache, Feature.OrderedField);
    }

    /**
     * 任务操作
     */
    private void doTaskOperate(String eventArgs, String eventName) {
        // Applies the event to every day column of every row, handing each column's tasks array to
        // the handler, which matches on taskTime or rowTime itself. All edits land in the one
        // parsed cacheData.
        JSONObject cacheData = this.getCalendarCacheData();
        JSONArray tableData = cacheData.getJSONArray("tableData");
        for (int i = 0; i < tableData.size(); i++) {
            JSONObject row = tableData.getJSONObject(i);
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
                        // The drop event JSON carries the task id and the start and end slot times
                        // in milliseconds.
                        JSONObject jsonArg = JSONObject.parseObject(eventArgs);
                        Long endTimeSolt = jsonArg.getLong("endTimeSolt");
                        Long startTimeSolt = jsonArg.getLong("startTimeSolt");
                        // A drop missing either slot time ends the whole operation without writing
                        // back or rebinding.
                        if (startTimeSolt == null || endTimeSolt == null) {
                            return;
                        }
                        String taskId = jsonArg.getString("taskId");
                        //數據在哪天，刪除哪天的數據塞入另一天
                        if (rowTime.compareTo(startTimeSolt) == 0) {
                            // A drop onto a past slot is refused; this return also skips the
                            // write-back.
                            if (checkRowTime(endTimeSolt)) {
                                return;
                            }
                            projectDrop(taskId, startTimeSolt, endTimeSolt,tasks, tableData);
                        }
                        break;
                }
            }
        }
        // Written back before updateAllocationStatus, which reads the cache, so the grid statuses
        // match the edited calendar.
        this.getPageCache().put("calendarData", cacheData.toString());

        this.updateAllocationStatus();
        this.bindCustomControl(cacheData);
    }

    private void clickProjectBox(String eventArgs, Long rowTime, JSONArray tasks) {
        Tab tabap = this.getView().getControl("tabap");
        String currentTab = tabap.getCurrentTab();
        // The open tab decides which grid's selected rows fill the clicked slot; any other tab
        // adds nothing.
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
        // eventArgs is the clicked slot's time. Only the column whose rowTime equals it is filled,
        // and past slots are refused.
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
        // Cooperation tab counterpart, adding the selected cooperation rows.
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
        // Abnormal tab counterpart, adding the selected abnormal rows.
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
        // On the work-order tab the clicked slot is not filled directly. The daily plan dialog
        // opens instead, and the slot and its tasks are cached for the taskname callback. Nothing
        // happens unless work-order rows are selected.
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
            if (selectRows != null && selectRows.length > 0) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("sfc_dailypop");
                showParameter.setCaption(ResManager.loadKDString("日计划", "DailyPlanEdit_37", "mmc-sfc-formplugin", new Object[]{}));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);// 在对话框中打开
                CloseCallBack closeCallBack = new CloseCallBack(this, "taskname");
                showParameter.setCloseCallBack(closeCallBack);

                //打开表单时往里面传值
                showParameter.setCustomParam("workName", workName);
                showParameter.setCustomParam("workNumber", workNumber);
                String profession = this.getPageCache().get("profession") == null ? "0" : this.getPageCache().get("profession");
                showParameter.setCustomParam("profession", Long.parseLong(profession));
                // Formatting and parsing back yields a Date at whole-second precision, so a slot
                // time ending in 1500 ms is passed as the instant at 1000 ms.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String timeStr = sdf.format(rowTimeTmp);
                try {
                    Date startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timeStr);
                    showParameter.setCustomParam("planstarttime", startTime);
                } catch (ParseException e) {
                    throw new KDBizException(new ErrorCode("DailyPlanDataHelper", String.format("Date format conversion exception：%1$s", timeStr)), new Object[0]);
                }
                this.getView().showForm(showParameter);

                // These three keys are what the taskname branch of closedCallBack reads back.
                this.getPageCache().put("eventArgs", eventTmpArgs);
                this.getPageCache().put("rowTime", rowTmpTime.toString());
                this.getPageCache().put("tasks", tasksTmp.toString());
            }
        }

    }

    private boolean checkRowTime(Long rowTmpTime) {
        DailyPlanDataHelper helper = new DailyPlanDataHelper();
        //是否是过去时间
        Boolean flag = helper.isHistoryTime(rowTmpTime.toString());
        // Shows the tip itself, so callers only return when this gives true.
        if (flag) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许在过去时间段内进行该操作。", "DailyPlanEdit_60", "mmc-sfc-formplugin", new Object[]{}));
            return true;
        }
        return false;
    }




	/**
	 * 获取下推生成的生产任务数据，将数据丰富完整并添加进tasks中
	 * 
	 * @param tasks      已存在数据
	 * @param pushResult 下推结果
	 */
	private JSONArray addTaskToCalendar(Long dataIndex, JSONArray tasks, ConvertOperationResult pushResult) {

		// 获取子单据id集合
		Set<Object> targetBillIds = pushResult.getTargetBillIds();
		Set<QFilter> filters = new HashSet<>(8);
		// Loads the pushed bills and adds one task per bill, named from the taskName field set by
		// the dialog callback. The array passed in is modified and also returned.
		QFilter filter = new QFilter("id", "in", targetBillIds);
		filters.add(filter);
		// 查询生产任务
		DailyPlanBeanConvertHelper fieldHelper = new DailyPlanBeanConvertHelper();
		DynamicObject[] sfcDailyPlan = fieldHelper.getDataFromDB(filters);

		for (int i = 0; i < sfcDailyPlan.length; i++) {
			String taskId = String.valueOf(sfcDailyPlan[i].get("id"));
			JSONObject taskJSON = buildMROTaskJSONObject(dataIndex, taskId, taskName);
			tasks.add(taskJSON);
		}

		return tasks;
	}

	/**
	 * Adds the selected task rows to a slot, skipping ids already there; a row with no plan id
	 * gets the id "0".
	 */
	private void addTaskData(Long dataIndex, JSONArray tasks) {
		Map<String, JSONArray> mapTask = new HashMap<>(8);
		EntryGrid taskEntry = this.getView().getControl("taskentryentity");
		int[] selectRows = taskEntry.getSelectRows();
		if (tasks == null) {
			tasks = new JSONArray(10);
		}
		if (tasks.isEmpty()) {
			// Adding to an empty slot marks isSaved "0", so the next day move asks to save; adding
			// to a slot that already has tasks leaves the flag as it was.
			if (selectRows.length > 0) {
				getPageCache().put("isSaved", "0");
			}
			for (int i = 0; i < selectRows.length; i++) {
				int rowIndex = selectRows[i];
				String taskid = this.getModel().getValue("dailyplanid", rowIndex) == null ? "0"
						: this.getModel().getValue("dailyplanid", rowIndex).toString();
				String taskName = (String) this.getModel().getValue("taskname", rowIndex);
				JSONObject taskJSON = this.buildTaskJSONObject(dataIndex, taskid, taskName);
				// Duplicate ids within the selection collapse, and the first row's name is kept.
				if (!mapTask.containsKey(taskid)) {
					mapTask.put(taskid, taskJSON.getJSONArray("persons"));
					tasks.add(taskJSON);
				}
			}
		} else {
			// The ids already in the slot are collected first, so only new ids are appended and
			// existing tasks keep their persons.
			for (int i = 0; i < tasks.size(); i++) {
				JSONObject taskI = tasks.getJSONObject(i);
				String taskID = taskI.getString("taskId");
				JSONArray persons = taskI.getJSONArray("persons");
				mapTask.put(taskID, persons);
			}
			for (int i = 0; i < selectRows.length; i++) {
				int rowIndex = selectRows[i];
				// 从生产任务表单获取任务的taskid,用于标识资源就绪状态
				String taskid = this.getModel().getValue("dailyplanid", rowIndex) == null ? "0"
						: this.getModel().getValue("dailyplanid", rowIndex).toString();
				if (!mapTask.containsKey(taskid)) {
					String taskName = (String) this.getModel().getValue("taskname", rowIndex);
					JSONObject taskJSON = this.buildTaskJSONObject(dataIndex, taskid, taskName);
					mapTask.put(taskid, taskJSON.getJSONArray("persons"));
					tasks.add(taskJSON);
				}
			}
		}
	}

	/**
	 * Cooperation counterpart keyed by cordailyplanid and description; unlike addTaskData it never
	 * changes isSaved.
	 */
	private void addCorTaskData(Long dataIndex, JSONArray tasks) {
		Map<String, JSONArray> mapTask = new HashMap<>(8);
		EntryGrid taskEntry = this.getView().getControl("coorentryentity");
		if (tasks == null) {
			tasks = new JSONArray(10);
		}
		int[] selectRows = taskEntry.getSelectRows();
		if (tasks.isEmpty()) {
			for (int i = 0; i < selectRows.length; i++) {
				int rowIndex = selectRows[i];
				String taskid = this.getModel().getValue("cordailyplanid", rowIndex) == null ? "0"
						: this.getModel().getValue("cordailyplanid", rowIndex).toString();
				String taskName = (String) this.getModel().getValue("description", rowIndex);
				JSONObject taskJSON = this.buildTaskJSONObject(dataIndex, taskid, taskName);
				if (!mapTask.containsKey(taskid)) {
					mapTask.put(taskid, taskJSON.getJSONArray("persons"));
					tasks.add(taskJSON);
				}
			}
		} else {
			for (int i = 0; i < tasks.size(); i++) {
				JSONObject taskI = tasks.getJSONObject(i);
				String taskID = taskI.getString("taskId");
				JSONArray persons = taskI.getJSONArray("persons");
				mapTask.put(taskID, persons);
			}
			for (int i = 0; i < selectRows.length; i++) {
				int rowIndex = selectRows[i];
				String taskid = this.getModel().getValue("cordailyplanid", rowIndex) == null ? "0"
						: this.getModel().getValue("cordailyplanid", rowIndex).toString();
				if (!mapTask.containsKey(taskid)) {
					String taskName = (String) this.getModel().getValue("description", rowIndex);
					JSONObject taskJSON = this.buildTaskJSONObject(dataIndex, taskid, taskName);
					mapTask.put(taskid, taskJSON.getJSONArray("persons"));
					tasks.add(taskJSON);
				}
			}
		}
	}

	/**
	 * Abnormal grid counterpart keyed by dailyplanidab and tasknameab.
	 */
	private void addAbTaskData(Long dataIndex, JSONArray tasks) {
		Map<String, JSONArray> mapTask = new HashMap<>(8);
		if (tasks == null) {
			tasks = new JSONArray(10);
		}
		EntryGrid taskEntry = this.getView().getControl("abentryentity");
		int[] selectRows = taskEntry.getSelectRows();
		if (tasks.isEmpty()) {
			for (int i = 0; i < selectRows.length; i++) {
				int rowIndex = selectRows[i];
				String taskid = this.getModel().getValue("dailyplanidab", rowIndex) == null ? "0"
						: this.getModel().getValue("dailyplanidab", rowIndex).toString();
				String taskName = (String) this.getModel().getValue("tasknameab", rowIndex);
				JSONObject taskJSON = this.buildTaskJSONObject(dataIndex, taskid, taskName);
				if (!mapTask.containsKey(taskid)) {
					mapTask.put(taskid, taskJSON.getJSONArray("persons"));
					tasks.add(taskJSON);
				}
			}
		} else {
			for (int i = 0; i < tasks.size(); i++) {
				JSONObject taskI = tasks.getJSONObject(i);
				String taskID = taskI.getString("taskId");
				JSONArray persons = taskI.getJSONArray("persons");
				mapTask.put(taskID, persons);
			}
			for (int i = 0; i < selectRows.length; i++) {
				int rowIndex = selectRows[i];
				String taskid = this.getModel().getValue("dailyplanidab", rowIndex) == null ? "0"
						: this.getModel().getValue("dailyplanidab", rowIndex).toString();
				if (!mapTask.containsKey(taskid)) {
					String taskName = (String) this.getModel().getValue("tasknameab", rowIndex);
					JSONObject taskJSON = this.buildTaskJSONObject(dataIndex, taskid, taskName);
					mapTask.put(taskid, taskJSON.getJSONArray("persons"));
					tasks.add(taskJSON);
				}
			}
		}
	}

	private JSONObject buildTaskJSONObject(Long dataIndex, String taskid, String taskName) {
		// Builds ordered JSON with text, taskId, an optional type, a background colour from the
		// plan's show status, taskTime and persons. taskid must parse as a long. persons is the
		// current selection of the engineer and team grids.
		JSONObject taskJson = new JSONObject(true);
		taskJson.put("text", taskName);
		taskJson.put("taskId", taskid);
		String taskType = DailyPlanHelper.getTaskType(taskid, dataIndex);
		if (taskType != null) {
			taskJson.put("type", taskType);
		}
		// 获取生产任务的就绪状态
		Object id = Long.valueOf(taskid);
		// A plan with no status entry gets no backgroundColor member.
		Map<Object, DailyPlanStatusEntity> dailyPlanStatus = DailyPlanStatusUtils
				.getDailyPlanStatus(Sets.newHashSet(new Object[] { id }));
		if (dailyPlanStatus != null && !dailyPlanStatus.isEmpty()) {
			DailyPlanStatusEntity dailyPlanStatusEntity = dailyPlanStatus.get(id);
			String showStatus = dailyPlanStatusEntity.getShowstatus();
			DailyPlanCustomControlHelper controlHelper = new DailyPlanCustomControlHelper();
			String color = controlHelper.getColorByShowStatus(showStatus);
			taskJson.put("backgroundColor", color);
		}
		taskJson.put("taskTime", dataIndex);
		JSONArray persons = new JSONArray();
		this.buildUserData(persons);
		taskJson.put("persons", persons);
		return taskJson;
	}

	private JSONObject buildMROTaskJSONObject(Long dataIndex, String taskid, String taskName) {
		// Same as buildTaskJSONObject but without the task type lookup.
		JSONObject taskJson = new JSONObject(true);
		taskJson.put("text", taskName);
		taskJson.put("taskId", taskid);
		// 获取生产任务的就绪状态
		Object id = Long.valueOf(taskid);
		Map<Object, DailyPlanStatusEntity> dailyPlanStatus = DailyPlanStatusUtils
				.getDailyPlanStatus(Sets.newHashSet(new Object[] { id }));
		if (dailyPlanStatus != null && !dailyPlanStatus.isEmpty()) {
			DailyPlanStatusEntity dailyPlanStatusEntity = dailyPlanStatus.get(id);
			String showStatus = dailyPlanStatusEntity.getShowstatus();
			DailyPlanCustomControlHelper controlHelper = new DailyPlanCustomControlHelper();
			String color = controlHelper.getColorByShowStatus(showStatus);
			taskJson.put("backgroundColor", color);
		}
		taskJson.put("taskTime", dataIndex);
		JSONArray persons = new JSONArray();
		this.buildUserData(persons);
		taskJson.put("persons", persons);
		return taskJson;
	}

	private void buildUserData(JSONArray persons) {
		EntryGrid engrGrid = this.getView().getControl("engineersentity");
		DynamicObjectCollection engrEntity = this.getModel().getEntryEntity("engineersentity");
		// People are deduplicated by their whole JSON text, so one id with two different names
		// counts twice. The HashSet gives no fixed order for the resulting array.
		Set<String> personSet = new HashSet<>(8);
		for (int i : engrGrid.getSelectRows()) {
			DynamicObject engrRow = engrEntity.get(i);
			JSONObject person = new JSONObject();
			person.put("personId", engrRow.get("engrid").toString());
			person.put("name", engrRow.get("engrname"));
			person.put("personType", "AAA");
			personSet.add(person.toJSONString());
		}
		EntryGrid teamGrid = this.getView().getControl("teamsentity");
		DynamicObjectCollection teamEntity = this.getModel().getEntryEntity("teamsentity");
		for (int i : teamGrid.getSelectRows()) {
			DynamicObject teamRow = teamEntity.get(i);
			JSONObject person = new JSONObject();
			person.put("personId", teamRow.get("memberid").toString());
			person.put("name", teamRow.get("membername"));
			person.put("personType", "AAA");
			personSet.add(person.toJSONString());
		}
		for (String person : personSet) {
			persons.add(JSONObject.parseObject(person));
		}
	}

	private void addUserData(JSONArray persons) {
		// Adds the selected people whose personId is not yet on the task. Existing entries are
		// left untouched, so clicking a task only grows its list.
		Set<String> personIDs = new HashSet<>(8);
		for (int i = 0; i < persons.size(); i++) {
			JSONObject personData = persons.getJSONObject(i);
			String personid = personData.getString("personId");
			personIDs.add(personid);
		}
		EntryGrid engrGrid = this.getView().getControl("engineersentity");
		DynamicObjectCollection engrEntity = this.getModel().getEntryEntity("engineersentity");
		Set<String> personSet = new HashSet<>(8);
		for (int i : engrGrid.getSelectRows()) {
			DynamicObject engrRow = engrEntity.get(i);
			JSONObject person = new JSONObject();
			person.put("personId", engrRow.get("engrid").toString());
			person.put("name", engrRow.get("engrname"));
			person.put("personType", "AAA");
			personSet.add(person.toJSONString());
		}
		EntryGrid teamGrid = this.getView().getControl("teamsentity");
		DynamicObjectCollection teamEntity = this.getModel().getEntryEntity("teamsentity");
		for (int i : teamGrid.getSelectRows()) {
			DynamicObject teamRow = teamEntity.get(i);
			JSONObject person = new JSONObject();
			person.put("personId", teamRow.get("memberid").toString());
			person.put("name", teamRow.get("membername"));
			person.put("personType", "AAA");
			personSet.add(person.toJSONString());
		}
		for (String person : personSet) {
			JSONObject personJson = JSONObject.parseObject(person);
			String userPK = personJson.getString("personId");
			if (!personIDs.contains(userPK)) {
				persons.add(JSONObject.parseObject(person));
			}
		}
	}

	private void clickProject(String eventArgs, JSONArray tasks) {
		// eventArgs carries taskId and taskTime. The matching task in this column gets the
		// selected people added, unless its slot lies in the past.
		JSONObject param = JSONObject.parseObject(eventArgs);
		String taskid = param.getString("taskId");
		Long taskTime = param.getLong("taskTime");
		// 遍历已添加的任务,与所点击的任务进行比较判断,相同则添加人员
		for (int k = 0; k < tasks.size(); k++) {
			JSONObject taskJSON = tasks.getJSONObject(k);
			Long dataTaskTime = taskJSON.getLong("taskTime");
			String dataTaskID = taskJSON.getString("taskId");
			if (taskTime.compareTo(dataTaskTime) == 0 && taskid.equals(dataTaskID)) {
				// 判断能否操作当前行
				if (this.checkRowTime(dataTaskTime)) {
					return;
				}
				JSONArray personArray = taskJSON.getJSONArray("persons");
				this.addUserData(personArray);
			}
		}
	}

	// 底表删除计划信息
	private void deleteTask(String eventArgs, JSONArray tasks) {
		JSONObject param = JSONObject.parseObject(eventArgs);
		// 从事件数据中获取到被点击的数据
		String taskid = param.getString("taskId");
		// taskTime is passed as millisecond text, and the true flag here differs from the false
		// that projectDrop passes for the same helper.
		Long taskTime = param.getLong("taskTime");
		DailyPlanDataHelper saveHelper = new DailyPlanDataHelper();
		DailyPlanHelper helper = new DailyPlanHelper();
		for (int i = 0; i < tasks.size(); i++) {
			JSONObject taskData = tasks.getJSONObject(i);
			// 遍历现已添加的任务数据
			String dataTaskID = taskData.getString("taskId");
			Long dataTaskTime = taskData.getLong("taskTime");
			if (taskid.equals(dataTaskID) && taskTime.compareTo(dataTaskTime) == 0) {
				// 判断能否操作当前行
				if (this.checkRowTime(dataTaskTime)) {
					return;
				}
				// Tasks already started or released are refused before anything is deleted.
				boolean validateTransmitStatus = helper.validateTransmitStatus(Long.parseLong(dataTaskID));
				if (validateTransmitStatus) {
					this.getView().showTipNotification(
							ResManager.loadKDString("当前任务已开工、已下达，不允许删除。", "DailyPlanEdit_10", "mmc-sfc-formplugin"));
					return;
				}
				// 删除并返回后台删除结果
				boolean refleshFlag = saveHelper.deleteDailyPlanData(taskid, taskTime.toString(), true);
				// 删除成功时同步删除表格行，任务数据始终移除
				if (refleshFlag) {
					this.removeTaskBillRow(dataTaskID);
				}
				tasks.remove(taskData);
			}
		}
	}

	// 同步删除表格中该任务对应的行
	private void removeTaskBillRow(String dataTaskID) {

		// 删除主计划表对应行
		DynamicObjectCollection taskEntryEntity = this.getModel().getEntryEntity("taskentryentity");
		// Keeps the last row whose plan id matches and deletes it by seq - 1, treating seq as
		// 1-based. Only one row per grid is removed even when several rows share the plan.
		int seq = -1;
		for (DynamicObject taskEntry : taskEntryEntity) {
			String id = String.valueOf(taskEntry.getLong("dailyplanid"));
			if (StringUtils.equals(dataTaskID, id)) {
				seq = taskEntry.getInt("seq");
			}
		}
		if (seq >= 1) {
			this.getModel().deleteEntryRow("taskentryentity", seq - 1);
			this.getView().updateView("taskentryentity");
		}

		// 删除辅助计划表对应行
		DynamicObjectCollection abenEntryEntity = this.getModel().getEntryEntity("abentryentity");
		int seqAb = -1;
		for (DynamicObject abenEntry : abenEntryEntity) {
			String id = String.valueOf(abenEntry.getLong("dailyplanidab"));
			if (StringUtils.equals(dataTaskID, id)) {
				seqAb = abenEntry.getInt("seq");
			}
		}
		if (seqAb >= 1) {
			this.getModel().deleteEntryRow("abentryentity", seqAb - 1);
			this.getView().updateView("abentryentity");
		}
	}

	// 同步资源就绪状态图标
	private void changeResImg(long org, List<Long> projectIds, List<String> billNos) {
		// Calls the resource service twice: with the bill numbers for per-bill status, and with an
		// empty bill list for the equipment summary. A KDBizException from either call is shown as
		// a tip and ends the method.
		logger.info(String.format("projectIds:\n%1$s\nbillNos:\n%2$s\n",
				projectIds.toString(),
				billNos.toString()));
		Map<String, List<Map<String, Object>>> resDetailSum;
		try {
			resDetailSum = (Map<String, List<Map<String, Object>>>) DispatchServiceHelper.invokeBizService("mmc", "pom",
					"ResReadyDetaiService",
					"queryResReadyDetailMroOrderNum",
					new Object[] { org, projectIds, billNos, "0" });
		} catch (KDBizException e) {
			this.getView().showTipNotification(e.getMessage());
			return;
		}
		List<Map<String, Object>> resDetailResult = resDetailSum.get("suminfo");
		logger.info(String.format("resDetailResult:\n%s\n", resDetailResult.toString()));
		try {
			resDetailSum = (Map<String, List<Map<String, Object>>>) DispatchServiceHelper.invokeBizService("mmc", "pom",
					"ResReadyDetaiService",
					"queryResReadyDetailMroOrderNum",
					new Object[] { org, projectIds, new ArrayList<Long>(), "0" });
		} catch (KDBizException e) {
			this.getView().showTipNotification(e.getMessage());
			return;
		}
		List<Map<String, Object>> equipments = resDetailSum.get("equipmentsum");
		logger.info(String.format("equipments:\n%s\n", equipments.toString()));
		// Equipment status is taken per project list: the first summary row whose project is in
		// the list supplies it for every bill, and D is used when none matches.
		String equipment = "D";
		for (Map<String, Object> equipmentInfo : equipments) {
			if (projectIds.contains((Long) equipmentInfo.get("projectnumber"))) {
				equipment = (String) equipmentInfo.get("equipmentstatussum");
				break;
			}
		}
		// An empty per-bill result is reported as a failed service call, even when the equipment
		// summary had rows.
		if (resDetailResult.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("资源就绪服务调用失败", "DailyPlanEdit_61", "mmc-sfc-formplugin"));
			return;
		}
		Map<String, Map<String, String>> resource = new HashMap<>(6);
		for (Map<String, Object> result : resDetailResult) {
			// The key is the bill number followed by the project id, and rows are matched with the
			// same concatenation. Order "WO1" with project 88 gives "WO188".
			String key = (String) result.get("checkebill") + result.get("projectnumber");
			Map<String, String> value = new HashMap<String, String>();
			value.put("material", (String) result.get("materialstatussum"));
			value.put("equipment", equipment);
			value.put("tool", (String) result.get("toolstatussum"));
			value.put("file", (String) result.get("filestatussum"));
			value.put("techsupport", (String) result.get("technicalstatussum"));
			value.put("workcard", (String) result.get("workcardstatussum"));
			resource.put(key, value);
		}
		EntryGrid taskEntry = this.getView().getControl("taskentryentity");
		DynamicObjectCollection entity = this.getModel().getEntryEntity("taskentryentity");
		for (int selectRow : taskEntry.getSelectRows()) {
			DynamicObject row = entity.get(selectRow);
			String order = row.getString("orderno");
			DynamicObject project = row.getDynamicObject("project");
			if (Objects.isNull(order) || Objects.isNull(project)) {
				continue;
			}
			String key = order + project.getPkValue();
			Map<String, String> status = resource.get(key);
			// 前台处理
			if (status != null) {
				for (Map.Entry<String, String> detail : status.entrySet()) {
					if (Objects.isNull(detail.getValue())) {
						continue;
					}
					// Each non-null status becomes an icon URL under domain.contextUrl, with
					// exactly one slash added when it is missing. An unknown letter leaves only
					// the base URL. The map keys match the task grid fields that hyperLinkClick
					// also handles.
					String baseUrl = System.getProperty("domain.contextUrl");
					StringBuilder imgUrl = new StringBuilder(baseUrl);
					if (baseUrl.charAt(baseUrl.length() - 1) != '/') {
						imgUrl.append("/");
					}
					switch (detail.getValue()) {
						case "A":
							imgUrl.append("icons/pc/state/hr_mistake_22_22.png");
							break;
						case "B":
							imgUrl.append("icons/pc/state/hr_tip_22_22.png");
							break;
						case "C":
							imgUrl.append("icons/pc/state/success_20_20.png");
							break;
						case "D":
							imgUrl.append("icons/pc/state/hr_refresh_22_22.png");
							break;
						default:
							break;
					}
					row.set(detail.getKey(), imgUrl.toString());
				}
			}
		}
		this.getView().updateView("taskentryentity");
	}


	/**
	 * 任务移动
	 * 
	 * @param startTaskId
	 * @param startTimeSolt
	 * @param endTimeSolt
	 * @param startTasks    开始时间槽中的所有任务
	 * @param tableData     日历表格数据
	 */
	private void projectDrop(String startTaskId, Long startTimeSolt, Long endTimeSolt, JSONArray startTasks,
			JSONArray tableData) {
		// 获取拖拽开关状态
		String strSwitchStatus = getPageCache().get("switchStatus");
		// switchStatus true copies the task to the target slot and keeps it in the source. false
		// first checks that the task is not started or released, then deletes the stored source
		// entry and removes it from the source array. The clone carries persons and the other
		// fields across.
		DailyPlanDataHelper saveHelper = new DailyPlanDataHelper();
		DailyPlanHelper helper = new DailyPlanHelper();
		boolean isCopy = Boolean.parseBoolean(strSwitchStatus);
		/** 要移动的任务JSONObject */
		JSONObject needMoveData = new JSONObject();
		// 更新开始时间槽中的任务
		for (int i = 0; i < startTasks.size(); i++) {
			JSONObject task = startTasks.getJSONObject(i);
			String taskID = task.getString("taskId");
			// 找到即将要被移动的任务
			if (startTaskId.equals(taskID)) {
				// 复制开始时间槽的任务数据
				needMoveData = task.clone();
				// 如果不是拷贝
				if (!isCopy) {
					boolean validateTransmitStatus = helper.validateTransmitStatus(Long.parseLong(taskID));
					if (validateTransmitStatus) {
						getView().showTipNotification(ResManager.loadKDString("当前任务已开工、已下达，不允许移动。",
								"DailyPlanEdit_11", "mmc-sfc-formplugin", new Object[0]));
						return;
					}
					String taskId = task.getString("taskId");
					String taskTime = task.getString("taskTime");
					saveHelper.deleteDailyPlanData(taskId, taskTime, false);
					startTasks.remove(i);
				}
			}
		}
		// 判断移动的任务数据是否存在
		String moveTaskID = needMoveData.getString("taskId");
		// No matching task in the source slot means there is nothing to place.
		if (moveTaskID == null) {
			return;
		}
		// The type is recomputed for the target time before the task is placed.
		String taskType = DailyPlanHelper.getTaskType(moveTaskID, endTimeSolt);
		needMoveData.put("type", taskType);
		// 更新目标时间槽中的任务
		for (int i = 0; i < tableData.size(); i++) {
			JSONObject row = tableData.getJSONObject(i);
			for (int j = 1; j <= maxDays; j++) {
				String col = String.format("row_%1$s", j);
				JSONObject colData = row.getJSONObject(col);
				// 行时间
				Long rowTime = colData.getLong("rowTime");
				// 返回指定时间槽中的任务
				JSONArray endTasks = colData.getJSONArray("tasks");
				// 如果行时间在目标时间槽中
				if (rowTime.compareTo(endTimeSolt) == 0) {
					// A target slot that already holds the same task id is left as it is.
					boolean isExists = false;
					for (int index = 0; index < endTasks.size(); index++) {
						JSONObject endTask = endTasks.getJSONObject(index);
						String endTaskID = endTask.getString("taskId");
						// 目标时间槽中已存在该任务
						if (startTaskId.equals(endTaskID)) {
							isExists = true;
							break;
						}
					}
					// 目标时间槽不存在该任务
					if (!isExists) {
						// The moved copy takes the target slot time so later clicks and deletes
						// match it there.
						needMoveData.put("taskTime", endTimeSolt);
						endTasks.add(needMoveData);
					}
				}
			}
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		// Resource status links open the resready report filtered by the row's project and a
		// resource type code from 0 to 5. Equipment, code 1, is filtered by project only and uses
		// dimension 1; the others also filter by order number and use dimension 0.
		String fieldKey = hyperLinkClickEvent.getFieldName();
		List<String> keys = Arrays.asList("material", "equipment", "tool", "file", "techsupport", "workcard");
		if (keys.contains(fieldKey)) {
			// A row without a project passes 0 as the project filter.
			long projectId = getModel().getValue("project", hyperLinkClickEvent.getRowIndex()) == null ? 0
					: ((DynamicObject) getModel().getValue("project", hyperLinkClickEvent.getRowIndex())).getLong("id");
			String billNo = (String) getModel().getValue("orderno", hyperLinkClickEvent.getRowIndex());
			String type = "";
			switch (fieldKey) {
			case "material": // 材料
				type = "0";
				break;
			case "equipment": // 设备
				type = "1";
				break;
			case "tool": // 工装
				type = "2";
				break;
			case "file": // 技术资料
				type = "3";
				break;
			case "techsupport": // 技术人员
				type = "4";
				break;
			case "workcard": // 作业卡
				type = "5";
				break;
			}
			ReportShowParameter report = new ReportShowParameter();
			report.setFormId("pom_resready");
			report.getOpenStyle().setShowType(ShowType.Modal);
			ReportQueryParam queryParam = new ReportQueryParam();
			FilterInfo filter = queryParam.getFilter();
			filter.addFilterItem("projectfilter", projectId);
			if (!type.equals("1")) {
				filter.addFilterItem("mroorderfilters", billNo);
			}
			filter.addFilterItem("restypefilter", type);
			if (!type.equals("1")) {
				filter.addFilterItem("dimenradiogroup", "0");
			} else {
				filter.addFilterItem("dimenradiogroup", "1");
			}
			report.setQueryParam(queryParam);

			this.getView().showForm(report);
		}

	}

	/**
	 * 显示计划详情
	 * 
	 * @param eventArgs 事件参数
	 */
	private void showTaskDetail(String eventArgs) {
		// Passes the raw event JSON, and the dialog's return updates persons through
		// updateTaskDetail.
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("sfc_dailyplandetail");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("param", eventArgs);
		fsp.setCloseCallBack(new CloseCallBack(this, "showDetail"));
		getView().showForm(fsp);
	}

	/**
	 * 显示日程任务详情
	 * 
	 * @param eventArgs 事件参数
	 */
	private void showHistoryTaskDetail(String eventArgs) {
		// Adds history true to the event and opens the same detail form; it returns through the
		// same showDetail callback, which edits the current calendar's cache.
		JSONObject jsonObject = JSONObject.parseObject(eventArgs);
		jsonObject.put("history", true);
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("sfc_dailyplandetail");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("param", jsonObject.toJSONString());
		fsp.setCloseCallBack(new CloseCallBack(this, "showDetail"));
		getView().showForm(fsp);
	}

	/**
	 * 更新任务信息
	 * 
	 * @param detailData
	 */
	private void updateTaskDetail(JSONObject detailData) {
		// Replaces persons on each task with the returned id in the slot whose rowTime equals the
		// returned taskTime, then rebinds, which also stores the cache again.
		Long detailTaskTime = detailData.getLong("taskTime");
		String detailTaskID = detailData.getString("taskId");
		// 获取日历缓存中的数据
		JSONObject cacheData = getCalendarCacheData();
		JSONArray tableData = cacheData.getJSONArray("tableData");
		for (int i = 0; i < tableData.size(); i++) {
			JSONObject row = tableData.getJSONObject(i);
			for (int j = 1; j <= maxDays; j++) {
				String col = String.format("row_%1$s", j);
				JSONObject colData = row.getJSONObject(col);
				// 行时间
				Long rowTime = colData.getLong(DailyPlanEdit.rowTime);
				if (rowTime.compareTo(detailTaskTime) == 0) {
					// 找到该时间槽中的Task
					JSONArray tasks = colData.getJSONArray(DailyPlanEdit.tasks);
					// 遍历该时间槽所有的任务，找到被更新的任务
					for (int k = 0; k < tasks.size(); k++) {
						JSONObject task = (JSONObject) tasks.get(k);
						String taskID = task.getString("taskId");
						if (taskID.equals(detailTaskID)) {
							task.put("persons", detailData.getJSONArray("persons"));
						}
					}
				}
			}
		}
		// 重新绘制日历
		bindCustomControl(cacheData);
	}
	
	/**
	 * 更新任务数据
	 * 
	 * @param task 任务数据
	 */
	private void updateTaskFromMRO(JSONObject task) {
		// Appends the task to its slot unless an equal JSON object is already there, then rebinds
		// the whole calendar.
		Long detailTaskTime = task.getLong("taskTime");
		// 获取日历缓存中的数据
		JSONObject cacheData = getCalendarCacheData();
		JSONArray tableData = cacheData.getJSONArray("tableData");
		for (int i = 0; i < tableData.size(); i++) {
			JSONObject row = tableData.getJSONObject(i);
			for (int j = 1; j <= maxDays; j++) {
				String col = String.format("row_%1$s", j);
				JSONObject colData = row.getJSONObject(col);
				// 行时间
				Long rowTime = colData.getLong(DailyPlanEdit.rowTime);
				if (rowTime.compareTo(detailTaskTime) == 0) {
					// 找到该时间槽中的Task
					JSONArray tasks = colData.getJSONArray(DailyPlanEdit.tasks);
					if (tasks.isEmpty()) {
						tasks.add(task);
					} else if (!tasks.contains(task)) {
						tasks.add(task);
					}
				}
			}
		}
		// 重新绘制日历
		bindCustomControl(cacheData);
	}
	
	/**
	 * 初始化人员数据
	 */
	private void initPersons() {
		// Rebuilds the people data. It clears both grids, gathers presort rows for each filtered
		// project, and splits them into engineers and team members keyed by class group. It then
		// deletes every stored person and every group except the two parents found by name, saves
		// new groups and people, and lets getPresorted fill the grids.
		AbstractFormDataModel dataModel = (AbstractFormDataModel)this.getModel();
		if (dataModel.getEntryRowCount("engineersentity")!=0) {
			dataModel.deleteEntryData("engineersentity");
		}
		if (dataModel.getEntryRowCount("teamsentity")!=0) {
			dataModel.deleteEntryData("teamsentity");
		}
		DailyPlanHelper dHelper = new DailyPlanHelper();
		DailyPlanFilterBean dBean = dHelper.buildFilterBean();
		// Without projects or a profession in the saved filter the grids stay empty and no stored
		// data is touched.
		if (Objects.isNull(dBean.getMulProjects()) || dBean.getMulProjects().isEmpty() || Objects.isNull(dBean.getProfession())) {
            return;
        }

		List<JSONObject> persons = new ArrayList<>(10);
		long professId = dBean.getProfession().getLong("id");
        List<Long> projectIds = MulBaseDataUtils.getPkValuesByMulData(dBean.getMulProjects());
        for (Long projectId : projectIds) {
            Map<String, Object> result = this.getPresortData(projectId, professId);
            if (result != null && !Objects.isNull(result.get("data"))) {
				persons.addAll(JSON.parseArray(JSON.toJSONString(result.get("data")), JSONObject.class));
			}
        }

		if (persons.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("未获取到人员预排数据", "DailyPlanEdit_35", "mmc-sfc-formplugin", new Object[0]));
            return;
		}
		Set<Long> engineers = new HashSet<>(16);
		Map<Long, Map<Long, Boolean>> teamGroups = new HashMap<>(16);
		for (JSONObject person : persons) {
			// A row with classGroup is a team member with a leader flag. Merging keeps one map per
			// group, so two rows for group 5 give {5: {u1: true, u2: false}}.
			if (person.containsKey("classGroup")){
                Long classGroup = person.getLong("classGroup");
                // key为user，value为isLeader
                Map<Long, Boolean> members = new HashMap<>(16);
                members.put(person.getLong("user"), person.getBoolean("isLeader"));
                teamGroups.merge(classGroup, members, (oldMap, newMap) -> {oldMap.putAll(newMap); return oldMap;});
            }else {
                engineers.add(person.getLong("user"));
            }
		}
		//删除旧数据
		QFilter qFilter = new QFilter("name", "!=", ResManager.loadKDString("工程师", "DailyPlanEdit_24", "mmc-sfc-formplugin", new Object[0]))
				.and(new QFilter("name", "!=", ResManager.loadKDString("班组", "DailyPlanEdit_25", "mmc-sfc-formplugin", new Object[0])));
		// Deletion runs before the new groups are saved, so each run starts from only the two
		// parent groups.
		DeleteServiceHelper.delete("sfc_dailypersongroup", new QFilter[]{qFilter});
		DeleteServiceHelper.delete("sfc_dailyplanpersons", new QFilter[0]);

		DynamicObject classGroup = BusinessDataServiceHelper.loadSingleFromCache(
				"sfc_dailypersongroup", "id", new QFilter[]{new QFilter("name",  "=", ResManager.loadKDString("班组", "DailyPlanEdit_25", "mmc-sfc-formplugin", new Object[0]))});
		// 新建班组
		Map<Object, DynamicObject> teams = BusinessDataServiceHelper.loadFromCache("mpdm_classgroup", "id, number, name", new QFilter[]{new QFilter("id", "in", teamGroups.keySet())});
		List<DynamicObject> addTeams = new ArrayList<>(10);
		// One group is created per class group found, under the parent group loaded by name, and
		// is linked to its class group through team.
		for (Map.Entry<Object, DynamicObject> team : teams.entrySet()){
			DynamicObject group =  BusinessDataServiceHelper.newDynamicObject("sfc_dailypersongroup");
			group.set("number", team.getValue().get("number"));
			group.set("name", team.getValue().get("name"));
			group.set("status", "C");
			group.set("enable", "1");
			group.set("parent", classGroup);
			group.set("team", team.getValue());
			addTeams.add(group);
		}
		SaveServiceHelper.save(addTeams.toArray(new DynamicObject[0]));
		
		// 保存人员
		List<Long> users = new ArrayList<>(10);
		users.addAll(engineers);
		for (Map.Entry<Long, Map<Long, Boolean>> teamGroup : teamGroups.entrySet()) {
			users.addAll(teamGroup.getValue().keySet());
		}
		// Users missing from mpdm_manuperson are skipped when people are built below.
		Map<Object, DynamicObject> loadUsers = BusinessDataServiceHelper.loadFromCache("mpdm_manuperson", "id, number, name", new QFilter[]{new QFilter("id", "in", users)});


		// Groups are reloaded by team id so each team member can be attached to the group just
		// saved.
		DynamicObject[] loadTeams = BusinessDataServiceHelper.load("sfc_dailypersongroup",
				"team.id, team.number", new QFilter[]{new QFilter("team.id", "in", teamGroups.keySet())});
		DynamicObject engr = BusinessDataServiceHelper.loadSingleFromCache(
				"sfc_dailypersongroup", "id", new QFilter[]{new QFilter("name",  "=", ResManager.loadKDString("工程师", "DailyPlanEdit_24", "mmc-sfc-formplugin", new Object[0]))});
		Map<Long, DynamicObject> groups = new HashMap<>(16);
		for (DynamicObject loadTeam : loadTeams) {
			groups.put(loadTeam.getLong("team.id"), loadTeam);
		}
		List<DynamicObject> addPerson = new ArrayList<>(10);
		for (Long engineer : engineers) {
			DynamicObject user = loadUsers.get(engineer);
			if (Objects.isNull(user)) {
				continue;
			}
			DynamicObject person = BusinessDataServiceHelper.newDynamicObject("sfc_dailyplanpersons");
			// Engineer numbers get the prefix engineer-, and team members' numbers join the team
			// number and the user number with a dash.
			person.set("number", String.format("engineer-%s", user.getString("number")));
			person.set("name", user.getString("name"));
			person.set("status", "C");
			person.set("enable", "1");
			person.set("person", user);
			person.set("group", engr);
			person.set("persontype", "engineer");
			addPerson.add(person);
		}

		for (Map.Entry<Long, Map<Long, Boolean>> teamEntry: teamGroups.entrySet()) {
			DynamicObject group = groups.get(teamEntry.getKey());
			if (Objects.isNull(group)) {
				continue;
			}
			for (Map.Entry<Long, Boolean> personEntry : teamEntry.getValue().entrySet()) {
				DynamicObject person = BusinessDataServiceHelper.newDynamicObject("sfc_dailyplanpersons");
				DynamicObject user = loadUsers.get(personEntry.getKey());
				if (Objects.isNull(user)) {
					continue;
				}
				person.set("number", String.format("%1$s-%2$s", group.getString("team.number"), user.getString("number")));
				person.set("name", user.getString("name"));
				person.set("status", "C");
				person.set("enable", "1");
				person.set("person", user);
				person.set("group", group);
				person.set("isteamleader", personEntry.getValue()?"1":"0");
				person.set("persontype", "team");
				addPerson.add(person);
			}
		}

		SaveServiceHelper.save(addPerson.toArray(new DynamicObject[0]));

		getPresorted();
    }
	private void getPresorted() {
		// Reads every stored person and groups them by group id. Groups with a team name become
		// combo items, and their members are cached as JSON under the group id. People in groups
		// without a team name, such as the engineer parent, fill the engineer grid.
		DynamicObjectCollection persons = QueryServiceHelper.query("sfc_dailyplanpersons", "group, person,person.name, person.user.number", new QFilter[0]);
		// 数据 内层map：id name number
		Map<Long, List<Map<String, String>>> personMap = new HashMap<>(16);
		for (DynamicObject person : persons) {
			//id，name, number
			Map<String, String> personDetail = new HashMap<>(2);
			personDetail.put("id", person.get("person").toString());
			personDetail.put("name", person.getString("person.name"));
			personDetail.put("number", person.getString("person.user.number"));
			personMap.merge(person.getLong("group"), new ArrayList<Map<String, String>>(){{add(personDetail);}}, (oldData, newData) -> {oldData.addAll(newData); return oldData;});
		}

		//班组名称
		DynamicObjectCollection teams = QueryServiceHelper.query("sfc_dailypersongroup", "id, team.name", new QFilter[]{new QFilter("id", "in", personMap.keySet())});
		Map<Long, String> groupMap = new HashMap<>(16);
		for (DynamicObject team : teams) {
			groupMap.put(team.getLong("id"), team.getString("team.name"));
		}
		List<ComboItem> comboItems = new ArrayList<>(10);
		for (Map.Entry<Long, String> groupEntry: groupMap.entrySet()) {
			if (Objects.nonNull(groupEntry.getValue())){
				LocaleString localeString = new LocaleString();
				localeString.setLocaleValue_zh_CN(groupEntry.getValue());
				comboItems.add(new ComboItem(localeString, Long.toString(groupEntry.getKey())));
			}
		}
		if (!comboItems.isEmpty()) {
			ComboEdit combo = this.getControl("teamno");
			combo.setComboItems(comboItems);
			// The first combo item in map order is selected, and showPresortTeam then draws its
			// members.
			this.getModel().setValue("teamno", comboItems.get(0).getValue());
		}

		TableValueSetter engSetter = new TableValueSetter(new String[]{"engrname", "engrno", "engrid"});
		for (Map.Entry<Long, List<Map<String, String>>> personEntry : personMap.entrySet()) {
			String groupName = groupMap.get(personEntry.getKey());
			if (Objects.nonNull(groupName)){
				this.getPageCache().put(String.valueOf(personEntry.getKey()), JSON.toJSONString(personEntry.getValue()));
			} else {
				for (Map<String, String> person : personEntry.getValue()) {
					engSetter.addRow(new Object[]{person.get("name"), person.get("number"), person.get("id")});
				}
			}
		}
		AbstractFormDataModel dataModel = (AbstractFormDataModel)this.getModel();
		dataModel.batchCreateNewEntryRow("engineersentity", engSetter);
		this.showPresortTeam();
	}

	private void showPresortTeam() {
		// Looks up the cache entry named by the selected team value; with no entry the team grid
		// is left empty.
		AbstractFormDataModel dataModel = (AbstractFormDataModel)this.getModel();
		dataModel.beginInit();
		if (dataModel.getEntryRowCount("teamsentity") != 0) {
			dataModel.deleteEntryData("teamsentity");
		}
		String teamDetail = this.getPageCache().get((String) this.getModel().getValue("teamno"));
		if (Objects.nonNull(teamDetail)) {
			TableValueSetter teamSetter = new TableValueSetter(new String[]{"membername", "memberno", "memberid"});

			List<JSONObject> teamMembers = JSONArray.parseArray(teamDetail, JSONObject.class);
			for (JSONObject teamMember : teamMembers) {
				teamSetter.addRow(new Object[]{teamMember.getString("name"), teamMember.getString("number"), teamMember.getString("id")});
			}

			dataModel.batchCreateNewEntryRow("teamsentity", teamSetter);
		}
		dataModel.endInit();
		this.getView().updateView("teamsentity");
	}

	// 返回固定的人员预排数据
	private Map<String, Object> getPresortData(long projectId, long professId) {
		// initPersons reads data, classGroup, user and isLeader from this map. The template row
		// has no classGroup, so its single row counts as an engineer. null is returned when no
		// person matches the filter.
		QFilter manuPersonFilter = new QFilter("user", "=", 13466739L);
		DynamicObject manuPerson = BusinessDataServiceHelper.loadSingleFromCache("mpdm_manuperson", "id", manuPersonFilter.toArray());
		if (manuPerson == null) {
			return null;
		}
		String result = String.format("{\"data\":[{\"billNo\":\"sortest-02\",\"dispatchArea\":0,\"endTime\":1663233075000,\"id\":1510227407078957056,\"isLeader\":false,\"materialMtcInfo\":0,\"project\":[1485528408870904832],\"projectRole\":1507143586443956224,\"remark\":\"\",\"resourceplan\":0,\"startTime\":1663233075000,\"user\":%1$s,\"workGroup\":1510221445899232256,\"workPercent\":0,\"workRemark\":\"\",\"workType\":1494264426163872768}],\"success\":true,\"errInfo\":null}", manuPerson.getPkValue());
		return JSON.parseObject(result);
	}

    /**
     * 生成人员需求单
     */
    private void genStaffneedsBill() {
        //读取过滤条件
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // Needs a saved filter with a profession and projects. With several projects, their ids
        // are cached as set text and a confirm leads to projectChoose. With exactly one, it is
        // cached as project and the bill form opens. The cached profession JSON is what
        // showStaffneedsEditView passes on.
        QFilter filter = new QFilter("user", "=", currentUserId);
        DynamicObject dpFilter = BusinessDataServiceHelper.loadSingleFromCache("sfc_dailyplan_filter", "user,id,profession,project,mulproject", filter.toArray());
        // profession starts as a non-null object, so a missing filter reaches the tip through the
        // null projects.
        DynamicObject profession = new DynamicObject();

        DynamicObjectCollection projects = null;
        if (dpFilter != null) {
            profession = dpFilter.getDynamicObject("profession");
            getPageCache().put("professionStaffNeed", SFCUtils.DynamicObjectToJSON(profession));
            projects = dpFilter.getDynamicObjectCollection("mulproject");
        }
        if (profession != null && projects != null && projects.size() > 0) {
            Set<Long> projectIDs = new HashSet<>(16);
            if (projects != null && projects.size() > 1) {
                for (DynamicObject projectDb : projects) {
                    DynamicObject projectDObj = projectDb == null ? null : (DynamicObject) projectDb.get("FBasedataId");
                    if (projectDObj != null) {
                        projectIDs.add((Long) projectDObj.getPkValue());
                    }
                }
                getPageCache().put("projectIDs", projectIDs.toString());

                ConfirmCallBackListener staffneedsConfirm = new ConfirmCallBackListener("projectChoose");
                this.getView().showConfirm(ResManager.loadKDString("查询条件设置了多个【项目】，请选择其中的一个生成【人员需求】，是否继续？","DailyPlanEdit_32","mmc-sfc-formplugin", new Object[0]), MessageBoxOptions.YesNo, staffneedsConfirm);

                return;
            } else if (projects != null && projects.size() == 1) {
                DynamicObject project = projects.get(0);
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
    /**
     * Opens the simple staff needs bill and passes the cached profession and project only when
     * each parses back to an object.
     */
    private void showStaffneedsEditView() {
        //生成单据
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("sfc_staffneeds_simple");
        billShowParameter.setCaption(ResManager.loadKDString("人员需求","DailyPlanEdit_33","mmc-sfc-formplugin", new Object[0]));
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        String professionStr = getPageCache().get("professionStaffNeed");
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
        // Rebuilds the ids from the set text, so "[11, 12]" becomes 11 and 12, and opens a
        // single-select project lookup limited to them. "[]" has length 2, and nothing is opened.
        String projectIDStr = getPageCache().get("projectIDs");
        if (projectIDStr != null && projectIDStr.length() > 2) {
            String projectIDSub = projectIDStr.substring(1, projectIDStr.length() - 1);
            String[] projectIDStrs = projectIDSub.split(",");
            Set<Long> projectIDs = new HashSet<>(16);
            for (String projectID : projectIDStrs) {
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
        // taskId 42 and taskTime 1000 give the callback id message_42_1000, which closedCallBack
        // splits back into both values.
        JSONObject event = JSON.parseObject(eventArgs);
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
        // Clears old milepost data from every column. When the filter has projects and a
        // profession, it reads scheduled tasks of those projects with schedule type 3 and the
        // fixed plan type, groups them by start day in milliseconds, and attaches each group to
        // the column whose dataIndex equals that day. It then rebinds the calendar.
        JSONArray columns = data.getJSONArray("columns");

        for (Object column : columns) {
            ((JSONObject) column).remove("milepost");
        }
        Set<Long> projectIds = new HashSet<>(16);
        Long mainPlanType = 1437660575319473152L;

        DailyPlanHelper dHelper = new DailyPlanHelper();
        DailyPlanFilterBean dBean = dHelper.buildFilterBean();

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

        // With no milestones the cleared columns are still bound; the early return above binds
        // nothing.
        if (result.size() == 0) {
            this.bindCustomControl(data);
            return;
        }

        Map<String, List<Map<String, String>>> milestones = new HashMap<>(16);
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
            // The day key is the start date set to midnight in the default time zone, as
            // millisecond text, to match the columns' dataIndex.
            String planDate = String.valueOf(calendar.getTime().getTime());
            String projectName = mile.getString("projectnum.name");
            String milepostName = mile.getString("name");
            if (Objects.nonNull(projectName)) {
                milestone.put("projectName", projectName);
            }
            if (Objects.nonNull(milepostName)) {
                milestone.put("milepostName", milepostName);
            }
            if (milestone.size() > 0) {
                // Keeps at most three per day. A list below size 3 takes the new entry, so five
                // milestones on one day keep the first three read.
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
        // An empty taskId binds null as the id. The flag is written by SQL, and the calendar is
        // then saved and the page refreshed so grids and calendar show it.
        Long taskIdValue = StringUtils.isEmpty(taskID) ? null : Long.valueOf(taskID.trim());
        String sql = "update t_sfc_dailyplan_new set fisimportant=? where fid=?";
        DB.execute(DBRoute.of("SCM"), sql, new Object[]{isImportant, taskIdValue});
        this.saveDailyPlan();
        //刷新界面数据
        this.getView().invokeOperation("refresh");
    }

    /**
     * 加载项目任务变更通知
     */
    private void getTaskChangedNotify() {
        // Lists notifications for the filtered projects whose profession is 0 or the filtered one,
        // newest first, in the card grid used by cellClick's tasklink.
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
            projectIds[i] = (Long) multiplyProject.get(i)
                    .get("fbasedataid_id");
        }
        // The or joins the two profession filters before the and, so each row must match a project
        // and one of the two professions.
        QFilter qFilter = new QFilter("project.id", "in", projectIds)
                .and(new QFilter("profession", "=", 0)
                .or(new QFilter("profession", "=", professionId)));
        DynamicObjectCollection query = QueryServiceHelper.query("sfc_daily_notification",
                "tasktype.number, project.id, profession.id, time, message", qFilter.toArray());
        List<DynamicObject> notifications = query.stream()
                .sorted(Comparator.comparingLong((DynamicObject n) -> n.getDate("time").getTime()).reversed())
                .collect(Collectors.toList());
        AbstractFormDataModel dataModel = (AbstractFormDataModel) getModel();
        dataModel.deleteEntryData("cardentryentity");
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
        // Collects distinct orders and projects from every task row and selects them all. Icons
        // are refreshed through changeResImg with the request's org, not the plan's org used by
        // resourceready, and the grid state is cleared afterwards.
        Set<String> billNos = new HashSet<>();
        Set<Long> projectIds = new HashSet<>();
        DynamicObjectCollection entity = this.getModel().getEntryEntity("taskentryentity");
        int[] rows = new int[entity.size()];
        int i = 0;
        for (DynamicObject row : entity) {
            rows[i] = i;
            i++;
            String order = row.getString("orderno");
            DynamicObject project = row.getDynamicObject("project");
            if (!Objects.isNull(order) && !Objects.isNull(project)) {
                billNos.add(order);
                projectIds.add((Long) project.getPkValue());
            }
        }
        EntryGrid taskEntry = this.getView().getControl("taskentryentity");
        taskEntry.selectRows(rows, 0);
        long userDefaultOrgID = RequestContext.get().getOrgId();
        this.changeResImg(userDefaultOrgID, new ArrayList<>(projectIds), new ArrayList<>(billNos));
        taskEntry.clearEntryState();
    }

}
