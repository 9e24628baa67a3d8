/*
 * Reads and appends to daily work logs (sfc_dailyworklog), which are matched to orders by their
 * mroorderno field. queryDailyWorkLog loads the logs for a set of order numbers through the cache
 * and returns them keyed by primary key, the same map shape that addFinishWorkLog takes.
 * getHandEntrySelectors supplies a select list covering the handover entry. addFinishWorkLog only
 * changes the loaded objects in memory, so the new rows stay unsaved until the caller saves those
 * logs.
 */
package kd.mmc.sfc.common.worklog;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工单工作日志（sfc_dailyworklog）：完工记录与移交记录
 */
public class DailyWorkLogUtils {

	private static final String ENTITY = "sfc_dailyworklog";

	private DailyWorkLogUtils() {
	}

	/**
	 * The work logs of the given order numbers, by primary key.
	 */
	public static Map<Object, DynamicObject> queryDailyWorkLog(Set<Object> ordernos, String selectors) {
		return BusinessDataServiceHelper.loadFromCache(ENTITY, selectors,
				new QFilter[] { new QFilter("mroorderno", "in", ordernos) });
	}

	public static String getHandEntrySelectors() {
		return "id,billno,mroorderno,mroorderid,handentry,handentry.handdate,handentry.handprofession,"
				+ "handentry.hander,handentry.handmodel,handentry.reciveprofession,handentry.revicer,"
				+ "handentry.handcontent,handentry.dailyplanid";
	}

	/**
	 * Adds a finish row to the log of the reported row's order: A finished, B checked, C rechecked, D
	 * progress only.
	 */
	public static void addFinishWorkLog(DynamicObject user, Date now, Map<Object, DynamicObject> logs,
			DynamicObject finishRow) {
		String orderno = finishRow.getString("orderno");
		// Every log whose order number matches gets its own new row; logs of other orders are left
		// unchanged.
		for (DynamicObject log : logs.values()) {
			if (!orderno.equals(log.getString("mroorderno"))) {
				continue;
			}
			DynamicObject row = log.getDynamicObjectCollection("finishworkentry").addNew();
			row.set("recorddate", now);
			// The profession comes from the user's professiona field; with no user, both
			// profession and responser are null.
			row.set("profession", user == null ? null : user.get("professiona"));
			row.set("responser", user);
			// The checks run from the strongest flag down, so a row flagged both finished and
			// rechecked records C; with no flag set, the model stays D.
			String model = "D";
			if (finishRow.getBoolean("recheckfinish")) {
				model = "C";
			} else if (finishRow.getBoolean("checkfinish")) {
				model = "B";
			} else if (finishRow.getBoolean("finish")) {
				model = "A";
			}
			row.set("model", model);
			row.set("content", finishRow.getString("finishlog"));
			DynamicObjectCollection attachment = row.getDynamicObjectCollection("attachment");
			// Attachments are copied by reference: each new attachment row points at the same
			// fbasedataid as the source row.
			for (DynamicObject file : finishRow.getDynamicObjectCollection("attachment")) {
				attachment.addNew().set("fbasedataid", file.get("fbasedataid"));
			}
		}
	}
}
