/*
 * After the operation's transaction commits, this collects the order numbers of ticked billentry
 * rows on every data entity and handles each distinct order in turn. For each order it loads the
 * matching sfc_dailyplan bills and pushes their started operation entries into process report
 * bills. It then stamps the report date and saves the reports. A failing order adds its message
 * and does not stop the remaining orders. The saved operation entry ids, the joined error text and
 * the formatted time are left as variables on the shared OperateOption, where the caller reads
 * them after the operation returns.
 */
package kd.mmc.sfc.opplugin.mydailyplan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 完工汇报确定（btnok）操作插件：按勾选行的工单推送并保存工序汇报单，结果交给 FinishworkEdit
 *
 */
public class FinishworkOp extends AbstractOperationServicePlugIn {

	/**
	 * Target entity number, used for the push, the metadata lookup when loading targets, and the
	 * save.
	 */
	private static final String REPORT = "sfc_processreportbill";

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// A single timestamp is taken once so every report's reportdate and the pushReportTime
		// variable carry the same instant.
		Date now = TimeServiceHelper.now();
		// 用户勾选行的工单号
		Set<String> ordernos = new LinkedHashSet<String>(16);
		// The LinkedHashSet drops repeated order numbers across entries and entities, so each
		// order is pushed once, in first-seen order.
		for (DynamicObject dataEntity : e.getDataEntities()) {
			for (DynamicObject billentry : dataEntity.getDynamicObjectCollection("billentry")) {
				if (billentry.getBoolean("isselect")) {
					ordernos.add(billentry.getString("orderno"));
				}
			}
		}
		// 汇报已保存的工序计划分录ID
		List<String> successEntryIds = new ArrayList<String>(16);
		// Messages are appended back to back with no separator; an empty builder means every order
		// succeeded.
		StringBuilder errorInfo = new StringBuilder();
		for (String orderno : ordernos) {
			// A null return means success; on success pushReport has already appended the saved
			// entry ids to successEntryIds.
			String error = this.pushReport(orderno, now, successEntryIds);
			if (error != null) {
				errorInfo.append(String.format(ResManager.loadKDString("工单%1$s推送工序汇报失败：%2$s", "FinishworkOp_0",
						"mmc-sfc-formplugin", new Object[0]), orderno, error));
			}
		}
		// The variables are set on the option of this operation so the form side can read the
		// outcome without a return value.
		OperateOption option = this.getOption();
		// Ids are joined with commas; when nothing was saved the value is an empty string.
		option.setVariableValue("pushReportSuccessEntryId", String.join(",", successEntryIds));
		option.setVariableValue("pushReportErrorInfo", errorInfo.toString());
		option.setVariableValue("pushReportTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
	}

	/**
	 * 由工单已开工的工序计划分录下推并保存工序汇报单，失败时返回信息
	 */
	private String pushReport(String orderno, Date now, List<String> successEntryIds) {
		// Each selected row addresses one operation entry of a plan, so the push converts only
		// those entries, not whole plans.
		List<ListSelectedRow> rows = new ArrayList<ListSelectedRow>(16);
		for (DynamicObject plan : BusinessDataServiceHelper.load("sfc_dailyplan",
				"id,oprentryentity.orderno,oprentryentity.status",
				new QFilter[] { new QFilter("oprentryentity.orderno", "=", orderno) })) {
			// The query filter matches plans that have at least one entry for the order, but a
			// loaded plan can also hold entries of other orders, so each entry's orderno is
			// checked again here.
			for (DynamicObject oprentry : plan.getDynamicObjectCollection("oprentryentity")) {
				// 未开工的工序不汇报
				if (orderno.equals(oprentry.getString("orderno")) && !"A".equals(oprentry.getString("status"))) {
					ListSelectedRow row = new ListSelectedRow(plan.getPkValue());
					row.setEntryPrimaryKeyValue(oprentry.getPkValue());
					rows.add(row);
				}
			}
		}
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber("sfc_dailyplan");
		pushArgs.setTargetEntityNumber(REPORT);
		pushArgs.setHasRight(true);
		pushArgs.setSelectedRows(rows);
		ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
		if (!pushResult.isSuccess()) {
			return pushResult.getMessage();
		}
		// The generated target bills are read back typed by the report's metadata so they can be
		// edited before saving.
		List<DynamicObject> reports = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
				EntityMetadataCache.getDataEntityType(REPORT));
		for (DynamicObject report : reports) {
			// The pushed reportdate is replaced with the shared timestamp taken at the start of
			// the operation.
			report.set("reportdate", now);
		}
		// 保存时反写（SFCProcessReportBackWrite）
		OperationResult saveResult = OperationServiceHelper.executeOperate("save", REPORT,
				reports.toArray(new DynamicObject[0]), OperateOption.create());
		// If the save fails, none of this order's entry ids are recorded, even for reports in the
		// batch that might otherwise be valid.
		if (!saveResult.isSuccess()) {
			return saveResult.getMessage();
		}
		// The ids are read from each saved report's sumentry oprentryid, not from the rows that
		// were pushed.
		for (DynamicObject report : reports) {
			for (DynamicObject sumentry : report.getDynamicObjectCollection("sumentry")) {
				successEntryIds.add(sumentry.getString("oprentryid"));
			}
		}
		return null;
	}
}
