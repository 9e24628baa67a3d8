/*
 * Keeps daily plans and their source maintenance-order tasks consistent in status. Plan operations
 * point to order tasks through mroorderid and mroentryid. filterSrcStatus reports operations whose
 * task is locked. updateSrcStatusByDailyPlan and updateOrderStatus push operation progress forward
 * onto those tasks. updateStatus recomputes a plan's own taskstatus, and getDailyPlanStatus turns
 * plan fields into a single display code. All loads go through loadPlans, which fetches only the
 * fields these methods read.
 */
package kd.mmc.sfc.common.dailyplan.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanStatusEntity;

/**
 * 当日任务状态：任务状态回写到来源检修工单的任务分录（pom_mroorder.treeentryentity.taskstatus）；日历中任务的显示状态
 */
public class DailyPlanStatusUtils {

	/**
	 * Order task statuses that allow no change from a daily plan: cancelled, paused, discarded.
	 */
	private static final List<String> LOCKED = Arrays.asList("E", "H", "J");

	/**
	 * Only static methods are offered, so no instance is created.
	 */
	private DailyPlanStatusUtils() {
	}

	/**
	 * The operation entries of the plans whose source order task may not be changed.
	 */
	public static List<Object> filterSrcStatus(Set<Object> planIds) {
		List<Object> locked = new ArrayList<Object>(16);
		DynamicObject[] plans = loadPlans(planIds);
		// Source statuses for all operations are fetched in one query, not once per entry.
		Map<Long, String> srcStatus = querySrcStatus(Arrays.asList(plans));
		for (DynamicObject plan : plans) {
			for (DynamicObject oprentry : plan.getDynamicObjectCollection("oprentryentity")) {
				// An entry whose source task is not found gets null here. LOCKED.contains(null) is
				// false, so such an entry is not reported as locked.
				if (LOCKED.contains(srcStatus.get(oprentry.getLong("mroentryid")))) {
					locked.add(oprentry.getPkValue());
				}
			}
		}
		return locked;
	}

	/**
	 * Carries the status of the given operation entries to their source order tasks: begun gives
	 * "B", finished or checked gives "C"; a task never goes back, and a locked task is left as is.
	 */
	public static void updateSrcStatusByDailyPlan(List<DynamicObject> plans, Set<Object> oprEntryIds) {
		Map<Long, String> target = new HashMap<Long, String>(16);
		Set<Object> orderIds = new HashSet<Object>(16);
		for (DynamicObject plan : plans) {
			for (DynamicObject oprentry : plan.getDynamicObjectCollection("oprentryentity")) {
				String status = oprentry.getString("status");
				// Status H or F maps to C, and B maps to B. Every other status maps to null and
				// leaves the task alone. For example "F" gives "C", and "A" is skipped.
				String taskstatus = "H".equals(status) || "F".equals(status) ? "C" : "B".equals(status) ? "B" : null;
				// Entries with mroentryid 0 have no source task. When two entries point to the
				// same task, the one seen last sets its target.
				if (taskstatus != null && oprentry.getLong("mroentryid") != 0L
						&& oprEntryIds.contains(oprentry.getPkValue())) {
					target.put(oprentry.getLong("mroentryid"), taskstatus);
					orderIds.add(oprentry.getLong("mroorderid"));
				}
			}
		}
		if (target.isEmpty()) {
			return;
		}
		// Each order is loaded once, however many of its tasks are targeted.
		Map<Object, DynamicObject> orders = BusinessDataServiceHelper.loadFromCache(orderIds.toArray(), "pom_mroorder");
		for (DynamicObject order : orders.values()) {
			for (DynamicObject task : order.getDynamicObjectCollection("treeentryentity")) {
				String taskstatus = target.get(task.getPkValue());
				String current = task.getString("taskstatus");
				// C is final, so B can raise a task to C but C is never lowered back to B.
				if (taskstatus != null && !LOCKED.contains(current) && !"C".equals(current)) {
					task.set("taskstatus", taskstatus);
				}
			}
		}
		// Every loaded order is saved, including one where no task actually changed.
		SaveServiceHelper.save(orders.values().toArray(new DynamicObject[0]));
	}

	/**
	 * Recomputes and saves the plans' task status: "C" when every operation is checked, "B" when
	 * someone began work, else "A".
	 */
	public static void updateStatus(Set<Object> planIds) {
		List<DynamicObject> changed = new ArrayList<DynamicObject>(16);
		for (DynamicObject plan : loadPlans(planIds)) {
			String status = getTaskStatus(plan);
			// Only plans whose status really changed are saved. With no changes an empty array is
			// passed.
			if (!status.equals(plan.getString("taskstatus"))) {
				plan.set("taskstatus", status);
				changed.add(plan);
			}
		}
		SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
	}

