/*
 * Fills a completion-detail grid from the plan entries selected in the parent list, enforces rules
 * on its four status checkboxes while the user edits, and on the btnok operation writes the
 * results back. afterCreateNewData gathers the selected keys and calls setTableValue, which uses
 * getSortDym to order each plan's entries and to fill selectList with the rows to preselect.
 * During editing, propertyChanged keeps rows of the same order number in step, using the
 * page-cache key "ischange" to mark its own cascading updates. afterDoOperation reads the
 * operation's result variables, may stop for an attachment confirmation, and on Yes
 * confirmCallBack sets the "isok" cache key and runs btnok again so that check is skipped. It then
 * updates and saves the plans and work logs.
 */
package kd.mmc.sfc.formplugin.mydailyplan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.dailyplan.utils.DailyPlanStatusUtils;
import kd.mmc.sfc.common.mydailyplan.MydailyPlanUtils;
import kd.mmc.sfc.common.worklog.DailyWorkLogUtils;

/**
 * 完工日报编辑界面插件
 *
 */
public class FinishworkEdit extends AbstractFormPlugin {

	/**
	 * Primary keys of plan entries to preselect; getSortDym adds to it and setTableValue reads it.
	 * It is never cleared, so it accumulates across every plan processed while the form is
	 * created.
	 */
	private List<Object> selectList = new ArrayList<Object>(16);
	/**
	 * The order here must match the value order in both vs.addRow arrays in setTableValue (index 0
	 * isselect … index 14 finishworkstatus); adding a column means changing all three.
	 */
	private static String[] fieldKeys = new String[] { "isselect", "taskname", "orderno", "workcardtitle", "processgroup",
			"profession", "stage", "billid", "billentryid", "unfinish", "finish", "checkfinish", "recheckfinish",
			"checkworkuser", "finishworkstatus" };

