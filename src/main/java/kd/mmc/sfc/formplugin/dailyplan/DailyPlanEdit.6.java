package kd.mmc.sfc.formplugin.dailyplan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mmc.sfc.business.dailyplan.DailyPlanBeanConvertHelper;
import kd.mmc.sfc.business.dailyplan.DailyPlanCustomControlHelper;
import kd.mmc.sfc.business.dailyplan.DailyPlanDataHelper;
import kd.mmc.sfc.business.dailyplan.DailyPlanHelper;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanStatusEntity;
import kd.mmc.sfc.common.dailyplan.utils.DailyPlanStatusUtils;

/**
 * 排产日历
 */
public class DailyPlanEdit extends AbstractFormPlugin implements HyperLinkClickListener, CellClickListener,
		TabSelectListener {

	private String taskName = "";

	private static final Log logger = LogFactory.getLog(DailyPlanEdit.class);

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
		// Only the bills created by this push are loaded.
		QFilter filter = new QFilter("id", "in", targetBillIds);
		filters.add(filter);
		// 查询生产任务
		DailyPlanBeanConvertHelper fieldHelper = new DailyPlanBeanConvertHelper();
		DynamicObject[] sfcDailyPlan = fieldHelper.getDataFromDB(filters);

		// Every task created by the push gets the same day dataIndex, the field taskName as its
		// text and the current person selection.
		for (int i = 0; i < sfcDailyPlan.length; i++) {
			String taskId = String.valueOf(sfcDailyPlan[i].get("id"));
			JSONObject taskJSON = buildMROTaskJSONObject(dataIndex, taskId, taskName);
			tasks.add(taskJSON);
		}

		return tasks;
	}

	/**
	 * Adds the selected taskentryentity rows as tasks for the day dataIndex, one task per
	 * dailyplanid.
	 */
	private void addTaskData(Long dataIndex, JSONArray tasks) {
		Map<String, JSONArray> mapTask = new HashMap<>(8);
		EntryGrid taskEntry = this.getView().getControl("taskentryentity");
		int[] selectRows = taskEntry.getSelectRows();
		if (tasks == null) {
			tasks = new JSONArray(10);
		}
		// For an empty list, duplicates among the selected rows are dropped via mapTask, and the
		// first row wins.
		if (tasks.isEmpty()) {
			// The page is marked unsaved ("0") only when rows are selected and the list was empty.
			if (selectRows.length > 0) {
				getPageCache().put("isSaved", "0");
			}
			for (int i = 0; i < selectRows.length; i++) {
				int rowIndex = selectRows[i];
				// Rows without a dailyplanid use "0" so Long.valueOf in buildTaskJSONObject
				// succeeds. All such rows share the id "0".
				String taskid = this.getModel().getValue("dailyplanid", rowIndex) == null ? "0"
						: this.getModel().getValue("dailyplanid", rowIndex).toString();
				String taskName = (String) this.getModel().getValue("taskname", rowIndex);
				JSONObject taskJSON = this.buildTaskJSONObject(dataIndex, taskid, taskName);
				if (!mapTask.containsKey(taskid)) {
					mapTask.put(taskid, taskJSON.getJSONArray("persons"));
					tasks.add(taskJSON);
				}
			}
		} else {
			// For a non-empty list, tasks already present are indexed by taskId so their rows are
			// skipped and their persons kept.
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
					tasks.add(taskJSON);
				}
			}
		}
	}

	/**
	 * Same rules as addTaskData for coorentryentity, using cordailyplanid and description, but
	 * isSaved is never touched.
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
					tasks.add(taskJSON);
				}
			}
		}
	}

	/**
	 * Same rules as addTaskData for abentryentity, using dailyplanidab and tasknameab, but isSaved
	 * is never touched.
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
					tasks.add(taskJSON);
				}
			}
		}
	}

	/**
	 * new JSONObject(true) keeps keys in insertion order. taskid must parse as a long, so rows
	 * without an id arrive as "0". "type" is set only when the helper returns one, and
	 * "backgroundColor" only when a status was found.
	 */
	private JSONObject buildTaskJSONObject(Long dataIndex, String taskid, String taskName) {
		JSONObject taskJson = new JSONObject(true);
		taskJson.put("text", taskName);
		taskJson.put("taskId", taskid);
		String taskType = DailyPlanHelper.getTaskType(taskid, dataIndex);
		if (taskType != null) {
			taskJson.put("type", taskType);
		}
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
		// Persons are the engineers and team members selected at this moment, not those of the
		// task row.
		JSONArray persons = new JSONArray();
		this.buildUserData(persons);
		taskJson.put("persons", persons);
		return taskJson;
	}

	/**
	 * This matches buildTaskJSONObject except that it never sets "type".
	 */
	private JSONObject buildMROTaskJSONObject(Long dataIndex, String taskid, String taskName) {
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

	/**
	 * Each selection is serialized to a string and put in a set, so identical id, name and type
	 * entries collapse. The same id under two names stays twice, and the output order is
	 * unspecified.
	 */
	private void buildUserData(JSONArray persons) {
		EntryGrid engrGrid = this.getView().getControl("engineersentity");
		DynamicObjectCollection engrEntity = this.getModel().getEntryEntity("engineersentity");
		Set<String> personSet = new HashSet<>(8);
		// Selected grid row indexes are used directly as indexes into the entry collection.
		for (int i : engrGrid.getSelectRows()) {
			DynamicObject engrRow = (DynamicObject) engrEntity.get(i);
			JSONObject person = new JSONObject();
			// A row with a null engrid or memberid throws at toString.
			person.put("personId", engrRow.get("engrid").toString());
			person.put("name", engrRow.get("engrname"));
			person.put("personType", "AAA");
			personSet.add(person.toJSONString());
		}
		EntryGrid teamGrid = this.getView().getControl("teamsentity");
		DynamicObjectCollection teamEntity = this.getModel().getEntryEntity("teamsentity");
		for (int i : teamGrid.getSelectRows()) {
			DynamicObject teamRow = (DynamicObject) teamEntity.get(i);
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

	/**
	 * Appends selected persons whose personId is not already in the array; existing entries are
	 * never changed or removed.
	 */
	private void addUserData(JSONArray persons) {
		// These are the ids present before this call; entries added below are not added to this
		// set.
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
			DynamicObject engrRow = (DynamicObject) engrEntity.get(i);
			JSONObject person = new JSONObject();
			person.put("personId", engrRow.get("engrid").toString());
			person.put("name", engrRow.get("engrname"));
			person.put("personType", "AAA");
			personSet.add(person.toJSONString());
		}
		EntryGrid teamGrid = this.getView().getControl("teamsentity");
		DynamicObjectCollection teamEntity = this.getModel().getEntryEntity("teamsentity");
		for (int i : teamGrid.getSelectRows()) {
			DynamicObject teamRow = (DynamicObject) teamEntity.get(i);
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
		JSONObject param = JSONObject.parseObject(eventArgs);
		String taskid = param.getString("taskId");
		Long taskTime = param.getLong("taskTime");
		// 遍历已添加的任务,与所点击的任务进行比较判断,相同则添加人员
		for (int k = 0; k < tasks.size(); k++) {
			JSONObject taskJSON = tasks.getJSONObject(k);
			Long dataTaskTime = taskJSON.getLong("taskTime");
			String dataTaskID = taskJSON.getString("taskId");
			// A task matches only on both taskId and taskTime, so the same task on another day is
			// left alone.
			if (taskTime.compareTo(dataTaskTime) == 0 && taskid.equals(dataTaskID)) {
				// 判断能否操作当前行
				if (this.checkRowTime(dataTaskTime)) {
					// A locked row ends the whole method, and later tasks are not checked.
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
				// Started or released tasks are refused with a tip before any backend delete.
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
		// -1 means no row was found. Seq is 1-based, so the row index is seq - 1. If several rows
		// match, the last one is removed and the others stay.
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
		// The auxiliary grid is searched independently, so a task can be removed from one grid,
		// both or neither.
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
		logger.info(String.format("projectIds:\n%1$s\nbillNos:\n%2$s\n",
				projectIds.toString(),
				billNos.toString()));
		Map<String, List<Map<String, Object>>> resDetailSum;
		try {
			// The first call passes the bill numbers and reads only "suminfo", the per-order,
			// per-project status totals.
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
			// The second call passes an empty bill list and reads only "equipmentsum", so
			// equipment status comes from project level rather than from each order.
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
		// "D" is the equipment status when no returned project is in projectIds; otherwise the
		// first match wins, and that one value goes to every row.
		String equipment = "D";
		for (Map<String, Object> equipmentInfo : equipments) {
			// projectnumber must come back as a Long; any other type makes this cast throw.
			if (projectIds.contains((Long) equipmentInfo.get("projectnumber"))) {
				equipment = (String) equipmentInfo.get("equipmentstatussum");
				break;
			}
		}
		// An empty "suminfo" is reported as a service failure, and this check runs only after both
		// calls have finished.
		if (resDetailResult.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("资源就绪服务调用失败", "DailyPlanEdit_61", "mmc-sfc-formplugin"));
			return;
		}
		Map<String, Map<String, String>> resource = new HashMap<>(6);
		for (Map<String, Object> result : resDetailResult) {
			// The key is the bill number with the project number appended, such as "WO001" and
			// 1001 giving "WO0011001". It has to match orderno plus the project pk built below.
			String key = (String) result.get("checkebill") + result.get("projectnumber");
			Map<String, String> value = new HashMap<String, String>();
			value.put("material", (String) result.get("materialstatussum"));
			value.put("equipment", equipment);
			value.put("tool", (String) result.get("toolstatussum"));
			value.put("file", (String) result.get("filestatussum"));
			value.put("techsupport", (String) result.get("technicalstatussum"));
			// These map keys are written straight into row fields by row.set, so each key must be
			// a field name of taskentryentity.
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
			// Rows without an order number or project were skipped above, so both parts of the key
			// are present here.
			String key = order + project.getPkValue();
			Map<String, String> status = resource.get(key);
			// 前台处理
			if (status != null) {
				for (Map.Entry<String, String> detail : status.entrySet()) {
					// A null status leaves that cell unchanged.
					if (Objects.isNull(detail.getValue())) {
						continue;
					}
					// The icon path is relative to domain.contextUrl, and a slash is added when
					// the base URL lacks a trailing one.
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
							imgUrl.append("icons/pc/state/hr_ refresh_22_22.png");
							break;
						// Any status other than A to D sets the cell to the bare base URL.
						default:
							break;
					}
					row.set(detail.getKey(), imgUrl.toString());
				}
			}
		}
		// The grid is refreshed once, after all selected rows are updated.
		this.getView().updateView("taskentryentity");
	}
}
