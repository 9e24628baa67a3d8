/*
 * Handles the toolbar operations of a daily-plan list after they finish, and refreshes the list
 * when the dialogs it opened are closed. afterDoOperation acts only on a successful operation and
 * branches on the operate key. Most keys open a form through MydailyPlanUtils.showForm, tagged
 * with a CloseCallBack action id. Others work on the selected plans directly: they load them with
 * queryMydailyPlan, change them through MydailyPlanUtils, save them in one batch and refresh.
 * closedCallBack matches those action ids to decide whether to refresh the list, and it turns a
 * multi-select of standard tasks into new plans.
 */
package kd.mmc.sfc.formplugin.mydailyplan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.dailyplan.utils.DailyPlanStatusUtils;
import kd.mmc.sfc.common.mydailyplan.MydailyPlanUtils;

public class MydailyPlanFinishWorkList extends AbstractListPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		BillList billList = ((BillList) this.getView().getControl("billlistap"));

		// A failed or missing operation result skips every branch, so no form opens and nothing is
		// saved.
		if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
			if ("userinfo".equals(operateKey)) {
				CloseCallBack closeCallBack = new CloseCallBack(this, "userinfoclose");
				MydailyPlanUtils.showForm("sfc_dailyplan_userinfo", this.getView(), closeCallBack);
			}
			if ("taskinfo".equals(operateKey)) {
				CloseCallBack closeCallBack = new CloseCallBack(this, "taskinfoclose");
				MydailyPlanUtils.showForm("sfc_dailyplan_taskinfo", this.getView(), closeCallBack);
			}
			if ("finishwork".equals(operateKey)) {// 提交汇报
				// The finishwork branch opens its form only when valWorkStatus passes and at least
				// one selected plan has a taskstatus other than "A". For example, statuses A and B
				// pass, while A and A throw.
				Map<Object, DynamicObject> queryMydailyPlan = MydailyPlanUtils.getMydailyPlans(this.getView(), true);
				if (MydailyPlanUtils.valWorkStatus(queryMydailyPlan, this.getView(), ResManager.loadKDString("收",
						"MydailyPlanFinishWorkList_6", "mmc-sfc-formplugin", new Object[0]))) {
					// With an empty selection hasStartedTask stays false, so the "not started" error below
					// is raised.
					boolean hasStartedTask = false;
					String tasksrctype = "A";
					for (DynamicObject queryMydaily : queryMydailyPlan.values()) {
						// tasksrctype ends up holding the value of the last plan the map yields,
						// and that value alone picks which finish-work form opens below.
						tasksrctype = queryMydaily.getString("tasksrctype");
						if (!"A".equals(queryMydaily.getString("taskstatus"))) {// 只要有一个任务不是A状态即可汇报
							hasStartedTask = true;
						}
					}
					if (!hasStartedTask) {
						throw new KDBizException(ResManager.loadKDString("当前所选任务未开工。",
								"MydailyPlanFinishWorkList_2", "mmc-sfc-formplugin", new Object[0]));
					} else {
						if ("A".equals(tasksrctype)) {
							CloseCallBack closeCallBack = new CloseCallBack(this, "finishworkclose");
							MydailyPlanUtils.showForm("sfc_mydaily_finishwork", this.getView(), closeCallBack);
						} else {
							CloseCallBack closeCallBack = new CloseCallBack(this, "finishworkclose");
							MydailyPlanUtils.showForm("sfc_mydaily_finishwork_a", this.getView(), closeCallBack);

						}

					}
				}
			} else if ("transfer".equals(operateKey) || "allbeginwork".equals(operateKey)
					|| "handover".equals(operateKey) || "studylist".equals(operateKey)) {
				ListSelectedRowCollection selects = billList.getSelectedRows();
				// The keys go into a set, so several selected rows that share one bill id count as
				// a single task.
				Set<Object> billIds = new HashSet<Object>(16);
				for (ListSelectedRow select : selects) {
					billIds.add(select.getPrimaryKeyValue());
				}

				// Only more than one distinct bill passes this check; an empty selection still
				// goes on to open the form. The return also skips every later branch of this
				// method.
				if (billIds.size() > 1) {
					this.getView().showTipNotification(ResManager.loadKDString("只支持选择一个任务。",
							"MydailyPlanFinishWorkList_1", "mmc-sfc-formplugin", new Object[0]));
					return;
				}

				if ("handover".equals(operateKey)) {// 交接确认
					CloseCallBack closeCallBack = new CloseCallBack(this, "handoverclose");
					MydailyPlanUtils.showForm("sfc_dailyplan_handover", this.getView(), closeCallBack);
				} else if ("allbeginwork".equals(operateKey)) {// 全部开工
					// allbeginwork validates the selected plans before opening its dialog. The
					// other three keys in this group open theirs without a status check.
					if (MydailyPlanUtils.valWorkStatus(MydailyPlanUtils.getMydailyPlans(this.getView(), true),
							this.getView(), ResManager.loadKDString("开", "MydailyPlanFinishWorkList_7",
									"mmc-sfc-formplugin", new Object[0]))) {
						CloseCallBack closeCallBack = new CloseCallBack(this, "allbeginworkclose");
						MydailyPlanUtils.showForm("sfc_dailyplan_allbegwork", this.getView(), closeCallBack);
					}
				} else if ("studylist".equals(operateKey)) {
					CloseCallBack closeCallBack = new CloseCallBack(this, "studylistclose");
					MydailyPlanUtils.showForm("sfc_studylist", this.getView(), closeCallBack);
				} else if ("transfer".equals(operateKey)) {
					CloseCallBack closeCallBack = new CloseCallBack(this, "transferclose");
					MydailyPlanUtils.showForm("sfc_dailyplan_transfer", this.getView(), closeCallBack);
				}

			} else if ("unusualinfo".equals(operateKey)) {// 制造异常
				CloseCallBack closeCallBack = new CloseCallBack(this, "unusualinfoclose");
				MydailyPlanUtils.showForm("sfc_dailyplan_unusual", this.getView(), closeCallBack);
			} else if ("tobeinspected".equals(operateKey)) {// 待检验汇报
				// A user who is not an inspector gets an exception instead of the inspection form.
				boolean isCheckUser = MydailyPlanUtils.isCheckUser();
				if (isCheckUser) {
					CloseCallBack closeCallBack = new CloseCallBack(this, "inspectedclose");
					MydailyPlanUtils.showForm("sfc_dailyplan_inspected", this.getView(), closeCallBack);
				} else {
					throw new KDBizException(ResManager.loadKDString("当前用户不是检验人员。",
							"MydailyPlanFinishWorkList_10", "mmc-sfc-formplugin", new Object[0]));
				}
			} else if ("notify".equals(operateKey)) {// 发送通知
				CloseCallBack closeCallBack = new CloseCallBack(this, "notifyclose");
				MydailyPlanUtils.showForm("sfc_dailyplan_notify", this.getView(), closeCallBack);
			} else if ("checkusers".equals(operateKey)) {// 设置检验人员
				CloseCallBack closeCallBack = new CloseCallBack(this, "checkuserclose");
				MydailyPlanUtils.showForm("sfc_dailyplan_checkuser", this.getView(), closeCallBack);
			}

			if ("isoprexception".equals(operateKey) || "unoprexception".equals(operateKey)) {
				MydailyPlanUtils.refreshList(this.getView());
			}
			if ("beginwork".equals(operateKey)) {
				ListSelectedRowCollection selects = billList.getSelectedRows();
				Set<Object> dailyPlanIdSet = new HashSet<Object>(16);
				for (ListSelectedRow listSelectedRow : selects) {
					dailyPlanIdSet.add(listSelectedRow.getPrimaryKeyValue());

				}
				// beginwork reloads the selected plans with the getSelectPro fields so that
				// beginWork and the save work on full objects.
				Map<Object, DynamicObject> queryMydailyPlan = MydailyPlanUtils.queryMydailyPlan(dailyPlanIdSet,
						MydailyPlanUtils.getSelectPro());
				if (MydailyPlanUtils.valWorkStatus(queryMydailyPlan, this.getView(),
						ResManager.loadKDString("开", "MydailyPlanFinishWorkList_7", "mmc-sfc-formplugin", new Object[0]))) {
					Date now = TimeServiceHelper.now();
					// beginWork reports failure as a message string, and an empty string means
					// success. The check-user update and the save below run in both cases.
					String errInfo = MydailyPlanUtils.beginWork(queryMydailyPlan.values().toArray(new DynamicObject[0]),
							MydailyPlanUtils.getCurrentUser(), now);
					if (!"".equals(errInfo)) {
						this.getView().showTipNotification(errInfo);
					} else {
						this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
								"MydailyPlanFinishWorkList_4", "mmc-sfc-formplugin", new Object[0]));
					}
					MydailyPlanUtils.updateCheckUser(queryMydailyPlan.values().toArray(new DynamicObject[0]));
					SaveServiceHelper.save(queryMydailyPlan.values().toArray(new DynamicObject[0]));
					MydailyPlanUtils.refreshList(this.getView());
				}
				// These two status updates sit outside the validation block, so they run for the
				// selected ids even when valWorkStatus fails.
				DailyPlanStatusUtils.updateStatus(dailyPlanIdSet);//更新任务状态
				DailyPlanStatusUtils.updateOrderStatus(dailyPlanIdSet);

			}
			if ("emergent".equals(operateKey) || "unemergent".equals(operateKey)) {
				MydailyPlanUtils.refreshList(this.getView());
			}
			if ("deletework".equals(operateKey)) {
				this.getView().invokeOperation("refresh");
			}
			if ("updateplaninfo".equals(operateKey)) {
				MydailyPlanUtils.refreshList(this.getView());
			}
			if ("resstatusrefresh".equals(operateKey)) {
				Map<Object, DynamicObject> mydailyPlans = MydailyPlanUtils.getMydailyPlans(this.getView(), true);
				MydailyPlanUtils.updateResStatus(mydailyPlans.values().toArray(new DynamicObject[0]));
				MydailyPlanUtils.refreshList(this.getView());
			}
			if ("reject".equals(operateKey) || "makesure".equals(operateKey)) {
				DynamicObject currentUser = MydailyPlanUtils.getCurrentUser();
				ListSelectedRowCollection selects = billList.getSelectedRows();
				Set<Object> dailyPlanIdSet = new HashSet<Object>(16);
				for (ListSelectedRow listSelectedRow : selects) {
					dailyPlanIdSet.add(listSelectedRow.getPrimaryKeyValue());

				}
				Map<Object, DynamicObject> queryMydailyPlan = MydailyPlanUtils.queryMydailyPlan(dailyPlanIdSet,
						MydailyPlanUtils.getSelectPro());
				// reject and makesure share one path: the operate key is passed to rejectWork to
				// tell them apart. All changed plans are saved in a single batch.
				for (DynamicObject dailyPlan : queryMydailyPlan.values()) {
					MydailyPlanUtils.rejectWork(dailyPlan, currentUser, operateKey);
					MydailyPlanUtils.updatePlanTimeAndUser(dailyPlan);
				}
				SaveServiceHelper.save(queryMydailyPlan.values().toArray(new DynamicObject[0]));
				MydailyPlanUtils.refreshList(this.getView());
			} else if ("returnwork".equals(operateKey)) {
				Date now = TimeServiceHelper.now();
				DynamicObject currentUser = MydailyPlanUtils.getCurrentUser();
				ListSelectedRowCollection selects = billList.getSelectedRows();
				Set<Object> dailyPlanIdSet = new HashSet<Object>(16);
				for (ListSelectedRow listSelectedRow : selects) {
					dailyPlanIdSet.add(listSelectedRow.getPrimaryKeyValue());

				}
				Map<Object, DynamicObject> queryMydailyPlan = MydailyPlanUtils.queryMydailyPlan(dailyPlanIdSet,
						MydailyPlanUtils.getSelectPro());
				for (DynamicObject dailyPlan : queryMydailyPlan.values()) {
					MydailyPlanUtils.rejectWork(dailyPlan, currentUser, operateKey);
					// returnwork also stamps the finish time and user with the same now value for
					// every plan, passing an empty string as the last argument.
					MydailyPlanUtils.setFinishTime(dailyPlan, now, currentUser, "");
					MydailyPlanUtils.updatePlanTimeAndUser(dailyPlan);
				}
				SaveServiceHelper.save(queryMydailyPlan.values().toArray(new DynamicObject[0]));
				MydailyPlanUtils.refreshList(this.getView());
			}
			if ("standardtask".equals(operateKey)) {
				List<QFilter> filters = new ArrayList<>();
				filters.add(MydailyPlanUtils.getManuftechQFilter());
				// The standard-task picker is a multi-select list limited by the
				// manufacturing-tech filter. The selected rows come back through closedCallBack
				// under the action id mromanuftech.
				ListShowParameter showParameter = ShowFormHelper.createShowListForm("sfc_mromanuftech", false);
				showParameter.getListFilterParameter().setQFilters(filters);
				CloseCallBack closeCallBack = new CloseCallBack(this, "mromanuftech");
				// 设置窗口关闭回调
				showParameter.setCloseCallBack(closeCallBack);
				showParameter.setMultiSelect(true);
				this.getView().showForm(showParameter);
			}
			if ("projecttask".equals(operateKey)) {
				CloseCallBack closeCallBack = new CloseCallBack(this, "dailyplan_project");
				MydailyPlanUtils.showForm("sfc_dailyplan_project", this.getView(), closeCallBack);
			}
			if ("companytask".equals(operateKey)) {
				// Any value returned by isTaskBegin blocks the company task. The set is formatted
				// into the message through its toString, for example "[T1, T2]".
				Set<String> taskBegin = MydailyPlanUtils.isTaskBegin("C");
				if (!taskBegin.isEmpty()) {
					this.getView()
							.showTipNotification(String.format(ResManager.loadKDString("存在已开工的标准检修任务或者项目日常任务:%s。",
									"MydailyPlanFinishWorkList_9", "mmc-sfc-formplugin", new Object[0]), taskBegin));
				} else {
					CloseCallBack closeCallBack = new CloseCallBack(this, "dailyplan_company");
					MydailyPlanUtils.showForm("sfc_dailyplan_company", this.getView(), closeCallBack);
				}

			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionKey = e.getActionId();
		// Only these action ids refresh through refreshList. Other ids such as studylistclose,
		// notifyclose or inspectedclose lead to no refresh.
		String resStr = "allbeginworkclose,taskinfoclose,handoverclose,unusualinfoclose,checkuserclose,transferclose";
		if (Arrays.asList(resStr.split(",")).contains(actionKey)) {
			MydailyPlanUtils.refreshList(this.getView());
		}
		if ("finishworkclose".equals(actionKey)) {
			this.getView().invokeOperation("refresh");
		}
		if ("dailyplan_company".equals(actionKey)) {
			this.getView().invokeOperation("refresh");
		}
		if ("dailyplan_project".equals(actionKey)) {
			this.getView().invokeOperation("refresh");
		}
		// A null return, such as a picker closed without choosing, skips the push.
		if (e.getReturnData() != null && "mromanuftech".equals(actionKey)) {
			String entityId = ((IListView) this.getView()).getBillFormId();
			Set<Object> mydailyPlanIdSet = MydailyPlanUtils.getMydailyPlanIdSet(this.getView(), true, true);
			if (!mydailyPlanIdSet.isEmpty()) {
				// The permission check uses whichever id the set yields first. The set's elements
				// must be Long, or toArray throws ArrayStoreException.
				MydailyPlanUtils.checkPermission("standardtask", entityId,
						mydailyPlanIdSet.toArray(new Long[0])[0]);
			}
			Map<Object, List<Object>> idEntryIdMap = new HashMap<Object, List<Object>>(16);
			Set<Object> entrySet = new HashSet<>(16);
			ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
			// Rows are grouped by header id. For example, selected rows (1,10), (1,11) and (2,20)
			// give {1:[10,11], 2:[20]}, and entrySet then holds 3 ids.
			for (ListSelectedRow row : rows) {
				// 主表id
				Object primaryKeyValue = row.getPrimaryKeyValue();
				// 分录id
				Object entryPrimaryKeyValue = row.getEntryPrimaryKeyValue();
				List<Object> list = idEntryIdMap.get(primaryKeyValue);
				if (list == null) {
					list = new ArrayList<Object>(16);
				}
				list.add(entryPrimaryKeyValue);
				entrySet.add(entryPrimaryKeyValue);
				idEntryIdMap.put(primaryKeyValue, list);
			}

			// The limit counts distinct entry ids. At 301 nothing is pushed and only the tip is
			// shown.
			if (entrySet.size() > 300) {
				this.getView().showTipNotification(ResManager.loadKDString("最多选择300行数据。",
						"MydailyPlanFinishWorkList_8", "mmc-sfc-formplugin", new Object[0]));
			} else {
				MydailyPlanUtils.pushDailyAndSave(idEntryIdMap, this.getView());
				this.getView().invokeOperation("refresh");
			}

		}

	}

}
