/*
 * Adds the distribute flow to a daily plan list. Before the operation it refuses more than one
 * selected plan. After a successful run it opens the sfc_dailyplan_dialog modal with the plan id
 * and the current user's group. When that dialog closes, the returned per-entry delete and add
 * sets are applied to the plan's assignee subentries. The list and the dialog share data only
 * through custom parameters and the returned map, and the distributecallback key ties the dialog's
 * close to closedCallBack. After saving, the plan is reloaded, its times, assignee and check user
 * are recomputed, and it is saved again.
 */
package kd.mmc.sfc.formplugin.mydailyplan;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.dailyplan.utils.MydailyPlanUtil;
import kd.mmc.sfc.common.mydailyplan.MydailyPlanUtils;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 我的日历计划 -- 分派
 */
public class MydailyPlanDisListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("tbmain");
    }

    @Override
    public void beforeDoOperation( BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if("distribute".equals(operateKey)){
            BillList billList = (BillList)this.getView().getControl("billlistap");
            ListSelectedRowCollection selects = billList.getSelectedRows();
            //选中的明细id
            Set<Object> billIds = new HashSet<>(16);
            for (ListSelectedRow select : selects) {
                billIds.add(select.getPrimaryKeyValue());
            }
            // Distinct primary keys are counted, so two rows of the same plan still pass, and an
            // empty selection is not blocked here. Cancelling stops distribute before
            // afterDoOperation can open the dialog.
            if(billIds.size()> 1){
                this.getView().showErrorNotification(ResManager.loadKDString("分派人员只能选一条任务。","MydailyPlanDisListPlugin_1", "mmc-sfc-formplugin", new Object[0]));
                args.setCancel(Boolean.TRUE);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation( AfterDoOperationEventArgs ade) {
        super.afterDoOperation(ade);
        String operateKey = ade.getOperateKey();
        // The dialog opens only when distribute reports success, so a cancelled or failed run
        // never opens it.
        if("distribute".equals(operateKey) && ade.getOperationResult().isSuccess()){
            long userId = RequestContext.get().getCurrUserId();
            DynamicObject mydailyPlanGroup = MydailyPlanUtil.getMydailyPlanGroup(userId);
            BillList billList = (BillList)this.getView().getControl("billlistap");
            ListSelectedRowCollection selects = billList.getSelectedRows();
            // Only the first selected row is used; beforeDoOperation has already limited the
            // selection to one plan.
            Object pkvalue = selects.get(0).getPrimaryKeyValue();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCustomParam("pkid", pkvalue.toString());
            // 当前人所在班组
            showParameter.setCustomParam("groupid", mydailyPlanGroup == null?"0":String.valueOf(mydailyPlanGroup.getPkValue()));
            showParameter.setFormId("sfc_dailyplan_dialog");
            // This action id must equal the one tested in closedCallBack, or the returned data is
            // never applied.
            showParameter.setCloseCallBack(new CloseCallBack(this, "distributecallback"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if ("distributecallback".equals(actionId)) {
            HashMap<String,Object> returnData = (HashMap<String,Object>)e.getReturnData();
            // Only the dialog's OK path returns data. When nothing comes back, there is no update
            // and no refresh.
            if (returnData != null) {
                String pkid = (String)returnData.get("pkid");
                //传班组
                String groupid = (String)returnData.get("groupid");
                // entryid maps each plan entry id, written as a string, to an operation map with
                // optional deleteid and addid sets of user ids.
                Map<String,Map<String,Set<Long>>> entryOpMap = (Map<String,Map<String,Set<Long>>>)returnData.get("entryid");
                updatePersion(pkid,entryOpMap,groupid);
                // The list is refreshed so the changed assignees become visible.
                this.getView().invokeOperation("refresh");
            }
        }
        super.closedCallBack(e);
    }

    /**
     * Loads the sfc_dailyplan_user view of the plan, applies the dialog's changes entry by entry,
     * saves, and then recomputes derived fields on a fresh load. A pkid that does not parse
     * becomes 0 through NumberUtils.toLong, and when no plan loads, nothing is changed or saved.
     */
    private void updatePersion(String pkid, Map<String,Map<String,Set<Long>>> entryOpMap, String groupid){
        DynamicObject currentUser = MydailyPlanUtils.getCurrentUser();
        //查询主表数据；
        String sql = "planstarttime,planendtime,userincharge,rolenumber,studystatus,classgroup,jobsrctype,issure,handoveruser";
        DynamicObject dailyplan = BusinessDataServiceHelper.loadSingle(NumberUtils.toLong(pkid), "sfc_dailyplan_user", sql);
        if(dailyplan != null){
            DynamicObjectCollection planentryentity = dailyplan.getDynamicObjectCollection("planentryentity");
            for(DynamicObject pentity : planentryentity){
                DynamicObjectCollection allocsubentryentity = pentity.getDynamicObjectCollection("allocsubentryentity");
                String rowid = String.valueOf(pentity.getPkValue());
                // Keys are the entry primary key as a string, the same form the dialog uses when
                // it builds entryOpMap. Entries with no key in the map are left as they are.
                Map<String,Set<Long>> opMap = entryOpMap.get(rowid);
                if(opMap != null){
                    //删除操作
                    if(opMap.get("deleteid") !=null){
                        // Matching rows are collected first and removed afterwards, instead of
                        // being removed while the loop walks the same collection.
                        List<DynamicObject> deleteList = new ArrayList<>(allocsubentryentity.size());
                        Set<Long> dset = opMap.get("deleteid");
                        Long pkValue;
                        for(DynamicObject row : allocsubentryentity){
                            pkValue = (Long)row.getDynamicObject("userincharge").getPkValue();
                            if(dset.contains(pkValue)){
                                deleteList.add(row);
                            }
                        }
                        allocsubentryentity.removeAll(deleteList);
                    }
                    //新增
                    if(opMap.get("addid") != null){
                        // Deletes run before adds. A user id in both sets, which is possible for
                        // the current user, therefore loses its old rows and ends up with exactly
                        // one new row.
                        Set<Long> addset = opMap.get("addid");
                        DynamicObject addNew;
                        for(Long userid : addset){
                            addNew = allocsubentryentity.addNew();
                            //责任人
                            addNew.set("userincharge", userid);
                            //班组
                            addNew.set("classgroup", NumberUtils.toLong(groupid));
                            //接收方式
                            addNew.set("jobsrctype", "B");
                            //是否确认
                            addNew.set("issure", "B");
                            //分派人
                            addNew.set("handoveruser", currentUser);
                        }
                    }
                }
            }
            // This first save stores the subentry changes before the derived fields are
            // recomputed.
            SaveServiceHelper.save(new DynamicObject[] { dailyplan });
            //更新计划开始时间，结束时间，责任人
            DynamicObject reloadedPlan = BusinessDataServiceHelper.loadSingle(dailyplan.getPkValue(),"sfc_dailyplan", MydailyPlanUtils.getSelectPro());
            MydailyPlanUtils.updatePlanTimeAndUser(reloadedPlan);
            //更新校验人
            MydailyPlanUtils.updateCheckUser(new DynamicObject[] { reloadedPlan });
            SaveServiceHelper.save(new DynamicObject[] { reloadedPlan });
        }
    }

}