	@Override
	public void registerListener(EventObject args) {
		super.registerListener(args);
		// Both buttons get click listeners; the confirm path later reaches btnok through
		// invokeOperation rather than a click.
		addClickListeners(new String[] { "btnok" });
		addClickListeners(new String[] { "btncancel" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		IFormView parentView = this.getView().getParentView();// 获取上级界面
		if (parentView != null) {
			// The grid is filled only when the form was opened from a view that has a "billlistap"
			// list; otherwise the entry stays empty.
			BillList billList = (BillList) parentView.getControl("billlistap");// 列表界面指定列表
			if (billList != null) {
				// 列表选中行
				ListSelectedRowCollection selects = billList.getSelectedRows();
				// 源清序计划单据ID集合
				Set<Object> dailyPlanIdSet = new HashSet<Object>(16);
				// Header ids are gathered separately from entry ids, and the set drops repeats:
				// three selected entries from two plans give two plan ids but three entry ids.
				for (ListSelectedRow listSelectedRow : selects) {
					dailyPlanIdSet.add(listSelectedRow.getPrimaryKeyValue());
				}
				// 源清序计划单据分录ID集合
				Set<Object> dailyPlanEntryIdSet = new HashSet<Object>(16);
				for (ListSelectedRow listSelectedRow : selects) {
					dailyPlanEntryIdSet.add(listSelectedRow.getEntryPrimaryKeyValue());
				}
				// 如果源状态不允许更改的过滤单据分录
				List<Object> filterOprEntryids = DailyPlanStatusUtils.filterSrcStatus(dailyPlanIdSet);

				// The map is keyed by plan id, and that key becomes the billid column. The status
				// and user fields listed here are read per entry in setTableValue.
				Map<Object, DynamicObject> queryMydailyPlan = MydailyPlanUtils.queryMydailyPlan(dailyPlanIdSet,
						"taskname,orderno,workcardtitle,processgroup,profession,stage,status,"
								+ "finishworkuser,checkworkuser,recheckworkuser");

				TableValueSetter vs = new TableValueSetter();
				this.setTableValue(vs, queryMydailyPlan, filterOprEntryids, dailyPlanEntryIdSet);
				// All rows are created in one batch; if filtering removes every selected entry, no
				// rows are added.
				model.batchCreateNewEntryRow("billentry", vs);
			}

		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		DynamicObjectCollection entryEntity = model.getEntryEntity("billentry");
		// Applies at bind time the same rule propertyChanged applies on edit: recheckfinish is
		// editable only when the stage needs a recheck and checkfinish is already ticked.
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject stage = (DynamicObject) this.getModel().getValue("stage", i);
			if (MydailyPlanUtils.isNeedReCheck(stage) && (boolean) model.getValue("checkfinish", i)) {
				this.getView().setEnable(true, i, "recheckfinish");
			} else {
				this.getView().setEnable(false, i, "recheckfinish");

			}
		}
	}

	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		super.beforeFieldPostBack(e);
		String key = e.getKey();
		// Cancelling here stops the edit from posting, so propertyChanged never runs for a check
		// box a non-inspector tried to change.
		if ("checkfinish".equals(key) || "recheckfinish".equals(key)) {
			if (!MydailyPlanUtils.isCheckUser()) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("当前用户不是检验人员。", "FinishworkEdit_6", "mmc-sfc-formplugin", new Object[0]));
				e.setCancel(true);
			}
		}
	}

	/**
	 * 属性改变
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String entityId = this.getView().getEntityId();
		String key = e.getProperty().getName();
		// Only the first change set is read, so each change is handled as a single-row edit.
		int changeIndex = e.getChangeSet()[0].getRowIndex();
		if ("checkfinish".equals(key)) {
			DynamicObject stage = (DynamicObject) this.getModel().getValue("stage", changeIndex);
			// Unticking checkfinish disables recheckfinish, but its current value is left as it
			// is.
			if (MydailyPlanUtils.isNeedReCheck(stage) && (boolean) e.getChangeSet()[0].getNewValue()) {
				this.getView().setEnable(true, changeIndex, "recheckfinish");
			} else {
				this.getView().setEnable(false, changeIndex, "recheckfinish");
			}
		}
		// Ticking or unticking any status box marks the row as selected, so afterDoOperation will
		// process it.
		if ("unfinish".equals(key) || "checkfinish".equals(key) || "finish".equals(key) || "recheckfinish".equals(key)) {
			// 将本行的'选择'勾了
			this.getModel().setValue("isselect", true, changeIndex);
			// 将工序完成明细中相同工单的其他行同步修改
			if ("sfc_mydaily_finishwork".equals(entityId)) {
				String finishworkstatus = (String) this.getModel().getValue("finishworkstatus", changeIndex);
				// Only unticking can be blocked. For example, with finishworkstatus "C", unticking
				// checkfinish or finish is reverted, while unticking recheckfinish is allowed.
				if (!(boolean) e.getChangeSet()[0].getNewValue()) {
					// 尚未最终完工、尚未检验，不能取消完工、复检。
					int needBlock = 0;
					if ("finish".equals(key) && ("B".equals(finishworkstatus) || "C".equals(finishworkstatus)
							|| "D".equals(finishworkstatus))) {
						needBlock = 1;
					}
					if ("checkfinish".equals(key) && ("C".equals(finishworkstatus) || "D".equals(finishworkstatus))) {
						needBlock = 1;
					}
					if ("recheckfinish".equals(key) && "D".equals(finishworkstatus)) {
						needBlock = 1;
					}
					// "ischange" is "1" only while the loop below copies a value to sibling rows.
					// The nested propertyChanged calls therefore skip the block, and siblings in a
					// later status still follow the edited row.
					String ischange = this.getView().getPageCache().get("ischange");
					if (needBlock == 1 && !"1".equals(ischange)) {
						this.getView()
								.showTipNotification(ResManager.loadKDString("不能取消已完工的任务。",
										"FinishworkEdit_0", "mmc-sfc-formplugin", new Object[0]));
						// Restoring true fires propertyChanged again with a true value. That call
						// passes this block and copies true to the siblings, and the return skips
						// copying the rejected untick.
						this.getModel().setValue(key, true, changeIndex); // 赋值
						return;
					}
				}
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("billentry");
				String orderno = (String) this.getModel().getValue("orderno", changeIndex);
				// Each other row with the same order number receives the new value. The flag is
				// set to "1" before each write and back to "0" after it.
				for (int i = 0; i < entryEntity.size(); i++) {
					DynamicObject entry = entryEntity.get(i);
					if (changeIndex != i) {
						if (orderno.equals(entry.getString("orderno"))) {
							this.getView().getPageCache().put("ischange", "1");
							this.getModel().setValue(key, e.getChangeSet()[0].getNewValue(), i);// 赋值
							this.getView().getPageCache().put("ischange", "0");
						}
					}
				}
			}
		}
		if ("recheckfinish".equals(key) && (boolean) e.getChangeSet()[0].getNewValue()) {
			DynamicObject currentUser = MydailyPlanUtils.getCurrentUser();
			DynamicObject checkworkuser = (DynamicObject) this.getModel().getValue("checkworkuser", changeIndex);
			// Rejects the recheck when the row has no inspector or the current user is that
			// inspector. Primary keys are compared as strings, and the box is reset to false.
			if (checkworkuser == null
					|| currentUser.getPkValue().toString().equals(checkworkuser.getPkValue().toString())) {
				this.getView().showTipNotification(ResManager.loadKDString("复检人与检验人不能为同一人。",
						"FinishworkEdit_1", "mmc-sfc-formplugin", new Object[0]));
				this.getModel().setValue(key, false, changeIndex); // 赋值
			}
		}
	}

	/**
	 * 弹窗回调
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		// Only a Yes answer to the attachment prompt continues. "isok" makes the second btnok pass
		// skip that prompt; No leaves the form open with nothing saved.
		if ("btnokclick".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
			this.getPageCache().put("isok", "yes");
			this.getView().invokeOperation("btnok");
		}
	}

	/**
	 * 操作后
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		DynamicObject currentUser = MydailyPlanUtils.getCurrentUser();// 获取当前操作人
		// Server time is the default; it is replaced below when the operation reports a parseable
		// pushReportTime.
		Date now = TimeServiceHelper.now();
		String isok = this.getPageCache().get("isok");
		FormOperate operate = (FormOperate) e.getSource();
		if ("btnok".equals(e.getOperateKey())) {
			// 获取分录值
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("billentry");
			if (!entryEntity.isEmpty()) {
				// The parent view is cast to IListView; every selected row's billid is
				// permission-checked.
				String entityId = ((IListView) this.getView().getParentView()).getBillFormId();
				// Every selected row's plan must pass the permission check before anything else is
				// done with the results.
				for (DynamicObject billentry : entryEntity) {
					// 检查用户是否有工序汇报权限
					if (billentry.getBoolean("isselect")) {
						MydailyPlanUtils.checkPermission("finishwork", entityId, billentry.getLong("billid"));
					}
				}
			}

			// 推送汇报的错误信息
			String pushReportErrorInfo = operate.getOption().getVariableValue("pushReportErrorInfo", "");
			// 推送成功的分录ID集合
			Set<Long> successEntryIdSet = new HashSet<Long>(16);
			String pushReportSuccessEntryId = operate.getOption().getVariableValue("pushReportSuccessEntryId", "");
			// When no entry succeeded, an error is shown on this form, or the form closes if there
			// is no error; nothing is saved. When some entries succeeded, the error goes to the
			// parent view and processing continues.
			if (StringUtils.isBlank(pushReportSuccessEntryId)) {
				if (StringUtils.isNotBlank(pushReportErrorInfo)) {
					this.getView().showTipNotification(pushReportErrorInfo);
				} else {
					this.getView().close();
				}
				return;
			} else {
				if (StringUtils.isNotBlank(pushReportErrorInfo)) {
					this.getView().getParentView().showTipNotification(pushReportErrorInfo);
				}

			}
			// The success ids arrive comma-separated; for example, "101,102" gives {101, 102}.
			String[] successEntryIds = pushReportSuccessEntryId.split(",");
			for (String successEntryId : successEntryIds) {
				successEntryIdSet.add(Long.parseLong(successEntryId));
			}
			String pushReportTime = operate.getOption().getVariableValue("pushReportTime", "");
			// An empty or differently formatted value throws ParseException, and now keeps the
			// server time.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				now = dateFormat.parse(pushReportTime);
			} catch (ParseException ex) {
				// 解析失败时沿用当前时间
			}

			// The attachment check runs only on the first pass. Returning here leaves everything
			// unsaved until the user answers the dialog.
			if (!"yes".equals(isok)) {
				List<Integer> valIPI = this.valIPI();
				if (!valIPI.isEmpty()) {
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btnokclick", this);
					String confirmTip = String.format(ResManager.loadKDString("%1$s当前没有上传附件",
							"FinishworkEdit_2", "mmc-sfc-formplugin", new Object[0]), this.getValIPIErr(valIPI));
					this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
							confirmCallBacks);
					return;
				}
			}
			// 用户勾选行的工单号
			Set<Object> mroorderNoSet = new HashSet<Object>(entryEntity.size());
			for (DynamicObject billentry : entryEntity) {
				if (!billentry.getBoolean("isselect")) {
					continue;
				}
				mroorderNoSet.add(billentry.get("orderno"));
			}
			/* Map<工单号,List<清序计划> > */
			// 获取排除完工日报能带出的字段外得清序计划
			Map<String, List<DynamicObject>> orderMydailyPlan = MydailyPlanUtils.queryOrderMydailyPlan(mroorderNoSet,
					MydailyPlanUtils.getSelectPro());

			// 需要更新源单据状态的完工实体ID
			Set<Object> needupdateEntryid = new HashSet<Object>(entryEntity.size());
			// 查询工单是否新增了工序日志
			Map<Object, DynamicObject> dailyLogMap = DailyWorkLogUtils.queryDailyWorkLog(mroorderNoSet,
					"id,billno,mroorderno,mroorderid,finishworkentry,finishworkentry.recorddate,"
							+ "finishworkentry.profession,finishworkentry.responser,finishworkentry.model,"
							+ "finishworkentry.content,finishworkentry.attachment");
			// For each selected row, the finish time is set, then status updates are applied in
			// order. finish gives "H"/FALSE. A recheck stage that is checked but not rechecked
			// gives "H"/TRUE. A recheck stage that is rechecked gives "F"/TRUE, and a non-recheck
			// stage that is checked gives "F"/FALSE; the second setFinishTime overload follows.
			// For example, a non-recheck row with finish and checkfinish ticked gets "H"/FALSE,
			// then "F"/FALSE.
			for (DynamicObject billentry : entryEntity) {
				if (!billentry.getBoolean("isselect")) {
					continue;
				}
				// 增加需要更新完工实体ID
				needupdateEntryid.add(billentry.get("billentryid"));
				String finishlog = billentry.getString("finishlog");
				String orderno = billentry.getString("orderno");
				List<DynamicObject> orderMydailyPlanList = orderMydailyPlan.get(orderno);
				DynamicObject stage = billentry.getDynamicObject("stage");
				MydailyPlanUtils.setFinishTime(orderMydailyPlanList, now, currentUser, orderno, finishlog,
						successEntryIdSet);// 设置工序计划分录的计划完工时间，只设置为排程中的工序计划分录
				if (billentry.getBoolean("finish")) {// 勾选最终完工
					// 将工序计划分录的状态改为清序计划的完工
					MydailyPlanUtils.setFinishStatus(orderMydailyPlanList, orderno, "H", now, Boolean.FALSE);
				}
				if (MydailyPlanUtils.isNeedReCheck(stage) && !billentry.getBoolean("recheckfinish")
						&& billentry.getBoolean("checkfinish")) { // 待复检且已检验
					MydailyPlanUtils.setFinishStatus(orderMydailyPlanList, orderno, "H", now, Boolean.TRUE);
				}
				if ((MydailyPlanUtils.isNeedReCheck(stage) && billentry.getBoolean("recheckfinish"))
						|| (!MydailyPlanUtils.isNeedReCheck(stage) && billentry.getBoolean("checkfinish"))) { // 待复检且已复检||免复检已检验
					if (MydailyPlanUtils.isNeedReCheck(stage) && billentry.getBoolean("recheckfinish")) {
						// 将工序计划分录的状态改为清序计划的复检
						MydailyPlanUtils.setFinishStatus(orderMydailyPlanList, orderno, "F", now, Boolean.TRUE);

					} else {
						// 将工序计划分录的状态改为清序计划的检验
						MydailyPlanUtils.setFinishStatus(orderMydailyPlanList, orderno, "F", now, Boolean.FALSE);
					}
					MydailyPlanUtils.setFinishTime(orderMydailyPlanList, now, orderno, finishlog);

				}
				// A log line is added for a row only when the query found work logs for the
				// selected orders.
				if (dailyLogMap != null && dailyLogMap.size() > 0) {
					DailyWorkLogUtils.addFinishWorkLog(currentUser, now, dailyLogMap, billentry);
				}
			}

			// 获取完工后需要保存的清序计划
			List<DynamicObject> needSaveDym = new ArrayList<>(16);
			// Collects the plan lists of every selected row's order; these same objects were
			// changed in the loop above.
			for (DynamicObject billentry : entryEntity) {
				if (!billentry.getBoolean("isselect")) {
					continue;
				}
				String orderno = billentry.getString("orderno");
				needSaveDym.addAll(orderMydailyPlan.get(orderno));
			}
			// 保存清序计划排程
			SaveServiceHelper.save(needSaveDym.toArray(new DynamicObject[0]));
			if (dailyLogMap != null && dailyLogMap.size() > 0) {
				SaveServiceHelper.save(dailyLogMap.values().toArray(new DynamicObject[0]));
			}
			// 显示异常信息
			MydailyPlanUtils.unusualInfo(this.getView(), this.getModel());
			// 更新源单据排程状态
			DailyPlanStatusUtils.updateSrcStatusByDailyPlan(needSaveDym, needupdateEntryid);
			this.getView().getParentView().showSuccessNotification(ResManager
					.loadKDString("操作成功。", "FinishworkEdit_5", "mmc-sfc-formplugin", new Object[0]));
			this.getView().close();

		}
	}

	private String getValIPIErr(List<Integer> valIPI) {
		// seq is 1-based, so seq - 1 is the row index; seq 3 reads taskname and orderno from row
		// 2. Each fragment ends with a comma, and the joined text fills %1$s of FinishworkEdit_2.
		StringBuilder sb = new StringBuilder();
		for (Integer seq : valIPI) {
			sb.append(String.format(
					ResManager.loadKDString("%1$s任务%2$s检修工单,", "FinishworkEdit_3", "mmc-sfc-formplugin",
							new Object[0]),
					this.getModel().getValue("taskname", seq - 1), this.getModel().getValue("orderno", seq - 1)));
		}
		return sb.toString();
	}

	/**
	 * 收集工序需检验、未上传附件且尚未检验的分录行号
	 */
	private List<Integer> valIPI() {
		// A row is listed when its stage passes isNeedIPI, it has no attachment, and checkfinish
		// is unticked. A listed row in status "A" is also reset to unfinished. Those setValue
		// calls fire propertyChanged, so isselect is ticked and sibling rows are synced before the
		// user answers the prompt.
		List<Integer> seqList = new ArrayList<>(16);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("billentry");
		for (DynamicObject billentry : entryEntity) {
			DynamicObject stage = billentry.getDynamicObject("stage");
			DynamicObjectCollection attachment = billentry.getDynamicObjectCollection("attachment");
			if (MydailyPlanUtils.isNeedIPI(stage) && attachment.isEmpty() && !billentry.getBoolean("checkfinish")) {
				seqList.add(billentry.getInt("seq"));
				if ("A".equals(billentry.getString("finishworkstatus"))) {
					this.getModel().setValue("unfinish", true, billentry.getInt("seq") - 1);
					this.getModel().setValue("finish", false, billentry.getInt("seq") - 1);
				}
			}
		}
		return seqList;
	}

	/**
	 * 按选中的清序计划分录填充完工明细表格
	 */
	private void setTableValue(TableValueSetter vs, Map<Object, DynamicObject> queryMydailyPlan,
			List<Object> filterOprEntryids, Set<Object> dailyPlanEntryIdSet) {
		// 表格字段
		for (String fieldKey : fieldKeys) {
			// Columns are registered in fieldKeys order, which fixes the meaning of each addRow
			// position.
			vs.addField(fieldKey);
		}
		String entityId = this.getView().getEntityId();
		// 为表格添加行值
		for (Map.Entry<Object, DynamicObject> planEntry : queryMydailyPlan.entrySet()) {
			// Only entries that were selected in the list and not filtered out produce rows, in
			// the order getSortDym returns.
			DynamicObject dailyPlan = planEntry.getValue();
			/* 当选中的单子对应的工单有有效的同级工艺时，选中其中一个明细。其他有效数据显示“选择”框 */
			DynamicObjectCollection oprentryentity = dailyPlan.getDynamicObjectCollection("oprentryentity");
			List<DynamicObject> oprentryentityList = getSortDym(oprentryentity);

			// 获取当前操作明细
			for (DynamicObject oprentry : oprentryentityList) {
				// 如果源清序计划单据排程不允许更改或分录未被选中，跳过该行
				if (filterOprEntryids.contains(oprentry.getPkValue())
						|| !dailyPlanEntryIdSet.contains(oprentry.getPkValue())) {
					continue;
				}
				// Flag positions are unfinish, finish, checkfinish and recheckfinish. "H" with no
				// inspector gives B. "H" or "F" with an inspector but no rechecker gives C. "F"
				// with both gives D. Any other combination keeps A with unfinish only; for
				// example, "F" with no inspector stays A.
				List<Boolean> finishStatusList = new ArrayList<Boolean>(16);
				String status = oprentry.getString("status");// 状态
				DynamicObject checkworkuser = oprentry.getDynamicObject("checkworkuser");// 检验人员
				DynamicObject recheckworkuser = oprentry.getDynamicObject("recheckworkuser");// 复检人员
				finishStatusList.add(Boolean.TRUE);// 待完工
				finishStatusList.add(Boolean.FALSE);// 最终完工
				finishStatusList.add(Boolean.FALSE);// 待检验
				finishStatusList.add(Boolean.FALSE);// 待复检
				String finishworkstatus = "A";// 默认状态:尚未最终完工
				if ("H".equals(status) && checkworkuser == null) {
					setValueList(finishStatusList, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE);
					finishworkstatus = "B"; // 尚未检验
				} else if ("H".equals(status) && checkworkuser != null && recheckworkuser == null) {
					setValueList(finishStatusList, Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE);
					finishworkstatus = "C"; // 尚未检复检
				} else if ("F".equals(status) && checkworkuser != null && recheckworkuser == null) {
					setValueList(finishStatusList, Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE);
					finishworkstatus = "C"; // 尚未检复检
				} else if ("F".equals(status) && checkworkuser != null && recheckworkuser != null) {
					setValueList(finishStatusList, Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE);
					finishworkstatus = "D"; // 已复检,不能操作
				}
				DynamicObject processgroup = oprentry.getDynamicObject("processgroup");// 工序组
				DynamicObject profession = oprentry.getDynamicObject("profession");// 工种
				DynamicObject stage = oprentry.getDynamicObject("stage");// 工序
				// A missing reference is written as id 0L, so the cell gets a zero id instead of
				// null.
				Object processgroupId = (processgroup == null ? 0L : processgroup.getPkValue());
				Object professionId = (profession == null ? 0L : profession.getPkValue());
				Object stageId = (stage == null ? 0L : stage.getPkValue());
				Object checkworkuserId = (checkworkuser == null ? 0L : checkworkuser.getPkValue());
				// On the finishwork entity, preselection comes from selectList and unfinish is
				// kept as computed. Other entities always tick the row and set unfinish to true
				// when unfinish or finish is true, so status B shows unfinish false here but true
				// there.
				if ("sfc_mydaily_finishwork".equals(entityId)) {
					vs.addRow(new Object[] { selectList.contains(oprentry.getPkValue()), dailyPlan.get("taskname"),
							oprentry.get("orderno"), oprentry.get("workcardtitle"), processgroupId, professionId,
							stageId, planEntry.getKey(), oprentry.getPkValue(), finishStatusList.get(0),
							finishStatusList.get(1), finishStatusList.get(2), finishStatusList.get(3), checkworkuserId,
							finishworkstatus });
				} else {
					vs.addRow(new Object[] { true, dailyPlan.get("taskname"), oprentry.get("orderno"),
							oprentry.get("workcardtitle"), processgroupId, professionId, stageId, planEntry.getKey(),
							oprentry.getPkValue(),
							finishStatusList.get(0) || finishStatusList.get(1) ? true : false, finishStatusList.get(1),
							finishStatusList.get(2), finishStatusList.get(3), checkworkuserId, finishworkstatus });
				}
			}

		}
	}

	/*
	 * 排序,处理同级工艺
	 */
	private List<DynamicObject> getSortDym(DynamicObjectCollection oprentryentity) {
		// Entries with no process group come first, in source order. After them come entries
		// grouped by ascending defaultworksort (the TreeSet sorts), leaving out status "F". For
		// example, a (no group), b (20), c (10, "F") and d (10) give a, d, b.
		Set<Integer> defaultworksortSet = new TreeSet<Integer>();
		List<DynamicObject> oprentryentityList = new ArrayList<>(16);
		// 先拿到同级工艺的，后可以对他排序
		for (DynamicObject oprentry : oprentryentity) {
			// 工序组
			DynamicObject processgroup = oprentry.getDynamicObject("processgroup");
			if (processgroup != null) {
				defaultworksortSet.add(processgroup.getInt("defaultworksort"));
			} else {
				oprentryentityList.add(oprentry);
			}
		}
		/*
		 * 按工序组默认作业顺序追加未复检的分录，最小顺序的分录默认选中。
		 */
		if (defaultworksortSet.isEmpty()) {
			return oprentryentityList;
		}
		int i = 0;
		for (Integer defaultworksort : defaultworksortSet) {
			for (DynamicObject oprentry : oprentryentity) {
				DynamicObject processgroup = oprentry.getDynamicObject("processgroup");
				String status = oprentry.getString("status");// 状态
				// defaultworksort is compared as text because get returns an Object while the set
				// holds Integers.
				if (processgroup != null
						&& processgroup.get("defaultworksort").toString().equals(defaultworksort.toString())
						&& !"F".equals(status)) {
					// Only entries of the smallest sort value are preselected. If all of them are
					// "F", nothing is preselected, because i still increments.
					if (i == 0) {
						selectList.add(oprentry.getPkValue());
					}
					oprentryentityList.add(oprentry);
				}
			}
			i++;
		}
		return oprentryentityList;
	}

	/**
	 * Overwrites positions 0–3 in place, so the list must already hold four elements.
	 */
	private void setValueList(List<Boolean> finishStatusList, Boolean unfinishFlag, Boolean finishFlag,
			Boolean checkFlag, Boolean recheckFlag) {
		finishStatusList.set(0, unfinishFlag);
		finishStatusList.set(1, finishFlag);
		finishStatusList.set(2, checkFlag);
		finishStatusList.set(3, recheckFlag);
	}
}
