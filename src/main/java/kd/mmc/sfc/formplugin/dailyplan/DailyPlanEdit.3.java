package kd.mmc.sfc.formplugin.dailyplan;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mmc.sfc.business.dailyplan.DailyPlanCustomControlHelper;
import kd.mmc.sfc.business.dailyplan.DailyPlanDataHelper;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanEntryOfOprBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanEntryOfPlanBean;

public class DailyPlanEdit extends AbstractFormPlugin implements HyperLinkClickListener, CellClickListener,
								TabSelectListener {
		
	private void setTaskShowScheme(List<Long> newMulProjectIds, List<Long> oldMulProjectIds, DailyPlanBean[] queryData){
		// Overlapping old and new project ids anchor the history calendar on today. Otherwise the
		// earliest planned start is used, and when there are no plans it falls back to today.
		// proFlag records which case applied: "1" means today, "0" means earliest time.
		if(!Collections.disjoint(newMulProjectIds, oldMulProjectIds)){
				// 新旧项目有交集时按当天初始化历史日历
				getPageCache().put("proFlag", "1");
				Date today = DateUtils.getShortDate(TimeServiceHelper.now());
				initHistoryCalendar(today); // 初始化日历组件
				setHistoryStartDate(today); // 设置历史日历组件焦点日期
				setCustomHistoryCalendar(queryData);
		}else{
			if(queryData.length > 0){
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
		List<DailyPlanBean> queryDailyHis = Arrays.asList(queryData);
		List<DailyPlanBean> filterNullByStartTime = queryDailyHis.stream().filter(o -> o.getBeginTime() != null).collect(Collectors.toList());
		// Only beans with a begin time are kept, so at least one such bean must be passed; an
		// empty filtered list makes get(0) throw. The first bean must also have at least one plan
		// entry.
		Stream<DailyPlanEntryOfPlanBean> dailyPlanEntry = Arrays.stream(filterNullByStartTime.get(0).getPlanEntry());
		List<Date> startTimeOfPlan = dailyPlanEntry.map( startTime -> startTime.getPlanStartTime() ).collect(Collectors.toList());
		// Only this overload sets autoIncreaseNum. The slot-id overload leaves the cache as it is.
		getPageCache().put("autoIncreaseNum", "1");
		// With a single dated bean, its first plan entry's start time is used as given, not the
		// minimum. With two or more, the minimum over all plan entries of all dated beans is used.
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
	 * Same anchoring rules as the overload above, but the calendar is filled for the given slot
	 * scheme and the page cache is not touched.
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
		List<DailyPlanEntryOfPlanBean[]> sortedByStartTime = filterNullByStartTime.stream().map(dailyPlanEntry -> dailyPlanEntry.getPlanEntry())
								 .collect(Collectors.toList());
		List<Date> startTimeList = new ArrayList<>(16);
		for(DailyPlanEntryOfPlanBean[] dailyPlanEntryOfPlanBeans : sortedByStartTime){
			for(DailyPlanEntryOfPlanBean dailyPlanEntryOfPlanBean : dailyPlanEntryOfPlanBeans){
				Date planStartTime = dailyPlanEntryOfPlanBean.getPlanStartTime();
				startTimeList.add(planStartTime);
			}
		}
		// The stream's min throws if no bean has any plan entry at all, and Date::compareTo throws
		// on a null plan start time, so every plan entry here must carry a start time.
		Date eariStartTime = startTimeList.stream().min(Date::compareTo).get();
		return eariStartTime;
	}
	
	/**
	 * 绑定工序条目 并显示于明细单据体
	 */
	private void bindAndShowData(DailyPlanBean[] dailyPlan) {
		for (DailyPlanBean headBean : dailyPlan) {
			// 判断单据类型
			DynamicObject billType = headBean.getBillType();
			String strBillType = billType.getString("number");
			DailyPlanEntryOfOprBean[] oprEntry = headBean.getOprEntry();
			for (DailyPlanEntryOfOprBean oprEntryBean : oprEntry) {
				// Only bill type number sfc_dailyplan_tech_BT_S produces rows. Exception plans go
				// to the abnormal entry and all others go to the task entry; other bill types are
				// read but add nothing.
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
		
		autoClickResReady();
		
	}
	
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
		
		// Unlike the single-argument version, this neither stores slot ids in the page cache nor
		// calls initPersons.
		autoClickResReady();
		
	}
	
	/**
	 * @Method:taskTypeName
	 * @param:String type
	 * @desc:获取任务类型
	 */
	private String taskTypeName(String type) {
		String taskName = "";
		// Unknown codes map to the empty string. A null code throws in the switch, and so does a
		// null ftasktype in the caller, because it calls toString.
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
			// A missing project id becomes 0 and skips the lookup, leaving the name empty. If both
			// lookups are skipped, the column shows just "-". For example, project "P1" with no
			// material gives "P1-".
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
			String proPlaneNo = project + "-" + planeNo;
			
			int rowIndex = this.getModel().createNewEntryRow("infoentryentity");
			this.getModel().setValue("entryidcovered", rows.get(c).get("fid"), rowIndex);
			this.getModel().setValue("dailyentryid", rows.get(c).get("fentryid"), rowIndex);
			this.getModel().setValue("taskdescrip", rows.get(c).get("ftaskname"), rowIndex);
			String info = "";
			Object info_tag = rows.get(c).get("finformcontext_tag");
			// Text longer than 20 characters is cut to its first 15 for the list column. For
			// example, a 25-character message shows 15 characters, while a 20-character one is
			// shown whole. The full text is always kept in information_tag.
			if(info_tag != null && info_tag.toString().length() > 20){
				info = info_tag.toString().substring(0, 15);
				this.getModel().setValue("information", info, rowIndex);
			}else
				this.getModel().setValue("information", info_tag, rowIndex);
			this.getModel().setValue("information_tag", info_tag, rowIndex);
			this.getModel().setValue("projectplaneno", proPlaneNo, rowIndex);
			this.getModel().setValue("senderpro", rows.get(c).get("fprofessionid"), rowIndex);
			this.getModel().setValue("receiverpro", receiver, rowIndex);
			this.getModel().setValue("prostatus", rows.get(c).get("fhandlestatus"), rowIndex);
		}
		this.getView().updateView("infoentryentity");
	}
	
	/**
	 * @param: DynamicObjectCollection mroDynamicObjs
	 * @desc: 将查询出来的DynamicObjectCollection转换成Map<String, Object>,然后组装后作为参数传给方法setMROEntryData()
	 */
	private void bindAndShowMROData(DynamicObjectCollection mroDynamicObjs){
		Object dailyExpTypeNumber = null;
		Object dailyExpTypeName = null;
		String entryMaterielMTC = "";
		String projectName = "";
		for(DynamicObject mroEntry : mroDynamicObjs){
			Map<String, Object> map = new HashMap<>(16);
			// 获取数据
			Long id =  (Long)mroEntry.get("id");
			// The entry id is read through the treeentryentity path, so each row of the collection
			// is one entry of an MRO bill.
			Long entryId = (Long) mroEntry.get("treeentryentity.id");
			// 类型编码及名称
			Long dailyExpTypeId = mroEntry.getLong("dailyexptype");
			QFilter dailyExpTypeQFilter = new QFilter("id", "=", dailyExpTypeId );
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
		Long id = (Long)map.get("id");
		Long entryId = (Long)map.get("entryId");
		Object billNo = map.get("billNo");
		String entryMaterielMTC = (String)map.get("entryMaterielMTC");
		Long project = (Long)map.get("project");
		Object dailyExpTypeName = map.get("dailyExpTypeName");
		String materAndPro = (String)map.get("materAndPro");
		Object dailyExpTypeNumber = map.get("dailyExpTypeNumber");
		
		int rowIdex = getModel().createNewEntryRow("ohentryentity");
		// Values are written between beginInit and endInit, as in the other entry fillers. Keep
		// the calls paired.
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
		// Every new row starts with allocation status "A". updateAllocationStatus runs after all
		// rows are added.
		getModel().setValue("allocationstatus", "A", rowIndex);
		getModel().setValue("techno", oprEntryBean.getTechNo(), rowIndex);
		// Default work sort is stored as a Long value.
		getModel().setValue("defaultworksort", Long.valueOf(oprEntryBean.getDefaultWorkSort()), rowIndex);
		getModel().setValue("dailyplanno", headBean.getBillno(), rowIndex);
		// Completion rate and note exist only on the task entry. The abnormal entry has no such
		// fields.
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
		JSONObject jsonData = getCalendarCacheData(); // 填充日历所需相关参数
		DailyPlanCustomControlHelper cusHelper = new DailyPlanCustomControlHelper();
		String slotId = cusHelper.convertDailyPlanBeanToCustom(dailyPlans, jsonData); // 填充日历数据
		// With no slot scheme for the queried industry, only a tip is shown. The page cache is
		// left untouched and no calendar is bound.
		if(StringUtils.isEmpty(slotId)){ //查询行业若未配置时间段方案则页面提示信息
			this.getView().showTipNotification(ResManager.loadKDString("查询行业未添加时间段方案", "DailyPlanEdit_62", "mmc-sfc-formplugin", new Object[0]));
			return;
		}
		// initSlotId keeps the default scheme, while slotId may later be replaced by another
		// choice.
		getPageCache().put("slotId", slotId); // 默认行业时间段方案存缓存
		getPageCache().put("initSlotId", slotId); // 保留初始默认时间方案
		// This reads back the slot id just stored. hisSlotId is set only when it is still empty,
		// so the first successful binding fixes it until the history calendar overwrites it.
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
		JSONObject jsonData = getHisCalendarCacheData();
		DailyPlanCustomControlHelper cusHelper = new DailyPlanCustomControlHelper();
		String slotId = cusHelper.convertDailyPlanBeanToCustom(dailyPlans, jsonData);
		// The returned slot id replaces hisSlotId every time, even when it is empty.
		getPageCache().put("hisSlotId", slotId);
		bindHistoryCustomControl(jsonData);
	}
	
	/**
	 * Uses the history-specific conversion for the given scheme and does not update hisSlotId.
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
		// Marked as saved before the save runs, so the flag is set even when the save reports
		// failure.
		getPageCache().put("isSaved", "1");
		JSONObject calendarCacheData = getCalendarCacheData(); //保存数据时需要组装更新的数据
		DailyPlanDataHelper saveHelper = new DailyPlanDataHelper();
		Object[] operationResult = saveHelper.saveDailyPlanData(calendarCacheData.toJSONString());
		if(operationResult != null && operationResult.length > 0){
			// The failure message depends on the helper returning the Integer 1 as its first
			// element; equals would not match a Long 1. A null or empty result shows no
			// notification at all.
			if(operationResult[0].equals(1))
				this.getView().showTipNotification(ResManager.loadKDString("该行业未绑定时间段方案，保存失败。", "DailyPlanEdit_63", "mmc-sfc-formplugin", new Object[0]));
			else
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "DailyPlanEdit_9", "mmc-sfc-formplugin", new Object[0]));
		}
	}
}
