/*
 * Works on daily task plans for the current manufacturing person. It finds the person, their class
 * group and their profession, reads the plans selected in a list, and moves tasks through begin,
 * handover, confirm, reject or return, finish, check and recheck. One rule is shared by
 * getUserRows, setPersons and isGivenBack: an allocation row belongs to a person only when its
 * userincharge id matches, and it counts only while it is neither rejected nor returned. A plan's
 * time span, persons in charge and check users are derived from its plan rows and allocation rows,
 * and are recomputed only by updatePlanTimeAndUser and updateCheckUser. Most methods only change
 * plans in memory; updateResStatus and pushDailyAndSave save, and checkPermission refuses by
 * throwing.
 */
package kd.mmc.sfc.common.mydailyplan;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.math.NumberUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 我的日历计划：当前人员、班组、专业，检验规则，权限，任务的开工、移交、确认、完工、检验与复检。
 *
 * Allocation rows (planentryentity.allocsubentryentity): issure A confirmed, B to be confirmed, C
 * rejected, D returned (C and D no longer count as the person's work); jobsrctype A own, B assigned, C
 * handed over. Operation rows (oprentryentity): status A not begun, B begun, H finished, F checked. Task
 * status: A not begun, B begun, C done (every operation checked).
 */
public class MydailyPlanUtils {

	/**
	 * Entity key of the daily task plan, used by every load and query in this class.
	 */
	private static final String DAILYPLAN = "sfc_dailyplan";

	private static final String MANUPERSON = "mpdm_manuperson";

	/**
	 * Resource app id passed to ResManager.loadKDString for every message.
	 */
	private static final String APP = "mmc-sfc-formplugin";

	private MydailyPlanUtils() {
	}

	/**
	 * 当前用户对应的生产人员，没有时为 null
	 */
	public static DynamicObject getCurrentUser() {
		// The person is found through the current platform user id. isinspector is loaded so that
		// isCheckUser can read it.
		return BusinessDataServiceHelper.loadSingle(MANUPERSON, "id,number,name,user,professiona,isinspector",
				new QFilter[] { new QFilter("user", "=", RequestContext.get().getCurrUserId()) });
	}

	public static long getCurrentUserOrgId() {
		// This is the org of the request context, not the person's own org.
		return RequestContext.get().getOrgId();
	}

	/**
	 * 人员所在班组（含成员分录），没有时为 null
	 */
	public static DynamicObject getClassgroup(DynamicObject person) {
		if (person == null) {
			return null;
		}
		// The group is found through membership: a member row whose manuperson is the given
		// person.
		return BusinessDataServiceHelper.loadSingle("mpdm_classgroup", "id,number,name,entryentity.manuperson",
				new QFilter[] { new QFilter("entryentity.manuperson", "=", person.getPkValue()) });
	}

	/**
	 * 人员的专业
	 */
	public static DynamicObject getIndustry(DynamicObject person) {
		return person == null ? null : person.getDynamicObject("professiona");
	}

	/**
	 * 当前用户是否检验人员
	 */
	public static boolean isCheckUser() {
		DynamicObject person = getCurrentUser();
		// A user who is not a manufacturing person counts as not an inspector.
		return person != null && person.getBoolean("isinspector");
	}

	/**
	 * The platform users of the inspectors among the persons that pass the filter.
	 */
	public static List<Long> getCheckuserIdList(QFilter filter) {
		List<Long> users = new ArrayList<Long>(16);
		// The caller's filter is ANDed with isinspector = true, and only the user column is read.
		for (DynamicObject row : QueryServiceHelper.query(MANUPERSON, "user",
				new QFilter[] { filter, new QFilter("isinspector", "=", Boolean.TRUE) })) {
			users.add(row.getLong("user"));
		}
		return users;
	}

	/**
	 * The chosen persons that are not yet check users.
	 */
	public static Set<Long> getCheckUserSet(DynamicObjectCollection mulcheckuser, Set<Long> chosen) {
		// Works on an ordered copy, so the chosen set is left untouched. For example, chosen {1,
		// 2, 3} with 2 already in mulcheckuser gives {1, 3}.
		Set<Long> added = new LinkedHashSet<Long>(chosen);
		for (DynamicObject row : mulcheckuser) {
			DynamicObject person = row.getDynamicObject("fbasedataid");
			if (person != null) {
				added.remove(person.getPkValue());
			}
		}
		return added;
	}

	/**
	 * 分派行的责任人及其班组
	 */
	public static void setUserInfo(DynamicObject allocRow, DynamicObject person) {
		allocRow.set("userincharge", person);
		// A null person gives a null group, so both fields are cleared.
		allocRow.set("classgroup", getClassgroup(person));
	}

	/**
	 * The value of a multi-basedata field of the form, one row per base data id.
	 */
	public static DynamicObjectCollection getMulBaseDataDyColl(String formId, Set<Object> ids, String fieldKey,
			String baseEntityId) {
		// The field must be a MulBasedataProp on the form, otherwise the cast fails. Rows are
		// built from its item type so the result can be assigned to that field.
		MulBasedataProp prop = (MulBasedataProp) EntityMetadataCache.getDataEntityType(formId).getProperty(fieldKey);
		DynamicObjectType type = prop.getDynamicCollectionItemPropertyType();
		DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
		// Ids that load nothing give no row, and rows follow the order of the loaded values.
		for (DynamicObject base : BusinessDataServiceHelper.loadFromCache(ids.toArray(), baseEntityId).values()) {
			DynamicObject row = new DynamicObject(type);
			row.set("fbasedataid", base);
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Refuses (throws) when the current user lacks the permission item on the entity in the plan's org.
	 */
	public static void checkPermission(String permKey, String entityId, long dailyPlanId) {
		DynamicObject plan = BusinessDataServiceHelper.loadSingle(dailyPlanId, DAILYPLAN, "billno,taskname,org");
		// If the plan is missing, the request org is checked instead and the message names the raw
		// id.
		long orgId = plan == null ? getCurrentUserOrgId() : plan.getLong("org_id");
		// The result is compared with 1, and any other result throws with the task name and the
		// permission key.
		if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, "sfc",
				entityId, permKey) != 1) {
			throw new KDBizException(String.format(ResManager.loadKDString("当前用户没有任务“%1$s”的“%2$s”权限。",
					"MydailyPlanUtils_0", APP), plan == null ? dailyPlanId : plan.getString("taskname"), permKey));
		}
	}

	public static Map<Object, DynamicObject> queryMydailyPlan(Set<Object> ids, String selectors) {
		// Results are keyed by pk in load order; ids that find no plan are simply absent.
		return toMap(BusinessDataServiceHelper.load(DAILYPLAN, selectors,
				new QFilter[] { new QFilter("id", "in", ids) }));
	}

	public static String getSelectPro() {
		// Full selector list for a plan and its plan, allocation and operation rows. It is used by
		// getMydailyPlans and isTaskBegin.
		return "billno,taskname,tasksrctype,taskstatus,org,createtime,begintime,endtime,actualstarttime,"
				+ "actualendtime,muluserincharge,mulcheckuser,resstatus,"
				+ "planentryentity.planstarttime,planentryentity.planendtime,planentryentity.actualstarttime,"
				+ "planentryentity.actualendtime,allocsubentryentity.userincharge,allocsubentryentity.rolenumber,"
				+ "allocsubentryentity.studystatus,allocsubentryentity.classgroup,allocsubentryentity.jobsrctype,"
				+ "allocsubentryentity.issure,allocsubentryentity.handoveruser,allocsubentryentity.begintime,"
				+ "allocsubentryentity.endtime,oprentryentity.orderno,oprentryentity.workcardtitle,"
				+ "oprentryentity.processgroup,oprentryentity.profession,oprentryentity.stage,oprentryentity.project,"
				+ "oprentryentity.status,oprentryentity.finishworkuser,oprentryentity.checkworkuser,"
				+ "oprentryentity.recheckworkuser,oprentryentity.finishtime,oprentryentity.checktime,"
				+ "oprentryentity.rechecktime,oprentryentity.worklog,oprentryentity.mroorderid,"
				+ "oprentryentity.mroentryid";
	}

	public static String getSelectProRes() {
		// Holds exactly the fields that updateResStatus reads: org, resstatus, and each
		// operation's order number and project.
		return "id,org,resstatus,oprentryentity.orderno,oprentryentity.project";
	}

	/**
	 * The plans selected in the list (isList) or in the parent list of a dialog.
	 */
	public static Map<Object, DynamicObject> getMydailyPlans(IFormView view, boolean isList) {
		return queryMydailyPlan(getMydailyPlanIdSet(view, isList, true), getSelectPro());
	}

	/**
	 * The selected plan ids (isBill) or operation entry ids, of the list (isList) or of the parent list.
	 */
	public static Set<Object> getMydailyPlanIdSet(IFormView view, boolean isList, boolean isBill) {
		// For a dialog, the selection is read from the parent view, which has to hold the
		// billlistap list.
		IFormView listView = isList ? view : view.getParentView();
		BillList billList = listView.getControl("billlistap");
		Set<Object> ids = new LinkedHashSet<Object>(16);
		for (ListSelectedRow row : billList.getSelectedRows()) {
			// The set drops duplicates and keeps selection order, so two selected entries of one
			// plan give a single plan id.
			ids.add(isBill ? row.getPrimaryKeyValue() : row.getEntryPrimaryKeyValue());
		}
		return ids;
	}

	/**
	 * The plans that have an operation of each order number, by order number.
	 */
	public static Map<String, List<DynamicObject>> queryOrderMydailyPlan(Set<Object> ordernos, String selectors) {
		Map<String, List<DynamicObject>> orderPlans = new HashMap<String, List<DynamicObject>>(16);
		// The query only narrows down the plans; each operation is then checked again. ordernos
		// must hold String values for contains to match.
		for (DynamicObject plan : BusinessDataServiceHelper.load(DAILYPLAN, selectors,
				new QFilter[] { new QFilter("oprentryentity.orderno", "in", ordernos) })) {
			for (DynamicObject oprentry : plan.getDynamicObjectCollection("oprentryentity")) {
				String orderno = oprentry.getString("orderno");
				if (ordernos.contains(orderno)) {
					List<DynamicObject> plans = orderPlans.computeIfAbsent(orderno, k -> new ArrayList<>(4));
					// A plan with several operations of the same order is listed only once under
					// that order.
					if (!plans.contains(plan)) {
						plans.add(plan);
					}
				}
			}
		}
		return orderPlans;
	}

	/**
	 * A done task can be neither begun nor reported ("开"/"收" 工); the message names them.
	 */
	public static boolean valWorkStatus(Map<Object, DynamicObject> plans, IFormView view, String verb) {
		StringBuilder err = new StringBuilder();
		for (DynamicObject plan : plans.values()) {
			// Only status C blocks. verb goes into the message, so "开" gives 不能开工.
			if ("C".equals(plan.getString("taskstatus"))) {
				err.append(String.format(ResManager.loadKDString("任务“%1$s”已完工，不能%2$s工。", "MydailyPlanUtils_1", APP),
						plan.getString("taskname"), verb));
			}
		}
		// Every done task is gathered into one tip, and false is returned if there is any.
		if (err.length() > 0) {
			view.showTipNotification(err.toString());
			return false;
		}
		return true;
	}

	/**
	 * Begins the person's work on each plan, on a row of each plan row (a new own row where the person has
	 * none); returns the persons and plans refused (rejected or returned before), or "".
	 */
	public static String beginWork(DynamicObject[] plans, DynamicObject person, Date now) {
		// A problem is returned as text rather than thrown; an empty string means every plan was
		// begun.
		if (person == null) {
			return ResManager.loadKDString("当前用户不是生产人员。", "MydailyPlanUtils_2", APP);
		}
		StringBuilder err = new StringBuilder();
		for (DynamicObject plan : plans) {
			// A single rejected or returned row of the person on any plan row blocks the whole
			// plan. The plan is skipped and the remaining plans still go ahead.
			if (isGivenBack(plan, person)) {
				err.append(String.format(ResManager.loadKDString("%1$s已拒绝或退回任务“%2$s”，不能开工。", "MydailyPlanUtils_5",
						APP), person.getString("name"), plan.getString("taskname")));
				continue;
			}
			for (DynamicObject pentity : plan.getDynamicObjectCollection("planentryentity")) {
				List<DynamicObject> rows = getUserRows(pentity, person);
				// The new own row gets the person and their group here, and is confirmed in the
				// loop below.
				if (rows.isEmpty()) {
					DynamicObject row = pentity.getDynamicObjectCollection("allocsubentryentity").addNew();
					setUserInfo(row, person);
					rows.add(row);
				}
				for (DynamicObject row : rows) {
					// An existing begin time is kept, so beginning again does not move the first
					// start. issure is always set to A, which also confirms a pending handover row
					// (B).
					if (row.getDate("begintime") == null) {
						row.set("begintime", now);
					}
					row.set("issure", "A");
				}
				// Actual start times on plan rows and on the plan are set only the first time.
				if (pentity.getDate("actualstarttime") == null) {
					pentity.set("actualstarttime", now);
				}
			}
			// Only a not-begun task becomes begun; any other status is left as it is.
			if ("A".equals(plan.getString("taskstatus"))) {
				plan.set("taskstatus", "B");
			}
			if (plan.getDate("actualstarttime") == null) {
				plan.set("actualstarttime", now);
			}
			for (DynamicObject oprentry : plan.getDynamicObjectCollection("oprentryentity")) {
				// Operations not yet begun become begun, while finished and checked ones keep
				// their status.
				if ("A".equals(oprentry.getString("status"))) {
					oprentry.set("status", "B");
				}
			}
		}
		return err.toString();
	}

	/**
	 * Moves the giver's allocation rows to the receiver, who has to confirm them.
	 */
	public static void handoverWork(DynamicObject plan, DynamicObject from, DynamicObject to) {
		// The receiver's group is loaded once for all plan rows.
		DynamicObject group = getClassgroup(to);
		for (DynamicObject pentity : plan.getDynamicObjectCollection("planentryentity")) {
			DynamicObjectCollection allocs = pentity.getDynamicObjectCollection("allocsubentryentity");
			// Checked per plan row. If the receiver already has a live row, the giver's rows are
			// removed. Otherwise the giver's first row is handed over and any further giver rows
			// are removed. For example, a giver with two rows and a receiver with none leaves one
			// row, for the receiver, with issure B.
			boolean received = !getUserRows(pentity, to).isEmpty();
			for (DynamicObject row : getUserRows(pentity, from)) {
				if (received) {
					allocs.remove(row);
					continue;
				}
				row.set("userincharge", to);
				row.set("classgroup", group);
				row.set("handoveruser", from);
				row.set("jobsrctype", "C");
				row.set("issure", "B");
				// The times are cleared so that the receiver's own begin sets a fresh begin time,
				// since beginWork only fills an empty one.
				row.set("begintime", null);
				row.set("endtime", null);
				received = true;
			}
		}
	}

	/**
	 * makesure confirms, reject rejects and returnwork returns the person's allocation rows.
	 */
	public static void rejectWork(DynamicObject plan, DynamicObject person, String opKey) {
		// Any opKey other than makesure or reject gives D, so returnwork and every unknown key
		// mean returned.
		String issure = "makesure".equals(opKey) ? "A" : "reject".equals(opKey) ? "C" : "D";
		for (DynamicObject pentity : plan.getDynamicObjectCollection("planentryentity")) {
			// Only live rows change; a row already rejected or returned keeps its first outcome.
			for (DynamicObject row : getUserRows(pentity, person)) {
				row.set("issure", issure);
			}
		}
	}

	/**
	 * The task's time span from its plan rows, and its persons in charge from the allocation rows.
	 */
	public static void updatePlanTimeAndUser(DynamicObject plan) {
		Date begin = null;
		Date end = null;
		for (DynamicObject pentity : plan.getDynamicObjectCollection("planentryentity")) {
			Date start = pentity.getDate("planstarttime");
			Date finish = pentity.getDate("planendtime");
			// Keeps the earliest non-null start and the latest non-null end. For example, rows
			// 8:00–10:00 and 9:00–12:00 give 8:00–12:00. With no dated rows both stay null.
			begin = start != null && (begin == null || start.before(begin)) ? start : begin;
			end = finish != null && (end == null || finish.after(end)) ? finish : end;
		}
		plan.set("begintime", begin);
		plan.set("endtime", end);
		setPersons(plan, "muluserincharge", false);
	}

	/**
	 * Check users are the inspectors among the persons in charge.
	 */
	public static void updateCheckUser(DynamicObject[] plans) {
		for (DynamicObject plan : plans) {
			// isinspector is read from each userincharge object held on the allocation rows.
			setPersons(plan, "mulcheckuser", true);
		}
	}

	/**
	 * Resource readiness of each plan's orders from the resource-ready service: A when a resource of one
	 * of them is not ready, B when one is partly ready, else C; saved.
	 */
	@SuppressWarnings("unchecked")
	public static void updateResStatus(DynamicObject[] plans) {
		// Plans are grouped by org because each service call takes a single org.
		Map<Long, List<DynamicObject>> orgPlans = new HashMap<Long, List<DynamicObject>>(4);
		for (DynamicObject plan : plans) {
			orgPlans.computeIfAbsent(plan.getLong("org_id"), k -> new ArrayList<>(16)).add(plan);
		}
		List<DynamicObject> changed = new ArrayList<DynamicObject>(16);
		String[] keys = { "materialstatussum", "toolstatussum", "filestatussum", "technicalstatussum",
				"workcardstatussum" };
		for (Map.Entry<Long, List<DynamicObject>> entry : orgPlans.entrySet()) {
			Set<Long> projects = new HashSet<Long>(16);
			Set<String> billNos = new HashSet<String>(16);
			for (DynamicObject plan : entry.getValue()) {
				for (DynamicObject oprentry : plan.getDynamicObjectCollection("oprentryentity")) {
					billNos.add(oprentry.getString("orderno"));
					if (oprentry.getDynamicObject("project") != null) {
						projects.add((Long) oprentry.getDynamicObject("project").getPkValue());
					}
				}
			}
			// Arguments are the org id, the project ids, the order numbers and "0". The per-order
			// summary rows are read from the result's suminfo list.
			Map<String, List<Map<String, Object>>> res = (Map<String, List<Map<String, Object>>>) DispatchServiceHelper
					.invokeBizService("mmc", "pom", "ResReadyDetaiService", "queryResReadyDetailMroOrderNum",
							new Object[] { entry.getKey(), new ArrayList<>(projects), new ArrayList<>(billNos), "0" });
			Map<String, String> orderStatus = new HashMap<String, String>(16);
			for (Map<String, Object> row : res.get("suminfo")) {
				// Starts at C, or at the status already merged for the same order. An A in any
				// key, or an earlier A, gives A; otherwise a B gives B; otherwise the status
				// stays. For example, (C,B,C,C,C) followed by an all-C row for the same order
				// gives B.
				String status = orderStatus.getOrDefault((String) row.get("checkebill"), "C");
				for (String key : keys) {
					Object value = row.get(key);
					status = "A".equals(value) || "A".equals(status) ? "A" : "B".equals(value) ? "B" : status;
				}
				orderStatus.put((String) row.get("checkebill"), status);
			}
			for (DynamicObject plan : entry.getValue()) {
				String status = null;
				for (DynamicObject oprentry : plan.getDynamicObjectCollection("oprentryentity")) {
					String order = orderStatus.get(oprentry.getString("orderno"));
					// A plan takes the smallest letter among its orders, with A < B < C. Orders
					// the service did not return are ignored, and a plan with none of them known
					// keeps its status.
					status = order == null ? status : status == null || order.compareTo(status) < 0 ? order : status;
				}
				if (status != null && !status.equals(plan.getString("resstatus"))) {
					plan.set("resstatus", status);
					changed.add(plan);
				}
			}
		}
		// Only plans whose status changed are saved, and the array may be empty.
		SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
	}

	public static boolean isNeedReCheck(DynamicObject stage) {
		return stage != null && stage.getBoolean("isrecheck");
	}

	public static boolean isNeedIPI(DynamicObject stage) {
		return stage != null && stage.getBoolean("isipi");
	}

	/**
	 * The current user reports the order's operations: ("H", false) finished, ("H", true) checked and
	 * waiting for recheck, ("F", false) checked, ("F", true) rechecked. Who and when is kept once.
	 */
	public static void setFinishStatus(List<DynamicObject> plans, String orderno, String status, Date now,
			Boolean recheck) {
		// May be null when the user is not a manufacturing person; the who-fields are then set to
		// null.
		DynamicObject user = getCurrentUser();
		for (DynamicObject plan : plans) {
			for (DynamicObject oprentry : plan.getDynamicObjectCollection("oprentryentity")) {
				if (!orderno.equals(oprentry.getString("orderno"))) {
					continue;
				}
				String current = oprentry.getString("status");
				// recheck is unboxed here, so it must not be null.
				if ("H".equals(status) && !recheck) {
					// A second finish report leaves an operation that is already finished or
					// checked unchanged, so the first finisher and time are kept.
					if (!"H".equals(current) && !"F".equals(current)) {
						oprentry.set("status", status);
						oprentry.set("finishworkuser", user);
						oprentry.set("finishtime", now);
					}
				} else if ("F".equals(status) && recheck) {
					// Each recheck overwrites the recheck user and time.
					oprentry.set("status", status);
					oprentry.set("recheckworkuser", user);
					oprentry.set("rechecktime", now);
				} else {
					// The other combinations (H with recheck, F without) set the status, and keep
					// the checker and time of the first check only.
					oprentry.set("status", status);
					if (oprentry.get("checkworkuser") == null) {
						oprentry.set("checkworkuser", user);
						oprentry.set("checktime", now);
					}
				}
			}
		}
	}

	/**
	 * A report of the user on the order: the log goes to the reported operations, and the user's end
	 * time to the plans that have one.
	 */
	public static void setFinishTime(List<DynamicObject> plans, Date now, DynamicObject user, String orderno,
			String finishlog, Set<Long> successEntryIds) {
		for (DynamicObject plan : plans) {
			boolean reported = false;
			for (DynamicObject oprentry : plan.getDynamicObjectCollection("oprentryentity")) {
				// Only operations of the order whose id is among successEntryIds count. getLong
				// gives a boxed Long for the Set<Long> lookup.
				if (orderno.equals(oprentry.getString("orderno"))
						&& successEntryIds.contains(oprentry.getLong("id"))) {
					reported = true;
					setWorkLog(oprentry, finishlog);
				}
			}
			if (reported) {
				// A null log makes setWorkLog skip, so the per-operation logs just written are not
				// overwritten by this pass over the whole plan.
				setFinishTime(plan, now, user, null);
			}
		}
	}

	/**
	 * After a check: the log goes to the order's operations, and a plan whose operations are all checked
	 * is done.
	 */
	public static void setFinishTime(List<DynamicObject> plans, Date now, String orderno, String finishlog) {
		for (DynamicObject plan : plans) {
			boolean done = true;
			for (DynamicObject oprentry : plan.getDynamicObjectCollection("oprentryentity")) {
				if (orderno.equals(oprentry.getString("orderno"))) {
					setWorkLog(oprentry, finishlog);
				}
				// Covers every operation of the plan, not only the order's. A plan with no
				// operations counts as done, because done starts as true.
				done = done && "F".equals(oprentry.getString("status"));
			}
			if (done) {
				plan.set("taskstatus", "C");
				plan.set("actualendtime", now);
				for (DynamicObject pentity : plan.getDynamicObjectCollection("planentryentity")) {
					// Plan rows that already have an actual end keep it.
					if (pentity.getDate("actualendtime") == null) {
						pentity.set("actualendtime", now);
					}
				}
			}
		}
	}

	/**
	 * Ends the user's begun work on the plan.
	 */
	public static void setFinishTime(DynamicObject plan, Date now, DynamicObject user, String finishlog) {
		for (DynamicObject pentity : plan.getDynamicObjectCollection("planentryentity")) {
			for (DynamicObject row : pentity.getDynamicObjectCollection("allocsubentryentity")) {
				// Only the user's open rows, begun and not ended, are closed; rows never begun
				// stay untouched.
				if (isPerson(row, user) && row.getDate("begintime") != null && row.getDate("endtime") == null) {
					row.set("endtime", now);
				}
			}
		}
		for (DynamicObject oprentry : plan.getDynamicObjectCollection("oprentryentity")) {
			// A blank log leaves every operation's existing log as it is.
			setWorkLog(oprentry, finishlog);
		}
	}

	/**
	 * 显示异常信息: the reported orders whose operation is marked as an exception.
	 */
	public static void unusualInfo(IFormView view, IDataModel model) {
		Set<Object> entryIds = new HashSet<Object>(16);
		for (DynamicObject row : model.getEntryEntity("billentry")) {
			if (row.getBoolean("isselect")) {
				// billentryid holds the operation entry id of each selected report row.
				entryIds.add(row.get("billentryid"));
			}
		}
		// Sorted and free of duplicates, so the message lists each order once, in order.
		Set<String> ordernos = new TreeSet<String>();
		for (DynamicObject row : QueryServiceHelper.query(DAILYPLAN, "oprentryentity.orderno",
				new QFilter[] { new QFilter("oprentryentity.id", "in", entryIds),
						new QFilter("oprentryentity.isoprexception", "=", Boolean.TRUE) })) {
			ordernos.add(row.getString("oprentryentity.orderno"));
		}
		if (!ordernos.isEmpty()) {
			// The tip appears on the parent view, not on this dialog.
			view.getParentView().showTipNotification(String.format(
					ResManager.loadKDString("工单%s存在制造异常。", "MydailyPlanUtils_3", APP), String.join(",", ordernos)));
		}
	}

	public static void showForm(String formId, IFormView view, CloseCallBack closeCallBack) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(formId);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(closeCallBack);
		view.showForm(showParameter);
	}

	public static void refreshList(IFormView view) {
		BillList billList = view.getControl("billlistap");
		billList.refresh();
	}

	/**
	 * Audited technics of the user's org, with operations of the user's profession when there is one.
	 */
	public static QFilter getManuftechQFilter() {
		// Only technics of the request org with billstatus C are matched.
		QFilter filter = new QFilter("org", "=", getCurrentUserOrgId()).and("billstatus", "=", "C");
		DynamicObject industry = getIndustry(getCurrentUser());
		if (industry != null) {
			// Adds a condition on the operation entry's profession when the current person has
			// one.
			filter.and("oprentryentity.oprprofessiona", "=", industry.getPkValue());
		}
		return filter;
	}

	/**
	 * The names of the current user's begun tasks of another source type.
	 */
	public static Set<String> isTaskBegin(String tasksrctype) {
		Set<String> names = new TreeSet<String>();
		DynamicObject person = getCurrentUser();
		if (person == null) {
			return names;
		}
		// The query narrows down to begun tasks of another source type where the person appears.
		// The rows are then checked again for the person's live rows that are begun but not ended.
		for (DynamicObject plan : BusinessDataServiceHelper.load(DAILYPLAN, getSelectPro(),
				new QFilter[] { new QFilter("taskstatus", "=", "B"), new QFilter("tasksrctype", "!=", tasksrctype),
						new QFilter("planentryentity.allocsubentryentity.userincharge", "=", person.getPkValue()) })) {
			for (DynamicObject pentity : plan.getDynamicObjectCollection("planentryentity")) {
				for (DynamicObject row : getUserRows(pentity, person)) {
					if (row.getDate("begintime") != null && row.getDate("endtime") == null) {
						names.add(plan.getString("taskname"));
					}
				}
			}
		}
		return names;
	}

	/**
	 * One task per picked technics, with the picked operations, planned as they are and allocated to the
	 * current user; saved.
	 */
	public static void pushDailyAndSave(Map<Object, List<Object>> billEntryIds, IFormView view) {
		// If the user is not a manufacturing person, each allocation row gets no person in charge
		// and no group.
		DynamicObject person = getCurrentUser();
		Date now = TimeServiceHelper.now();
		List<DynamicObject> plans = new ArrayList<DynamicObject>(16);
		// The keys are technics ids. Each value lists the picked operation entry ids, which
		// contains compares by equality with the operation pks.
		for (DynamicObject tech : BusinessDataServiceHelper.loadFromCache(billEntryIds.keySet().toArray(),
				"sfc_mromanuftech").values()) {
			List<Object> entryIds = billEntryIds.get(tech.getPkValue());
			// Non-numeric order id text becomes 0. When no order loads, the technics billno is
			// used as the order number.
			DynamicObject order = BusinessDataServiceHelper
					.loadSingle(NumberUtils.toLong(tech.getString("manufactureorderid")), "pom_mroorder");
			String orderno = order == null ? tech.getString("billno") : order.getString("billno");
			DynamicObject plan = BusinessDataServiceHelper.newDynamicObject(DAILYPLAN);
			plan.set("org", tech.get("org"));
			plan.set("taskname", orderno);
			plan.set("tasksrctype", "A");
			plan.set("createtime", now);
			for (DynamicObject opr : tech.getDynamicObjectCollection("oprentryentity")) {
				if (!entryIds.contains(opr.getPkValue())) {
					continue;
				}
				// Each picked operation adds one operation row and one plan row holding one
				// allocation row, so the two row lists line up by position.
				DynamicObject oprentry = plan.getDynamicObjectCollection("oprentryentity").addNew();
				oprentry.set("orderno", orderno);
				oprentry.set("workcardtitle", opr.getString("oprno"));
				oprentry.set("processgroup", opr.get("oprprocessgroup"));
				oprentry.set("profession", opr.get("oprprofessiona"));
				oprentry.set("project", tech.get("project"));
				oprentry.set("mroorderid", order == null ? 0L : order.getPkValue());
				DynamicObject pentity = plan.getDynamicObjectCollection("planentryentity").addNew();
				pentity.set("planstarttime", opr.getDate("oprplanbegintime"));
				pentity.set("planendtime", opr.getDate("oprplanfinishtime"));
				setUserInfo(pentity.getDynamicObjectCollection("allocsubentryentity").addNew(), person);
			}
			// The plan's span and persons in charge are derived first, then its check users from
			// those persons.
			updatePlanTimeAndUser(plan);
			updateCheckUser(new DynamicObject[] { plan });
			plans.add(plan);
		}
		// All plans are saved in one call, and the message counts one task per loaded technics.
		SaveServiceHelper.save(plans.toArray(new DynamicObject[0]));
		view.showSuccessNotification(String.format(
				ResManager.loadKDString("已生成%s个当日任务。", "MydailyPlanUtils_4", APP), plans.size()));
	}

	private static void setWorkLog(DynamicObject oprentry, String finishlog) {
		// A blank log never clears a log already there.
		if (StringUtils.isNotBlank(finishlog)) {
			oprentry.set("worklog", finishlog);
		}
	}

	private static boolean isPerson(DynamicObject row, DynamicObject person) {
		DynamicObject userincharge = row.getDynamicObject("userincharge");
		// Compared by the id field; a null person or a row without a person never matches.
		return person != null && userincharge != null && userincharge.getLong("id") == person.getLong("id");
	}

	/**
	 * The counterpart of getUserRows: true as soon as one of the person's rows is rejected (C) or
	 * returned (D).
	 */
	private static boolean isGivenBack(DynamicObject plan, DynamicObject person) {
		for (DynamicObject pentity : plan.getDynamicObjectCollection("planentryentity")) {
			for (DynamicObject row : pentity.getDynamicObjectCollection("allocsubentryentity")) {
				String issure = row.getString("issure");
				if (isPerson(row, person) && ("C".equals(issure) || "D".equals(issure))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The person's allocation rows of a plan row that are neither rejected nor returned.
	 */
	private static List<DynamicObject> getUserRows(DynamicObject pentity, DynamicObject person) {
		List<DynamicObject> rows = new ArrayList<DynamicObject>(4);
		for (DynamicObject row : pentity.getDynamicObjectCollection("allocsubentryentity")) {
			String issure = row.getString("issure");
			if (isPerson(row, person) && !"C".equals(issure) && !"D".equals(issure)) {
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * Fills the multi-basedata field with the persons of the plan's live allocation rows (inspectors only).
	 */
	private static void setPersons(DynamicObject plan, String fieldKey, boolean inspectors) {
		DynamicObjectCollection persons = plan.getDynamicObjectCollection(fieldKey);
		// The field is rebuilt from scratch. seen.add drops repeats, so each person is added once,
		// in row order.
		persons.clear();
		Set<Object> seen = new HashSet<Object>(16);
		for (DynamicObject pentity : plan.getDynamicObjectCollection("planentryentity")) {
			for (DynamicObject row : pentity.getDynamicObjectCollection("allocsubentryentity")) {
				DynamicObject person = row.getDynamicObject("userincharge");
				String issure = row.getString("issure");
				if (person != null && !"C".equals(issure) && !"D".equals(issure)
						&& (!inspectors || person.getBoolean("isinspector")) && seen.add(person.getPkValue())) {
					persons.addNew().set("fbasedataid", person);
				}
			}
		}
	}

	private static Map<Object, DynamicObject> toMap(DynamicObject[] plans) {
		// Keeps load order, so iterating the plans follows the order in which they were loaded.
		Map<Object, DynamicObject> map = new LinkedHashMap<Object, DynamicObject>(16);
		for (DynamicObject plan : plans) {
			map.put(plan.getPkValue(), plan);
		}
		return map;
	}
}
