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

public class DailyPlanEdit extends AbstractFormPlugin implements HyperLinkClickListener, CellClickListener, TabSelectListener {

    // 缓存key说明
    private static final String calendarDataCaheKey = "calendarData";
    private static final String calendarHistoryDataCaheKey = "calendarHistoryData";
    private static final String switchStatus = "switchStatus";
    private static final String calendarRightMenu = "calendarRightMenu";
    private static final String calendarHisRightMenu = "calendarHisRightMenu";
    private static final String currentDate = "currentDate"; // 当前日历控件时间
    private static final String currentHistoryDate = "currentHistoryDate"; // 当前历史日历控件时间
    private static final String queryStatus = "queryStatus"; // 查询方案状态
    private static final String queryHistoryStatus = "queryHistoryStatus"; // 查询历史状态
    private static final String eventArgs = "eventArgs"; //事件传参
    private static final String rowTime = "rowTime";
    private static final String tasks = "tasks";
    private static final String profession = "profession";
    private static final Log logger = LogFactory.getLog(DailyPlanEdit.class);

    /**
     * Number of days each helper covers from the start date.
     */
    private int maxDays = 5; //查询大日计划天数

    private String taskName = "";
    private Long rowTimeTmp = null;

    private Date getStartDate() {
        String curDate = getPageCache().get(currentDate);
        // With nothing cached, today from TimeServiceHelper.now() is passed through
        // DateUtils.getShortDate. The result is returned but not stored.
        if (curDate == null) {
            Date startDate = TimeServiceHelper.now();
            return DateUtils.getShortDate(startDate);
        }
        // The cache holds epoch milliseconds written by setStartDate. A non-numeric value would
        // make Long.parseLong throw NumberFormatException.
        long timeInMillis = Long.parseLong(curDate);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);
        return c.getTime();
    }

    /**
     * Stores startDate as epoch milliseconds in text form, so a date 1000 ms after the epoch is
     * cached as "1000" and getStartDate reads it back. A null startDate throws in
     * Calendar.setTime.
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
        // Same rule as getStartDate but under its own cache key, so the history calendar keeps a
        // date separate from the main one.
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
     * Writes the history date under currentHistoryDate, leaving the main calendar's currentDate
     * untouched.
     */
    private void setHistoryStartDate(Date startDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(startDate);
        long timeInMillis = c.getTimeInMillis();
        getPageCache().put(currentHistoryDate, String.valueOf(timeInMillis));
    }

    @Override
    public void registerListener(EventObject e) {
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
        String tabKey = e.getTabKey();
        if ("tabpageap4".equals(tabKey)) {
            DynamicObject[] entryData = this.<EntryGrid>getControl("infoentryentity").getEntryData().getDataEntitys();
            // The info tab is loaded only while its grid is empty. Once rows are shown, switching
            // back to the tab keeps them.
            if (entryData.length == 0) {
                DailyPlanHelper helper = new DailyPlanHelper();
                helper.setStartDate(getStartDate());
                helper.setMaxDays(maxDays);
                helper.setPlatView(this.getView());
                // Milestones are set from the cached calendar data before the info query runs.
                setMilestone(getCalendarCacheData());
                List<Map<String, Object>> infoShowData = helper.infoQueryForTab();
                this.getModel().deleteEntryData("infoentryentity");
                if (infoShowData != null && infoShowData.size() != 0) {
                    bindAndShowInfoData(infoShowData);
                }
                // queryStatus is marked true even when the query returned no rows.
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
        String fieldKey = arg.getFieldKey();
        int row = arg.getRow();
        if (StringUtils.equals("prostatus", fieldKey)) {
            EntryGrid infoEntry = this.getView().getControl("infoentryentity");
            EntryData entryData = infoEntry.getEntryData();
            DynamicObject[] data = entryData.getDataEntitys();
            // entryidcovered holds the sfc_dailyplan bill id. The whole bill is loaded so that the
            // matching operation entry can be changed and saved back.
            Long infoDailyId = Long.parseLong(data[row].get("entryidcovered").toString());
            DynamicObject dynBill = BusinessDataServiceHelper.loadSingle(infoDailyId, "sfc_dailyplan");
            DynamicObjectCollection billEntry = dynBill.getDynamicObjectCollection("oprentryentity");
            for (int i = 0; i < billEntry.size(); i++) {
                if (Long.parseLong(data[row].get("dailyentryid").toString()) == Long.parseLong(((DynamicObject) billEntry.get(i)).get("id").toString())) {
                    // Flips the stored state. A row showing prostatus true writes handlestatus 0,
                    // and any other row writes 1, so each click toggles the flag on the bill entry
                    // whose id equals dailyentryid.
                    if (Boolean.parseBoolean(data[row].get("prostatus").toString())) {
                        ((DynamicObject) billEntry.get(i)).set("handlestatus",0);
                    } else {
                        ((DynamicObject) billEntry.get(i)).set("handlestatus",1);
                    }
                }
            }
            // The bill is saved even when no entry id matched, in which case nothing in it
            // changed. The grid is refreshed afterwards to show the new status.
            SaveServiceHelper.save(new DynamicObject[]{dynBill});
            getView().updateView("infoentryentity");
        } else if (fieldKey.equals("tasklink")) {
            DailyPlanHelper dHelper = new DailyPlanHelper();
            DailyPlanFilterBean dBean = dHelper.buildFilterBean();
            // Without at least one selected project and a profession in the filter, the click does
            // nothing.
            if (Objects.isNull(dBean.getMulProjects()) || dBean.getMulProjects().isEmpty() || Objects.isNull(dBean.getProfession()))
                return;
            long projectId = (long) this.getModel().getValue("planprojectid", row);
            long professionId = (long) this.getModel().getValue("planprofessionid", row);
            String planType = (String) this.getModel().getValue("plantype", row);

            ListShowParameter showParameter = new ListShowParameter();
            String billId="";
            // planType must not be null, since switching on a null String throws
            // NullPointerException. Any value other than the three cases leaves billId empty.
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
            // A profession id of 0 means none, so the parameter is left out and the list opens for
            // the project alone.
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
        String fieldKey = arg.getFieldKey();
        if (StringUtils.equals("prostatus", fieldKey)) {
            // A double click on prostatus runs the same toggle as a single click.
            this.cellClick(arg);
        }
    }
    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);

        EntryGrid taskEntry = this.getView().getControl("taskentryentity");
        EntryGrid abnEntry = this.getView().getControl("abentryentity");
        // Both selections are read up front. The normal action uses the abnormal grid's rows, and
        // every other action uses the task grid's rows.
        int[] selectRows = taskEntry.getSelectRows();
        int[] selectAbnRows = abnEntry.getSelectRows();

        String operationKey = e.getOperationKey();
        switch (operationKey) {
            case "combine":
                // Combining needs at least two selected tasks, while split and splittask need at
                // least one.
                if (selectRows.length <= 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择多行任务组合", "DailyPlanEdit_4", "mmc-sfc-formplugin"));
                    return;
                } else {
                    // The confirm callback id is the operation key, so the user's answer comes
                    // back under the same key.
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
                Set<String> billNos = new HashSet<>();
                Set<Long> projectIds = new HashSet<>();

                DynamicObjectCollection entity = this.getModel().getEntryEntity("taskentryentity");
                // Rows with no order number or no project are skipped. The sets drop duplicate
                // orders and projects.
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
                    DynamicObjectCollection abnEntity = this.getModel().getEntryEntity("taskentryentity");
                    DailyPlanHelper norHelp = new DailyPlanHelper();
                    norHelp.normalCheck(operationKey, abnEntity, selectRows);
                    // Invoking refresh lets afterDoOperation requery with isCreate false, so the
                    // grids reload without generating plan data again.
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
        super.afterCreateNewData(e);
        // The history calendar starts at the current start date, which is today unless a date is
        // already cached.
        initCalendar();
        initHistoryCalendar(this.getStartDate());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String colName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change is read, for both the value and the row index, so the change set
        // must hold at least one entry.
        Object newValue = changeSet[0].getNewValue(); // 新值
        DailyPlanHelper helper = new DailyPlanHelper();
        switch (colName) {
            case "taskname"://标准大日计划名称同步
                // Each edited field writes back to a different record: taskname to dailyplanid,
                // description to cordailyplanid, and note to the operation entry oprentryid.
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
        super.afterDoOperation(e);
        OperationResult operationResult = e.getOperationResult();
        boolean success = operationResult.isSuccess();
        // A failed operation stops here, so no query, filter, save, transmit or staff-needs step
        // runs after an error.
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
                // A cached slotId selects the overload that binds plans to that slot. With none
                // cached, the plain reload runs. Neither path generates plan data.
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
        // The grids are cleared first so that rows from the previous query never mix with the new
        // results.
        clearData();
        DailyPlanHelper helper = new DailyPlanHelper();
        helper.setStartDate(getStartDate());
        helper.setMaxDays(maxDays);
        helper.setPlatView(this.getView());
        Tab tabap = this.getView().getControl("tabap");
        String currentTab = tabap.getCurrentTab();

        DailyPlanToCoorHelper coHelper = new DailyPlanToCoorHelper();
        // The coordination helper is configured only on tabpageap2, and it is used only under the
        // same check further down.
        if ("tabpageap2".equals(currentTab)) {  //切换至协同大日
            coHelper.setStartDate(getStartDate());
            coHelper.setMaxDays(maxDays);
            coHelper.setPlatView(this.getView());
        }

        // Plans are generated only on a full query. A refresh only reads what already exists.
        if (isCreate) {
            // 1.根据条件生成日活动数据
            helper.createDailyPlan();
        }
        // 2.查询并绑定标准大日计划数据
        DailyPlanBean[] planBeans = helper.query();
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
            // The info grid is emptied before rebinding, so a query with no info rows leaves it
            // blank.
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
            // profession is cached only when MRO orders are returned. Otherwise the previously
            // cached value stays.
            getPageCache().put("profession", (String) resMap.get("profession"));
        }
        // queryStatus is set after every run, whether or not any data was bound.
        getPageCache().put(queryStatus, "true");
    }

    /**
     * 查询日计划方案数据
     */
    private void queryData(boolean isCreate, String slotId) {
        // Same flow as queryData(boolean), but plans are bound to the given slotId. This overload
        // does not set milestones, and it binds info data whenever the list is non-null, even when
        // the list is empty.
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
}
