package kd.mmc.sfc.formplugin.dailyplan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.business.dailyplan.DailyPlanDataHelper;
import kd.mmc.sfc.business.dailyplan.DailyPlanHelper;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanFilterBean;

/**
 * Form plugin for the daily plan calendar. In the cached calendar, each row of tableData holds the
 * columns row_1 to row_maxDays, and each column holds a rowTime and a tasks array.
 */
public class DailyPlanEdit extends AbstractFormPlugin implements HyperLinkClickListener, CellClickListener, TabSelectListener {

	/** 日历最大天数 */
	private int maxDays = 5;
	/** 行时间标识 */
	private static final String rowTime = "rowTime";
	/** 任务JSON标识 */
	private static final String tasks = "tasks";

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
		DailyPlanDataHelper saveHelper = new DailyPlanDataHelper();
		DailyPlanHelper helper = new DailyPlanHelper();
		// parseBoolean gives false when the cache has no "switchStatus" or holds anything but
		// "true", so a drop is treated as a move unless copy mode was stored.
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
					// This check runs before anything is deleted, so returning here leaves both
					// time slots and the stored plan unchanged.
					boolean validateTransmitStatus = helper.validateTransmitStatus(Long.parseLong(taskID));
					if (validateTransmitStatus) {
						getView().showTipNotification(ResManager.loadKDString("当前任务已开工、已下达，不允许移动。",
								"DailyPlanEdit_11", "mmc-sfc-formplugin", new Object[0]));
						return;
					}
					String taskId = task.getString("taskId");
					String taskTime = task.getString("taskTime");
					// The stored record is deleted before the task leaves the in-memory slot, so
					// the saved data and the calendar agree after a move.
					saveHelper.deleteDailyPlanData(taskId, taskTime, false);
					startTasks.remove(i);
				}
			}
		}
		// 判断移动的任务数据是否存在
		String moveTaskID = needMoveData.getString("taskId");
		// needMoveData stays empty when no task in startTasks has startTaskId, so nothing is added
		// to the target slot.
		if (moveTaskID == null) {
			return;
		}
		// The type is worked out again from the target time, because it depends on the slot the
		// task lands in.
		String taskType = DailyPlanHelper.getTaskType(moveTaskID, endTimeSolt);
		needMoveData.put("type", taskType);
		// 更新目标时间槽中的任务
		for (int i = 0; i < tableData.size(); i++) {
			JSONObject row = tableData.getJSONObject(i);
			// Columns are numbered from 1 to maxDays inclusive, so with maxDays 5 the keys are
			// row_1 to row_5.
			for (int j = 1; j <= maxDays; j++) {
				String col = String.format("row_%1$s", j);
				JSONObject colData = row.getJSONObject(col);
				// 行时间
				Long rowTime = colData.getLong("rowTime");
				// 返回指定时间槽中的任务
				JSONArray endTasks = colData.getJSONArray("tasks");
				// 如果行时间在目标时间槽中
				if (rowTime.compareTo(endTimeSolt) == 0) {
					// This keeps one task from appearing twice in a slot, for example when a task
					// is copied onto the slot that already holds it.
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
						// Only the clone gets the new time, so in copy mode the source task keeps
						// its original taskTime.
						needMoveData.put("taskTime", endTimeSolt);
						endTasks.add(needMoveData);
					}
				}
			}
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		String fieldKey = hyperLinkClickEvent.getFieldName();
		// Only these fields open the resource report. Clicks on any other hyperlink field are
		// ignored.
		List<String> keys = Arrays.asList("material", "equipment", "tool", "file", "techsupport", "workcard");
		if (keys.contains(fieldKey)) {
			// A row with no project is filtered with project id 0.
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
			// Equipment (type "1") is not filtered by order number and uses dimension "1". Every
			// other type filters by order and uses dimension "0".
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
		// Opens the same detail form as showTaskDetail, with an added history flag. Both share the
		// "showDetail" close callback.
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
				// A task is found by its slot time first and then by taskId. Only its persons are
				// replaced, and its other fields are kept.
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
					// contains compares whole JSON objects, so a task that is already in the slot
					// but differs in any field is added as another entry.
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
		// Both entries are cleared first, so each early return below leaves them empty.
		AbstractFormDataModel dataModel = (AbstractFormDataModel)this.getModel();
		if (dataModel.getEntryRowCount("engineersentity")!=0) {
			dataModel.deleteEntryData("engineersentity");
		}
		if (dataModel.getEntryRowCount("teamsentity")!=0) {
			dataModel.deleteEntryData("teamsentity");
		}
		DailyPlanHelper dHelper = new DailyPlanHelper();
		DailyPlanFilterBean dBean = dHelper.buildFilterBean();
		// Presort data is loaded only when at least one project and a profession are set in the
		// filter.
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
			// Persons with a classGroup go into their team, keyed by user. If the same user
			// appears twice in one team, the later isLeader value wins. Persons without a
			// classGroup count as engineers.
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
		DeleteServiceHelper.delete("sfc_dailypersongroup", new QFilter[]{qFilter});
		DeleteServiceHelper.delete("sfc_dailyplanpersons", new QFilter[0]);

		DynamicObject classGroup = BusinessDataServiceHelper.loadSingleFromCache(
				"sfc_dailypersongroup", "id", new QFilter[]{new QFilter("name",  "=", ResManager.loadKDString("班组", "DailyPlanEdit_25", "mmc-sfc-formplugin", new Object[0]))});
		// 新建班组
		Map<Object, DynamicObject> teams = BusinessDataServiceHelper.loadFromCache("mpdm_classgroup", "id, number, name", new QFilter[]{new QFilter("id", "in", teamGroups.keySet())});
		List<DynamicObject> addTeams = new ArrayList<>(10);
		for (Map.Entry<Object, DynamicObject> team : teams.entrySet()){
			DynamicObject group =  BusinessDataServiceHelper.newDynamicObject("sfc_dailypersongroup");
			group.set("number", team.getValue().get("number"));
			group.set("name", team.getValue().get("name"));
			group.set("status", "C");
			group.set("enable", "1");
			// Each new team group hangs under the team root group.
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
		Map<Object, DynamicObject> loadUsers = BusinessDataServiceHelper.loadFromCache("mpdm_manuperson", "id, number, name", new QFilter[]{new QFilter("id", "in", users)});


		// The groups are loaded again after saving, so that persons point at the saved group
		// records, matched by team id.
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
			// An engineer's number is prefixed, e.g. "engineer-P001". A team member's number is
			// the team number and the person number, e.g. "T01-P001".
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
			// Teams whose group was not saved (no matching mpdm_classgroup) are skipped together
			// with their members.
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
	/**
	 * Reads the saved persons back. Groups with a team name fill the teamno combo and the page
	 * cache. Persons in groups without a team name, such as the engineer root, fill the engineers
	 * entry.
	 */
	private void getPresorted() {
		DynamicObjectCollection persons = QueryServiceHelper.query("sfc_dailyplanpersons", "group, person,person.name, person.user.number", new QFilter[0]);
		// 数据 内层map：id name number
		Map<Long, List<Map<String, String>>> personMap = new HashMap<>(16);
		for (DynamicObject person : persons) {
			//id，name, number
			Map<String, String> personDetail = new HashMap<>(2);
			personDetail.put("id", person.get("person").toString());
			personDetail.put("name", person.getString("person.name"));
			personDetail.put("number", person.getString("person.user.number"));
			// merge appends to the list of an existing group instead of replacing it.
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
			// The first team is selected by default, so showPresortTeam has a key to look up.
			this.getModel().setValue("teamno", comboItems.get(0).getValue());
		}

		TableValueSetter engSetter = new TableValueSetter(new String[]{"engrname", "engrno", "engrid"});
		for (Map.Entry<Long, List<Map<String, String>>> personEntry : personMap.entrySet()) {
			String groupName = groupMap.get(personEntry.getKey());
			if (Objects.nonNull(groupName)){
				// The cache key is the group id as a string, which is also the combo item value.
				// This is how showPresortTeam finds members by the selected teamno.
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
		AbstractFormDataModel dataModel = (AbstractFormDataModel)this.getModel();
		// Rows are rebuilt between beginInit and endInit, so the view is refreshed explicitly
		// afterwards.
		dataModel.beginInit();
		if (dataModel.getEntryRowCount("teamsentity") != 0) {
			dataModel.deleteEntryData("teamsentity");
		}
		String teamDetail = this.getPageCache().get((String) this.getModel().getValue("teamno"));
		// When no team is selected or the cache has no entry for it, the members entry is left
		// empty.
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
		QFilter manuPersonFilter = new QFilter("user", "=", 13466739L);
		DynamicObject manuPerson = BusinessDataServiceHelper.loadSingleFromCache("mpdm_manuperson", "id", manuPersonFilter.toArray());
		// Returns null when no manufacturing person matches, and the caller then skips that
		// project.
		if (manuPerson == null) {
			return null;
		}
		// The data array holds one entry without classGroup, whose user is the found person's
		// primary key, so that person is treated as an engineer.
		String result = String.format("{\"data\":[{\"billNo\":\"sortest-02\",\"dispatchArea\":0,\"endTime\":1663233075000,\"id\":1510227407078957056,\"isLeader\":false,\"materialMtcInfo\":0,\"project\":[1485528408870904832],\"projectRole\":1507143586443956224,\"remark\":\"\",\"resourceplan\":0,\"startTime\":1663233075000,\"user\":%1$s,\"workGroup\":1510221445899232256,\"workPercent\":0,\"workRemark\":\"\",\"workType\":1494264426163872768}],\"success\":true,\"errInfo\":null}", manuPerson.getPkValue());
		return JSON.parseObject(result);
	}
}
