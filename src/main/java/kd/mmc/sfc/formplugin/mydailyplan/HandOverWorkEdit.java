/*
 * Runs the OK action of a dialog that hands the tasks selected in the parent list over to another
 * user, and limits that user's lookup list by profession. On OK, the selected plan ids are read
 * from the parent list and the handover permission is checked for each of them. Each plan is then
 * passed to the shared handover and recompute helpers. The order numbers on each plan's operation
 * rows are used to find the daily work logs, and each log gets a new handover row. Plans are saved
 * before the logs.
 */
package kd.mmc.sfc.formplugin.mydailyplan;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.mydailyplan.MydailyPlanUtils;
import kd.mmc.sfc.common.worklog.DailyWorkLogUtils;

/**
 * @Description 我的日历计划-当日任务移交
 **/
public class HandOverWorkEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Binds the OK and Cancel clicks, and hooks this plugin into the handuser lookup so
     * beforeF7Select can filter it. Only btnok has a branch in click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        this.addClickListeners("btncancel");
        BasedataEdit basedataEdit = (BasedataEdit)this.getView().getControl("handuser");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        if ("btnok".equals(control.getKey())) {
            /** 当前执行移交动作的人 **/
            DynamicObject currentUser = MydailyPlanUtils.getCurrentUser();
            // The selection is read from the parent view, so this dialog depends on being opened
            // from a list that has a billlistap control.
            BillList billList = (BillList)this.getView().getParentView().getControl("billlistap");
            ListSelectedRowCollection selects = billList.getSelectedRows();
            //选中的明细id
            Set<Object> dailyPlanIdSet = new HashSet<>(16);
            // Primary keys are collected in a set, so a plan selected on more than one row is
            // handled only once.
            for(ListSelectedRow listSelectedRow : selects){
                dailyPlanIdSet.add(listSelectedRow.getPrimaryKeyValue());
            }
            if(!dailyPlanIdSet.isEmpty())
            {
                // 校验移交权限
                String entityId=((IListView) this.getView().getParentView()).getBillFormId();
                // The ids are read back as Long and checked one by one before anything is loaded
                // or changed. With an empty selection no check runs.
                for (Long dailyPlanId : dailyPlanIdSet.toArray(new Long[0])) {
                    MydailyPlanUtils.checkPermission("handover", entityId, dailyPlanId);
                }
            }
            DynamicObject handuser = (DynamicObject)this.getModel().getValue("handuser");
            // If no receiver is chosen or no current user is returned, nothing is saved and the
            // dialog stays open.
            if(handuser != null && currentUser != null){
                //获取所有选中任务的工单编码
                Set<Object> mroorderNoSet = new HashSet<>(dailyPlanIdSet.size());
                //工单编码-我的日历计划id
                Map<Object, Object> mappingMap = new HashMap<>(dailyPlanIdSet.size());
                //获取所有移交任务数据
                Map<Object, DynamicObject> queryMydailyPlan = MydailyPlanUtils.queryMydailyPlan(dailyPlanIdSet, MydailyPlanUtils.getSelectPro());
                for(DynamicObject dailyPlan : queryMydailyPlan.values()){
                    //任务移交-后台逻辑
                    MydailyPlanUtils.handoverWork(dailyPlan, currentUser, handuser);
                    //更新计划开始时间，结束时间，责任人
                    MydailyPlanUtils.updatePlanTimeAndUser(dailyPlan);
                    //收集工单编码及对应的日历计划id
                    DynamicObjectCollection oprentryentity = dailyPlan.getDynamicObjectCollection("oprentryentity");
                    // mappingMap keeps one plan id per order number, so the plan read last wins.
                    // For example, if plans 10 and 20 both hold order X, X ends up mapped to
                    // whichever plan the loop reaches second.
                    for(DynamicObject oprentry : oprentryentity){
                        mroorderNoSet.add(oprentry.get("orderno"));
                        mappingMap.put(oprentry.get("orderno"),dailyPlan.getPkValue());
                    }
                }
                Date currentDate = TimeServiceHelper.now();
                Object remark = this.getModel().getValue("remark");
                // Logs are looked up by the collected order numbers, and the map's values are the
                // logs that get extended.
                Map<Object, DynamicObject> dailyLogMap = DailyWorkLogUtils.queryDailyWorkLog(mroorderNoSet, DailyWorkLogUtils.getHandEntrySelectors());
                for(DynamicObject dailyLog : dailyLogMap.values()){
                    DynamicObjectCollection handEntrys = dailyLog.getDynamicObjectCollection("handentry");
                    // Each log gets one new handover row per OK click, even when several plans
                    // point at it. The row's plan id is looked up in mappingMap by the log's
                    // mroorderno.
                    DynamicObject newHandEntrys = handEntrys.addNew();
                    //移交时间（这个时间）
                    newHandEntrys.set("handdate",currentDate);
                    //移交人-专业（当前人）
                    newHandEntrys.set("handprofession",currentUser.get("professiona"));
                    //移交人（当前人）
                    newHandEntrys.set("hander",currentUser);
                    //接受方式
                    newHandEntrys.set("handmodel","A");
                    //接收人-专业
                    newHandEntrys.set("reciveprofession",handuser.get("professiona"));
                    //接收人
                    newHandEntrys.set("revicer",handuser);
                    //交接内容
                    newHandEntrys.set("handcontent",remark);
                    //当日任务
                    newHandEntrys.set("dailyplanid",mappingMap.get(dailyLog.get("mroorderno")));
                }
                //更新校验人
                MydailyPlanUtils.updateCheckUser(queryMydailyPlan.values().toArray(new DynamicObject[0]));
                // Plans are saved before the logs that refer to them through dailyplanid. The view
                // closes only after both save calls return.
                SaveServiceHelper.save(queryMydailyPlan.values().toArray(new DynamicObject[0]));
                SaveServiceHelper.save(dailyLogMap.values().toArray(new DynamicObject[0]));
                this.getView().close();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only handuser is filtered: the receiver list is restricted to users whose professiona
        // equals the current user's industry. When getIndustry returns null, no filter is added.
        String fieldKey = e.getProperty().getName();
        if("handuser".equals(fieldKey)){
            // 按当前人专业过滤接收人
            DynamicObject currentUser = MydailyPlanUtils.getCurrentUser();
            DynamicObject industry = MydailyPlanUtils.getIndustry(currentUser);
            if(industry != null){
                ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
                QFilter qfilter = new QFilter("professiona","=",industry.getPkValue());
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            }
        }
    }

}
