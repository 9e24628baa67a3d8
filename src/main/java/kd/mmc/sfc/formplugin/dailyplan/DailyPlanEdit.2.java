package kd.mmc.sfc.formplugin.dailyplan;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.mmc.sfc.business.dailyplan.DailyPlanHelper;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanBean;
import kd.mmc.sfc.common.utils.SFCUtils;

/**
 * Edit form plugin for daily plans that opens the filter, history and task dialogs and acts on
 * their returned data when they close.
 */
public class DailyPlanEdit extends AbstractFormPlugin implements HyperLinkClickListener, CellClickListener, TabSelectListener {
    /**
     * Holds the last task chosen in the task name dialog, as number and name joined by a colon.
     */
    private String taskName = ""	;
	private static final String eventArgs="eventArgs";
	private static final String rowTime="rowTime";
	private static final String tasks="tasks";
	private static final String profession="profession";
	/**
	 * 历史数据查询
	 */
	private void queryHistoryData(boolean isCreate,String slotId) {
		Long oldProfession=Long.valueOf(getPageCache().get("oldprofession"));
		String oldMulProStr=getPageCache().get("oldmulproject");
		// The cached value is the toString of a List, such as "[101, 102]"; stripping the
		// brackets, splitting on commas and trimming gives 101 and 102. The cached list must hold
		// at least one id, because "[]" strips to an empty string, which does not parse as a Long.
		String oldMulProjects=StringUtils.strip(oldMulProStr, "[]");
		List<Long> oldMulProjectIds=Arrays.stream(oldMulProjects.split(",")).map(s->Long.parseLong(s.trim())).collect(Collectors.toList());
		
		Set<QFilter> filters = new HashSet<>(8);
		filters.add(new QFilter("planentryentity.timeslotproid", "=", Long.valueOf(slotId)));
		
		String newProfessionStr=getPageCache().get("newprofession");
		Long newProfession=null;
		// The new profession is optional and stays null when none is cached.
		if(StringUtils.isNotEmpty(newProfessionStr)){
			newProfession=Long.valueOf(newProfessionStr);
		}
		List<Long> newMulProjectIds=null;
		String newMulProjectIdsStr=getPageCache().get("newmulproject");
		if(StringUtils.isNotBlank(newMulProjectIdsStr)){
			String newMulProjects=StringUtils.strip(newMulProjectIdsStr, "[]");
			newMulProjectIds=Arrays.stream(newMulProjects.split(",")).map(s->Long.parseLong(s.trim())).collect(Collectors.toList());
		}
		
		historyDailyPlanFilter(newProfession, filters, newMulProjectIds);
		
		DailyPlanHelper helper = new DailyPlanHelper();
		DailyPlanBean[] queryData = helper.query(filters);
		// The tip is informational only; the calendar is still set up with the empty result.
		if(queryData.length==0){
			getView().showTipNotification(ResManager.loadKDString("未找到历史任务", "DailyPlanEdit_38", "mmc-sfc-formplugin",
					new Object[0]));
		}
		setChangeTaskShowScheme(newMulProjectIds, oldMulProjectIds, queryData, slotId);
		
		// Marks that a history query has run for this page.
		getPageCache().put("queryHistoryStatus","true");
	}
	//新旧项目无交集且有历史数据时按最早时间绑定，否则以今天初始化历史日历
	private void setChangeTaskShowScheme(List<Long> newMulProjectIds,List<Long> oldMulProjectIds,DailyPlanBean[] queryData,String slotId) {
		// The calendar binds by earliest time only when both project lists exist, share no id and
		// the query returned rows. A null new list, any shared id, or no rows starts the history
		// calendar at today.
		if(newMulProjectIds != null && oldMulProjectIds != null && Collections.disjoint(newMulProjectIds, oldMulProjectIds)){
			if(queryData.length>0){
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
	 * Empties the task, ab, oh and coordination entry grids.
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
		// Dropping the cached history selection makes the next history filter reload its defaults
		// from the user's saved filter record.
		getPageCache().remove("newprofession");
		getPageCache().remove("newmulproject");
		long currentUserId = UserServiceHelper.getCurrentUserId();
		QFilter filter = new QFilter("user", "=", currentUserId);
		DynamicObject dpFilter = BusinessDataServiceHelper.loadSingleFromCache("sfc_dailyplan_filter",
				"user,id",filter.toArray());
		Tab tabap = this.getView().getControl("tabap");
		String currentTab = tabap.getCurrentTab();
		BaseShowParameter bsp=new BaseShowParameter();

		// The fourth tab uses its own filter form; every other tab shares the default one.
		if (currentTab.equals("tabpageap4")) {
			bsp.setFormId("sfc_dailyplan_filter_pc");
		} else {
			bsp.setFormId("sfc_dailyplan_filter");
		}
		
		bsp.setHasRight(true);
		bsp.getOpenStyle().setShowType(ShowType.Modal);
		bsp.setCloseCallBack(new CloseCallBack(this, "dailyplanfilter"));
		// Opening the user's existing filter record shows the last saved settings; otherwise the
		// form opens empty.
		if (dpFilter != null) {
			bsp.setPkId(dpFilter.getPkValue());
		}
		
		this.getView().showForm(bsp);
		
	}
	
	/**
	 * 显示协调过滤器
	 */
	private void showCoFilter() {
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
		String newProfession=getPageCache().get("newprofession");
		String newMulProject=getPageCache().get("newmulproject");
		// With no new selection cached, the dialog is seeded from the user's saved daily plan
		// filter, and that selection is remembered as the old one for later comparison.
		if(StringUtils.isEmpty(newProfession) && StringUtils.isEmpty(newMulProject)){
			
			long currentUserId = UserServiceHelper.getCurrentUserId();
			QFilter filter = new QFilter("user", "=", currentUserId);
			String selectProperties = "user,id,profession,mulproject";
			DynamicObject dpFilter = BusinessDataServiceHelper.loadSingleFromCache("sfc_dailyplan_filter",selectProperties,
					filter.toArray());
			DynamicObject profession = (DynamicObject) dpFilter.get("profession");
			DynamicObjectCollection mulProjects = (DynamicObjectCollection) dpFilter.get("mulproject");
			List<DynamicObject> mulProObj = mulProjects.stream().map(s->(DynamicObject) s.get("fbasedataid")).collect(Collectors.toList());
			List<Long> mulProIds = mulProObj.stream()
					.map(s -> (Long) s.get("id"))
					.collect(Collectors.toList());
			Long professionId = (Long) profession.get("id");
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("sfc_dailyhispop");
			showParameter.setCaption(ResManager.loadKDString("日计划", "DailyPlanEdit_37", "mmc-sfc-formplugin", new Object[0]));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this,"dailyplanhistoryfilter");
			showParameter.setCloseCallBack(closeCallBack);
			showParameter.setCustomParam("profession",professionId);
			showParameter.setCustomParam("mulproject",mulProIds);
	        getView().showForm(showParameter);
	        // Stored as List.toString text like "[5, 6]", the format that queryHistoryData and
	        // closedCallBack strip and split back into ids.
	        getPageCache().put("oldprofession", String.valueOf(professionId));
	        getPageCache().put("oldmulproject", String.valueOf(mulProIds));
		}else{
			
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("sfc_dailyhispop");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this,"dailyplanhistoryfilter");
			showParameter.setCloseCallBack(closeCallBack);
			// The dialog opens only when a project list is cached; a cached profession alone opens
			// nothing.
			if(StringUtils.isNotEmpty(newMulProject)){
				String newMulProjects=StringUtils.strip(newMulProject, "[]");
				List<Long> newMulProjectIds=Arrays.stream(newMulProjects.split(",")).map(s->Long.parseLong(s.trim())).collect(Collectors.toList());
				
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
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// Closing either filter dialog with data reruns the query so the grids reflect the new
		// filter.
		if (e.getReturnData() != null && "dailyplanfilter".equals(actionId)) {
			this.getView().invokeOperation("query");
		}
		if (e.getReturnData() != null && "dailycoorfilter".equals(actionId)) {
			this.getView().invokeOperation("query");
		}
		if(e.getReturnData() != null && "dailyplanhistoryfilter".equals(actionId)){
			
			Map<String, Object> returnData = (Map<String,Object>)e.getReturnData();
			DynamicObject newPro = (DynamicObject) returnData.get("profession");
			Long newProfession = (Long) newPro.get("id");
			
			DynamicObjectCollection newMulProjects = (DynamicObjectCollection) returnData.get("mulproject");
			// Each multi-select row holds the referenced project in fbasedataid; only its id is
			// kept.
			List<DynamicObject> newMulPro = newMulProjects.stream().map(s->(DynamicObject) s.get("fbasedataid")).collect(Collectors.toList());
			List<Long> newMulProjectIds = newMulPro.stream()
					.map(s -> (Long) s.get("id"))
					.collect(Collectors.toList());
			
			Long oldProfession=Long.valueOf(getPageCache().get("oldprofession"));
			String oldMulProStr=getPageCache().get("oldmulproject");
			String oldMulProjects=StringUtils.strip(oldMulProStr, "[]");
			List<Long> oldMulProjectIds=Arrays.stream(oldMulProjects.split(",")).map(s->Long.parseLong(s.trim())).collect(Collectors.toList());
			
			DailyPlanHelper helper=new DailyPlanHelper();
			Set<QFilter> filters = new HashSet<>(8);
			String slotId = getPageCache().get("initSlotId");
			// Returns before the new selection is cached, so a missing initial slot id leaves the
			// previous selection in place.
			if(StringUtils.isEmpty(slotId)) {
				return;
			}
			filters.add(new QFilter("planentryentity.timeslotproid", "=", Long.valueOf(slotId)));
			
			// The new selection is cached so the next history filter opens with it and
			// queryHistoryData filters by it.
			getPageCache().put("newprofession",String.valueOf(newProfession));
			getPageCache().put("newmulproject",String.valueOf(newMulProjectIds));
			historyDailyPlanFilter(newProfession, filters, newMulProjectIds);
			DailyPlanBean[] queryData = helper.query(filters);
			// Both branches call setTaskShowScheme; the only difference is the tip shown when
			// nothing was found.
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
			Map<String, Object> taskMap = (Map<String, Object>) e.getReturnData();
			String taskNumber = (String) taskMap.get("tasknumber");
			// Stored as "number:name", for example "T01:Inspect", and written to the generated
			// plan's task name.
			this.taskName = taskNumber + ":" + (String) taskMap.get("taskname");
			DynamicObject profession = (DynamicObject) taskMap.get("profession");
			Date planStartTime = (Date) taskMap.get("planstarttime");
			DailyPlanHelper helper = new DailyPlanHelper();
			helper.setPlatView(this.getView());
			// Keyed by MRO entry id, so several entries of the same order stay separate, and each
			// key maps to its owning order id.
			Map<Long, Long> mroIdMap = new HashMap<>(16);
			EntryGrid mroEntry = this.getView().getControl("ohentryentity");
			// Selected rows of the maintenance order grid are the ones the daily plan is generated
			// from.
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
				// The new row is added before the loop, so it also receives the start time, status
				// and slot id below.
				planEntryEntity.addNew();
				String slotId = getPageCache().get("slotId");
				// Every plan row gets the dialog's start time, status "A" and the slot id cached
				// for the clicked cell.
				for (int i = 0; i < planEntryEntity.size(); i++) {
					DynamicObject plan = (DynamicObject) planEntryEntity.get(i);
					plan.set("planstarttime", planStartTime);
					plan.set("planbizstatus", "A");
					plan.set("timeslotproid", Long.valueOf(slotId));
				}
				DynamicObjectCollection oprEntryEntity = dailyPlan.getDynamicObjectCollection("oprentryentity");
				for (int i = 0; i < oprEntryEntity.size(); i++) {
					DynamicObject plan = (DynamicObject) oprEntryEntity.get(i);
					plan.set("profession", profession);
				}
				SaveServiceHelper.save(new DynamicObject[] { dailyPlan });
				
				String eventArgs=getPageCache().get("eventArgs");
				Long dataIndex=Long.parseLong(eventArgs);
				Long rowTime=Long.valueOf(getPageCache().get("rowTime")); 
				JSONArray tasks = JSONArray.parseArray(getPageCache().get("tasks"));
				// The calendar is updated only when the cached event index equals the cached row
				// time; both values must be present in the page cache, or parsing fails.
				if(dataIndex.compareTo(rowTime)==0) {
					  JSONArray taskArray = addTaskToCalendar(dataIndex, tasks, pushResult);
					  for (int i = 0; i < taskArray.size(); i++) {
                          JSONObject task = taskArray.getJSONObject(i);
                          updateTaskFromMRO(task);
					  }
				}
			}

		}
		if (e.getReturnData() != null  && "showDetail".equals(actionId)) {
			Object returnData = e.getReturnData();
			JSONObject detailData = JSONObject.parseObject(returnData.toString());
		    updateTaskDetail(detailData);
		}
		
		if (e.getReturnData() != null  && "project_selected".equals(actionId)) {
			Object returnData = e.getReturnData();
			ListSelectedRowCollection list = (ListSelectedRowCollection)returnData;
			// Only the first selected project is used.
			Long projectId = (Long)list.get(0).getPrimaryKeyValue();
			DynamicObject project = BusinessDataServiceHelper.loadSingleFromCache(projectId, "pmpd_project", "id,number,name");
			// Cached as JSON for the staff needs view opened next.
			getPageCache().put("project", SFCUtils.DynamicObjectToJSON(project));
			
			showStaffneedsEditView();
		}
		
		if (e.getReturnData() != null  && actionId.contains("message_")) {
			// The "message_" prefix is 8 characters long, so the rest of the action id is split on
			// "_" into the plan id and the plan start time in epoch milliseconds;
			// "message_123_1700000000000" gives 123 and 1700000000000.
			String[] param = actionId.substring(8).split("_");
		
			long taskId = Long.parseLong(param[0]);
			long taskTime = Long.parseLong(param[1]);
			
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
			// The selected rows are manufacturing person ids, which are mapped to platform user
			// ids because the message recipients must be users.
			DynamicObjectCollection users = QueryServiceHelper.query("mpdm_manuperson", "user.id", new QFilter[] {new QFilter("id", "in", priValues)});
		    List<Long> userIds = new ArrayList<Long>(10);
		    for (DynamicObject user : users) {
		    	userIds.add(user.getLong("user.id"));
		    }
		    
		    MessageInfo message = new MessageInfo();
		    message.setSenderId(UserServiceHelper.getCurrentUserId());
		    message.setTitle(ResManager.loadKDString("日计划消息推送", "DailyPlanEdit_39", "mmc-sfc-formplugin", new Object[0]));
	
	        // One line per matched task, separated by newlines.
	        StringJoiner context = new StringJoiner("\n");
	        // The date pattern is loaded as a resource string, so its wording follows the user's
	        // language.
	        SimpleDateFormat dateFormat = new SimpleDateFormat(ResManager.loadKDString("yyyy年MM月dd日HH:mm:ss", "DailyPlanEdit_40", "mmc-sfc-formplugin", new Object[0]));
			for (DynamicObject task : tasks) {
				
				// Each task becomes one line whose parts are joined by "，" and end with "。". With
				// project P, material M and profession E, the line begins "P项目/飞机M的E行业".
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
				// Empty parts are skipped so that no stray "的", "/" or "，" separators appear.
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
		
		if (e.getReturnData() != null  && "infotext_information".equals(actionId)) {
			Object returnData = e.getReturnData();
			DailyPlanHelper dataHelper = new DailyPlanHelper();
			// The daily plan id is read from the view's page cache and passed along with the
			// returned data.
			String planId = this.getView().getPageCache().get("dailyId");
			dataHelper.tranParameter(returnData, planId);
		}
	}

}
