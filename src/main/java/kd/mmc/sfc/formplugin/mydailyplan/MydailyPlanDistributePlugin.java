/*
 * Drives the distribute dialog. Before binding, it builds one grid row per plan entry of the given
 * plan and preselects the users already assigned in the caller's group, keeping two copies of that
 * selection. On OK it compares each row's edited user set with the untouched copy and turns the
 * difference into delete and add sets. It then checks the distribute permission and hands
 * everything back to the opening list. The plan and group ids move from custom parameters into the
 * page cache, where the lookup filter and the OK handler read them, so beforeBindData must have
 * stored them first.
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
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.sfc.common.dailyplan.utils.MydailyPlanUtil;
import kd.mmc.sfc.common.mydailyplan.MydailyPlanUtils;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 我的日历计划 -- 分派弹窗插件
 */
public class MydailyPlanDistributePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 绑定事件监听
        this.addClickListeners("btnok");
        BasedataEdit mulhispersion = (BasedataEdit)this.getView().getControl("mulhispersion");
        // Because of this null check, the dialog still opens when the control is absent; the
        // lookup is then not filtered.
        if (mulhispersion != null) {
            mulhispersion.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        Control con = (Control)event.getSource();
        String source = con.getKey();
        // userrange is read from the header, so one setting applies to the lookup on every row.
        // Any value other than A or B adds no filter.
        String userrange = (String)this.getModel().getValue("userrange");
        if("mulhispersion".equals(source)){
            // 根据人员配置范围过滤人员 A：根据本班组人员过滤 B：根据当前人专业过滤
            if("A".equals(userrange)){
                // The group id comes from the page cache filled in beforeBindData, so it is "0"
                // when the list found no group for the user.
                String groupid = this.getView().getPageCache().get("groupid");
                //查询本班组所有人员
                Set<Long> userSet = MydailyPlanUtil.getMydailyPlanManupersonByGroup(groupid);
                ListShowParameter listShowParameter = (ListShowParameter)event.getFormShowParameter();
                // Only user ids in the group's member set stay selectable.
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in",userSet));
            }else if("B".equals(userrange)){
                // 当前执行分派动作的人
                DynamicObject currentUser = MydailyPlanUtils.getCurrentUser();
                DynamicObject industry = MydailyPlanUtils.getIndustry(currentUser);
                // With B and no industry for the current user, the list stays unfiltered.
                if(industry != null){
                    ListShowParameter listShowParameter = (ListShowParameter)event.getFormShowParameter();
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("professiona","in",industry.getPkValue()));
                }
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        Control con = (Control)evt.getSource();
        String key = con.getKey();
        if ("btnok".equals(key)) {
            // Every grid row adds an entry to entryOpMap. A row whose map has no keys leaves its
            // plan entry unchanged in updatePersion.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            //分录id,删除的人员，新增的人员
            Map<String,Map<String,Set<Long>>> entryOpMap = new HashMap<>();
            Map<String,Set<Long>> opMap;
            for(DynamicObject row : entryEntity){
                Long rowid = row.getLong("rowid");
                DynamicObjectCollection userCol = row.getDynamicObjectCollection("mulhispersion");
                DynamicObjectCollection userCol1 = row.getDynamicObjectCollection("mulhispersion1");
                boolean iskeepdown = row.getBoolean("iskeepdown");
                opMap = getMulHisPersion(userCol, userCol1,iskeepdown);
                // rowid holds the plan entry primary key, written as a string to match the keys
                // updatePersion looks up.
                entryOpMap.put(String.valueOf(rowid), opMap);
            }
            Map<String,Object> resultMap = new HashMap<>(8);
            String pkid = this.getView().getPageCache().get("pkid");

            // 校验分派权限
            String entityId=((IListView) this.getView().getParentView()).getBillFormId();
            // The permission is checked against the parent list's form id before any result is
            // returned. pkid must already be in the page cache at this point.
            MydailyPlanUtils.checkPermission("distribute", entityId, Long.parseLong(pkid));
            String groupid = this.getView().getPageCache().get("groupid");
            resultMap.put("pkid", pkid);
            resultMap.put("groupid", groupid);
            resultMap.put("entryid", entryOpMap);
            // The map reaches the list's closedCallBack under the distributecallback action id.
            this.getView().returnDataToParent(resultMap);
            this.getView().close();
        }
        super.click(evt);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter lsp = this.getView().getFormShowParameter();
        // Without a pkid parameter the grid stays empty and nothing is cached.
        if(lsp != null && lsp.getCustomParam("pkid") != null){
            //查询主表数据；
            String sql = "planentryentity.planstarttime,planentryentity.planendtime,allocsubentryentity.userincharge,allocsubentryentity.rolenumber,allocsubentryentity.studystatus,allocsubentryentity.classgroup";
            String pkid = (String)lsp.getCustomParam("pkid");
            String groupid = (String)lsp.getCustomParam("groupid");
            // Only the planentryentity and allocsubentryentity fields listed above are loaded. A
            // pkid that does not parse becomes 0.
            DynamicObject dailyplan = BusinessDataServiceHelper.loadSingle(NumberUtils.toLong(pkid), "sfc_dailyplan_user", sql);
            Map<Long,Set<DynamicObject>> userMap = new HashMap<>(16);
            if(dailyplan != null){
                AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
                // The grid rows are created between beginInit and endInit as initial data. The
                // user fields are filled afterwards by setEntryMulData, outside this block.
                model.beginInit();
                TableValueSetter vs = new TableValueSetter(new String[0]);
                //获取明细分录
                vs.addField("rowid", new Object[0]);
                vs.addField("planstarttime", new Object[0]);
                vs.addField("planendtime", new Object[0]);
                DynamicObjectCollection planentryentity = dailyplan.getDynamicObjectCollection("planentryentity");
                for(DynamicObject pentity : planentryentity){
                    DynamicObjectCollection allocsubentryentity = pentity.getDynamicObjectCollection("allocsubentryentity");
                    Date planstarttime = pentity.getDate("planstarttime");
                    Date planendtime = pentity.getDate("planendtime");
                    Long rowid = (Long)pentity.getPkValue();
                    DynamicObject aentity;
                    Set<DynamicObject> userColl = new HashSet<>(10);
                    // 收集本班组已分派的责任人
                    for(int i=0; i< allocsubentryentity.size(); i++){
                        aentity = allocsubentryentity.get(i);
                        DynamicObject userincharge = aentity.getDynamicObject("userincharge");
                        DynamicObject classgroup = aentity.getDynamicObject("classgroup");
                        // A subentry counts only when it has both a user and a group, and only
                        // when the group id as a string equals groupid. For example, group 1001
                        // matches groupid "1001".
                        if(userincharge != null && classgroup != null){
                            String classgroupId = String.valueOf(classgroup.getPkValue());
                            if(classgroupId.equals(groupid)){
                                userColl.add(userincharge);
                            }
                        }
                    }
                    // The set is stored even when empty, keyed by entry id; setEntryMulData
                    // matches it against each grid row's rowid.
                    userMap.put(rowid, userColl);
                    vs.addRow(new Object[] { rowid, planstarttime, planendtime });
                }
                model.batchCreateNewEntryRow("entryentity", vs);
                model.endInit();
                setEntryMulData(userMap);
                // Both ids are cached only after a plan is found, for use by the lookup filter and
                // the OK handler.
                this.getView().getPageCache().put("pkid", pkid);
                this.getView().getPageCache().put("groupid", groupid);
            }
        }
    }

    /**
     * Fills both multi-select fields of each grid row with the same users, wrapping each user in a
     * new object of that field's own type under fbasedataid. The lookup listener is bound only to
     * mulhispersion, and getMulHisPersion treats mulhispersion1 as the starting set.
     */
    private void setEntryMulData(Map<Long, Set<DynamicObject>> userMap){
        // 默认勾选本次任务班组所有人
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Long rowid;
        DynamicObjectCollection userCol;
        DynamicObjectCollection userCol1;
        for(DynamicObject row: entryEntity){
            rowid = row.getLong("rowid");
            userCol =row.getDynamicObjectCollection("mulhispersion");
            userCol1 =row.getDynamicObjectCollection("mulhispersion1");
            // The grid's rowid comes back as a Long, which matches the Long keys of userMap. Rows
            // with no entry are left empty.
            Set<DynamicObject> list = userMap.get(rowid);
            if(list != null){
                DynamicObjectType type = userCol.getDynamicObjectType();
                DynamicObjectType type1 = userCol1.getDynamicObjectType();
                DynamicObject userIDDy,userIDDy1;
                for(DynamicObject uid : list){
                    userIDDy = new DynamicObject(type);
                    userIDDy1 = new DynamicObject(type1);
                    userIDDy.set("fbasedataid", uid);
                    userIDDy1.set("fbasedataid", uid);
                    userCol.add(userIDDy);
                    userCol1.add(userIDDy1);
                }
                row.set("mulhispersion", userCol);
                row.set("mulhispersion1", userCol1);
            }
        }
    }


    /**
     * @Description 修改时比对分派人员，实现增加或删除操作
     * @Param [userCol, userCol1, iskeepdown]
     * @return java.util.Map<java.lang.String,java.util.Set<java.lang.Long>>
     **/
    private Map<String,Set<Long>> getMulHisPersion(DynamicObjectCollection userCol,DynamicObjectCollection userCol1, boolean iskeepdown){
        //添加，或删除
        Map<String,Set<Long>> opMap = new HashMap<>(16);
        // userColSet collects the current selection and userColSet1 the starting one; rows without
        // a user are skipped.
        Set<Long> userColSet = new HashSet<>(userCol.size());
        Set<Long> userColSet1 = new HashSet<>(userCol.size());
        Set<Long> deleteSet = new HashSet<>(userCol.size());
        Set<Long> addSet = new HashSet<>(userCol.size());
        DynamicObject fbasedata;
        for(DynamicObject mulrow : userCol){
            fbasedata = mulrow.getDynamicObject("fbasedataid");
            if(fbasedata != null){
                userColSet.add((Long)fbasedata.getPkValue());
            }
        }
        for(DynamicObject mulrow : userCol1){
            fbasedata = mulrow.getDynamicObject("fbasedataid");
            if(fbasedata != null){
                userColSet1.add((Long)fbasedata.getPkValue());
            }
        }
        // Users in the starting set who are no longer selected go to delete, and newly selected
        // users go to add. For example, start {1,2} and now {2,3} give delete {1} and add {3}.
        for(Long did : userColSet1){
            if(!userColSet.contains(did)){
                deleteSet.add(did);
            }
        }
        for(Long aid : userColSet){
            if(!userColSet1.contains(aid)){
                addSet.add(aid);
            }
        }
        //若iskeepdown==false ，分派人也不需要分配，即删除该分派人
        DynamicObject currentUser = MydailyPlanUtils.getCurrentUser();
        // iskeepdown then forces the current user out of or into the delete set. Continuing the
        // example with current user 9: false gives delete {1,9}. With true and current user 1,
        // delete becomes {}. If the current user was newly selected and iskeepdown is false, the
        // id sits in both sets, and updatePersion's delete-then-add order leaves that user with
        // one new row.
        if(iskeepdown){
            deleteSet.remove((Long)currentUser.getPkValue());
        }else{
            deleteSet.add((Long)currentUser.getPkValue());
        }
        // Empty sets are left out of the map, so updatePersion's null checks skip that operation.
        if(!deleteSet.isEmpty()){
            opMap.put("deleteid", deleteSet);
        }
        if(!addSet.isEmpty()){
            opMap.put("addid", addSet);
        }
        return opMap;
    }

}