	/**
	 * Carries the status of every operation of the plans to their source order tasks.
	 */
	public static void updateOrderStatus(Set<Object> planIds) {
		// Every operation id is collected so that the oprEntryIds check inside
		// updateSrcStatusByDailyPlan admits all entries of these plans.
		List<DynamicObject> plans = Arrays.asList(loadPlans(planIds));
		Set<Object> oprEntryIds = new HashSet<Object>(16);
		for (DynamicObject plan : plans) {
			for (DynamicObject oprentry : plan.getDynamicObjectCollection("oprentryentity")) {
				oprEntryIds.add(oprentry.getPkValue());
			}
		}
		updateSrcStatusByDailyPlan(plans, oprEntryIds);
	}

	/**
	 * 日计划的显示状态，按日计划内码（Long）取：A 未下达，B 已下达，C 已开工，D 已完工，E 异常
	 */
	public static Map<Object, DailyPlanStatusEntity> getDailyPlanStatus(Set<Object> planIds) {
		// Ids with no matching plan are simply absent from the map. Keys are Long values from
		// getLong.
		Map<Object, DailyPlanStatusEntity> statusMap = new HashMap<Object, DailyPlanStatusEntity>(16);
		DynamicObjectCollection plans = QueryServiceHelper.query("sfc_dailyplan", "id, bizstatus, taskstatus, isexception",
				new QFilter[] { new QFilter("id", "in", planIds) });
		for (DynamicObject plan : plans) {
			String showStatus;
			// Checks go in priority order. An exception plan shows E even when its task is
			// finished, and a plan whose task has begun shows C whatever its bizstatus.
			if (plan.getBoolean("isexception")) {
				showStatus = "E";
			} else if ("C".equals(plan.getString("taskstatus"))) {
				showStatus = "D";
			} else if ("B".equals(plan.getString("taskstatus"))) {
				showStatus = "C";
			} else if ("B".equals(plan.getString("bizstatus"))) {
				showStatus = "B";
			} else {
				showStatus = "A";
			}
			statusMap.put(plan.getLong("id"), new DailyPlanStatusEntity(showStatus));
		}
		return statusMap;
	}

	private static String getTaskStatus(DynamicObject plan) {
		// A plan with no operations never counts as finished. Otherwise every operation must be F:
		// statuses F, F and B fail, and the plan falls through to the begin-time check.
		boolean finished = !plan.getDynamicObjectCollection("oprentryentity").isEmpty();
		for (DynamicObject oprentry : plan.getDynamicObjectCollection("oprentryentity")) {
			finished = finished && "F".equals(oprentry.getString("status"));
		}
		if (finished) {
			return "C";
		}
		// Any single allocation with a begin time is enough to mark the plan as begun.
		for (DynamicObject pentity : plan.getDynamicObjectCollection("planentryentity")) {
			for (DynamicObject alloc : pentity.getDynamicObjectCollection("allocsubentryentity")) {
				if (alloc.getDate("begintime") != null) {
					return "B";
				}
			}
		}
		return "A";
	}

	/**
	 * Only the listed fields are fetched. Reading another plan field in this class means adding it
	 * to this list.
	 */
	private static DynamicObject[] loadPlans(Set<Object> planIds) {
		return BusinessDataServiceHelper.load("sfc_dailyplan", "taskstatus,oprentryentity.status,"
				+ "oprentryentity.mroorderid,oprentryentity.mroentryid,planentryentity.allocsubentryentity.begintime",
				new QFilter[] { new QFilter("id", "in", planIds) });
	}

	/**
	 * Rows come back one per order task, keyed by the task id that operation entries store in
	 * mroentryid.
	 */
	private static Map<Long, String> querySrcStatus(List<DynamicObject> plans) {
		Set<Long> entryIds = new HashSet<Long>(16);
		for (DynamicObject plan : plans) {
			for (DynamicObject oprentry : plan.getDynamicObjectCollection("oprentryentity")) {
				entryIds.add(oprentry.getLong("mroentryid"));
			}
		}
		Map<Long, String> status = new HashMap<Long, String>(16);
		for (DynamicObject row : QueryServiceHelper.query("pom_mroorder", "treeentryentity.id,treeentryentity.taskstatus",
				new QFilter[] { new QFilter("treeentryentity.id", "in", entryIds) })) {
			status.put(row.getLong("treeentryentity.id"), row.getString("treeentryentity.taskstatus"));
		}
		return status;
	}
}
