/*
 * Drives the edit form of a maintenance technics bill. It copies edits from the display entry
 * oprentryentity1, whose fields end in "4", into the operation entry oprentryentity, using each
 * display row's row4 value as the operation row index. It also checks selections and statuses
 * before operations, opens the dispatch page or the dispatch log after those operations succeed,
 * and saves the dispatch dialog's result to the bill and its log records in a new transaction. The
 * page cache holds "auditNewRows", the keys of operation rows added to an audited bill, and a
 * "flag" that pauses the copying.
 */
package kd.mmc.sfc.formplugin.manftech;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.manuftech.MROManuftechUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.manuftech.utils.MroManuftechUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 检修工艺单据编辑插件
 */
public class SFCMroTechnicsEditPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener {


    /**
     * 重写父类方法-注册控制监听
     */
    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as the F7 listener of five base-data fields in the display entry,
        // so beforeF7Select below applies to exactly these five lookups.
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getView().getControl("oprassignor4");
        basedataEdit.addBeforeF7SelectListener(this);
        basedataEdit = this.getView().getControl("oprfunctionlocation4");
        basedataEdit.addBeforeF7SelectListener(this);
        basedataEdit = this.getView().getControl("oprprocessgroup4");
        basedataEdit.addBeforeF7SelectListener(this);
        basedataEdit = this.getView().getControl("oprprofessiona4");
        basedataEdit.addBeforeF7SelectListener(this);
        basedataEdit = this.getView().getControl("oprchecker4");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The cast assumes each registered lookup opens a list form; turning off multi-select
        // makes every one of these fields take a single value.
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        formShowParameter.setMultiSelect(false);
    }

    /**
     * After load, locks cells that already hold dispatch data and, when asked by the caller,
     * reduces the form to its entry grid.
     */
    @Override
    public void afterLoadData(EventObject e) {
        // 处理下发数据
        if (this.getModel().getValue("billstatus").equals("A")) {
            // Only bills with status "A" are scanned; each display row that already has one or
            // more receivers gets its receiver cell disabled, while rows with a null or empty
            // receiver set stay editable.
            for (int i = 0; i < this.getModel().getEntryRowCount("oprentryentity1"); i++) {
                DynamicObjectCollection cols = (DynamicObjectCollection) this.getModel().getValue("oprmulreceiver4", i);
                if (null != cols && cols.size() > 0) {
                    this.getView().setEnable(false, i, new String[]{"oprmulreceiver4"});
                }
            }
        }
        // Any non-null "onlyShowEntry" custom parameter, whatever its value, hides the title,
        // header field sets, tab pages and the group and row toolbar buttons.
        BillShowParameter bsp = (BillShowParameter) this.getView().getFormShowParameter();
        Object param = bsp.getCustomParam("onlyShowEntry");
        if (param != null) {
            this.getView().setVisible(false, new String[]{"titlepanel", "fs_baseinfo", "fieldsetpanelap6", "fieldsetpanelap", "fieldsetpanelap63"});
            this.getView().setVisible(false, new String[]{"planpage", "reportpage", "delete_gro", "donothing_addnew", "donothing_insert", "donothing_delete", "configuregrid"});
        }
    }

    /**
     * 重写父类方法-处理操作前事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        // Runs the parent's checks first; the steps below may cancel the operation or attach data
        // to it.
        super.beforeDoOperation(evt);
        FormOperate formOperate = (FormOperate) evt.getSource();
        // Dispatch and dispatch log both need exactly one selected display row, because
        // afterDoOperation reads selectRows()[0] after a successful run.
        if ("processdispatch".equals(formOperate.getOperateKey()) || "dispatchlog".equals(formOperate.getOperateKey())) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("oprentryentity1");
            int[] selectRows = entryGrid.getSelectRows();
            if (null == selectRows || selectRows.length == 0) {
                this.getView().showMessage(ResManager.loadKDString("请选择要操作的数据", "SFCMroTechnicsEditPlugin_0", "mmc-sfc-formplugin"));
                evt.setCancel(true);
                return;
            }
            if (selectRows.length > 1) {
                this.getView().showMessage(ResManager.loadKDString("此操作只支持单条分录", "SFCMroTechnicsEditPlugin_1", "mmc-sfc-formplugin"));
                evt.setCancel(true);
                return;
            }

        }
        // For any operation key starting with "group", the primary keys of the selected
        // process-group rows are passed to the operation as a JSON array in the option variable
        // "groupOperateOption"; with no selection the variable is not set.
        EntryGrid entrygrid = (EntryGrid) this.getView().getControl("groentryentity");
        if (formOperate.getOperateKey().startsWith("group") && entrygrid.getSelectRows().length > 0) {
            List<Object> message = new ArrayList<>(entrygrid.getSelectRows().length);
            for (int i = 0; i < entrygrid.getSelectRows().length; i++) {
                Object entryPK = this.getModel().getEntryEntity("groentryentity").get(entrygrid.getSelectRows()[i]).getPkValue();
                message.add(entryPK);
            }
            String sb = JSON.toJSONString(message);
            message.clear();
            formOperate.getOption().setVariableValue("groupOperateOption", sb);
        }
        // 已审核单据新增工序分录
        if ("newentry_opr".equals(formOperate.getOperateKey()) && "C".equals(this.getModel().getValue("billstatus"))) {
            // The row just added by newentry_opr is taken to be the last row of both entries, so
            // row1 indexes the display entry and row the operation entry; every rejection deletes
            // that operation row again.
            int row1 = this.getModel().getEntryRowCount("oprentryentity1") - 1;
            int row = this.getModel().getEntryRowCount("oprentryentity") - 1;
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            // A missing project or project state skips the project check; otherwise only the state
            // number "ONGOING_S" lets the new row stay.
            if (null == project || null == project.getDynamicObject("prjstate")) {
            } else {
                String pstatus = project.getDynamicObject("prjstate").getString("number");
                if (!"ONGOING_S".equals(pstatus)) {
                    this.getView().showMessage(ResManager.loadKDString("项目状态不为“进行中”。", "SFCMroTechnicsEditPlugin_6", "mmc-sfc-formplugin"));
                    this.getModel().deleteEntryRow("oprentryentity", row);
                    evt.setCancel(true);
                    return;
                }
            }
            // Work-order line checks: bizstatus must be "A". Taskstatus "B" or "G" passes, and "A"
            // passes only with planstatus "C". For example, taskstatus "A" with planstatus "B"
            // gets message 8, and taskstatus "D" gets message 9.
            DynamicObject mftentry = (DynamicObject) this.getModel().getValue("mftentryseq");
            if (null != mftentry) {
                String bizstatus = mftentry.getString("bizstatus");
                String planstatus = mftentry.getString("planstatus");
                String taskstatus = mftentry.getString("taskstatus");
                if (!"A".equals(bizstatus)) {
                    this.getView().showMessage(ResManager.loadKDString("检修工单业务状态不为“正常”。", "SFCMroTechnicsEditPlugin_7", "mmc-sfc-formplugin"));
                    this.getModel().deleteEntryRow("oprentryentity", row);
                    evt.setCancel(true);
                    return;
                }
                if (!"B".equals(taskstatus) && !"G".equals(taskstatus)) {
                    if ("A".equals(taskstatus)) {
                        if (!"C".equals(planstatus)) {
                            this.getView().showMessage(ResManager.loadKDString("检修工单计划状态不为“下达”或任务状态不为“未开工”。", "SFCMroTechnicsEditPlugin_8", "mmc-sfc-formplugin"));
                            this.getModel().deleteEntryRow("oprentryentity", row);
                            evt.setCancel(true);
                            return;
                        }
                    } else {
                        this.getView().showMessage(ResManager.loadKDString("检修工单任务状态不为“重下达”、“开工”。", "SFCMroTechnicsEditPlugin_9", "mmc-sfc-formplugin"));
                        this.getModel().deleteEntryRow("oprentryentity", row);
                        evt.setCancel(true);
                        return;
                    }
                }
            }
            // Marks the new display row with source type "D"; row4 of that display row gives the
            // matching operation row.
            this.getModel().setValue("oprsourcetype4", "D", row1);
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("oprentryentity", (Integer) this.getModel().getValue("row4", row1));
            List<Object> rows = (List) JSON.parse(this.getPageCache().get("auditNewRows"));
            // A fresh long id is generated and written into the new operation row's id field; that
            // row's primary key is then recorded in auditNewRows.
            long genLongId = ORM.create().genLongId("sfc_manftech.oprentryentity");
            this.getModel().setValue("oprentryentity.id", genLongId, (Integer) this.getModel().getValue("row4", row1));
            // auditNewRows is a JSON array in the page cache; it is appended to when it already
            // has entries, and otherwise started with this single key.
            if (null != rows && rows.size() > 0) {
                rows.add(rowEntity.getPkValue());
                this.getPageCache().put("auditNewRows", JSON.toJSONString(rows));
            } else {
                this.getPageCache().put("auditNewRows", JSON.toJSONString(Lists.newArrayList(rowEntity.getPkValue())));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Follow-up actions run only after the operation has succeeded.
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // 派工操作的回调事件
        if ("processdispatch".equals(key)) {
            if (e.getOperationResult().isSuccess()) {
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl("oprentryentity1");
                // The single selected display row, which beforeDoOperation guaranteed, is mapped
                // through row4 to its operation row; that row's id, assignor and receivers are
                // handed to the dispatch page.
                int row = (int) this.getModel().getValue("row4", entryGrid.getSelectRows()[0]);
                String entryid = this.getModel().getValue("oprentryentity.id", row).toString();
                DynamicObject oprassignor = (DynamicObject) this.getModel().getValue("oprassignor", row);
                DynamicObjectCollection oprmulreceiver = (DynamicObjectCollection) this.getModel().getValue("oprmulreceiver", row);
                MroManuftechUtil.opDispatchPage(this, this.getView(), entryid, "sfc_processdispatch", oprassignor, oprmulreceiver);
            }
        } else if ("dispatchlog".equals(key)) {//派工日志操作回调事件
            if (e.getOperationResult().isSuccess()) {
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl("oprentryentity1");
                // Same row mapping as dispatch; the log form is opened for that operation row's
                // id.
                int row = (int) this.getModel().getValue("row4", entryGrid.getSelectRows()[0]);
                String entryid = this.getModel().getValue("oprentryentity.id", row).toString();
                MroManuftechUtil.showLogForm(this.getView(), entryid);
            }
        } else if ("auditsave".equals(key)) {
            if (e.getOperationResult().isSuccess()) {
                // Once the audit save succeeds, the tracked new-row keys are no longer needed; the
                // refresh reloads the saved bill.
                this.getPageCache().remove("auditNewRows");
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 重写父类方法-弹出页面回调
     * 注:在这里可以判断弹出页面的返回值或者接收的返回值,进行页面的修改或者更新
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Only a non-null return under the action id "dispatchCallback" is handled; any other
        // close is ignored.
        String actionId = evt.getActionId();
        Object object = evt.getReturnData();
        /**处理操作结果回调事件**/
        if (null != object && "dispatchCallback".equals(actionId)) {
            // The returned data must be a fastjson JSONObject carrying assignor, receiver,
            // planbegintime, planendtime and the string "entryids".
            JSONObject returnData = (JSONObject) object;
            Object assignor = returnData.get("assignor");
            Object receiver = returnData.get("receiver");
            Date planbegintime = returnData.getDate("planbegintime");
            Date planendtime = returnData.getDate("planendtime");
            String selectProperties = "billno,"
                    + "modifier,"
                    + "modifytime,"
                    + "oprentryentity.oprno,"
                    + "oprentryentity.oprassignor,"
                    + "oprentryentity.oprmulreceiver,"
                    + "oprentryentity.oprplanbegintime,"
                    + "oprentryentity.oprplanfinishtime,"
                    + "oprentryentity.oprmodifier";
            // Reloads the bill from the database by the current primary key, limited to the listed
            // fields, so the dispatch is applied to stored values rather than to unsaved form
            // edits.
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(), this.getModel().getDataEntityType().getName(), selectProperties);
            Map<String, Object> map = new HashMap<>(10);
            String entryid = returnData.getString("entryids");
            // A single entry id is wrapped into a list, because the map handed to the helper
            // methods holds a list under "entryids".
            map.put("entryids", Lists.newArrayList(entryid));
            map.put("assignor", assignor);
            map.put("receiver", receiver);
            map.put("planbegintime", planbegintime);
            map.put("planendtime", planendtime);
            // Old values are captured from srcBill before dodisptachprocess applies the dispatch,
            // and the log records are then built from both maps.
            Map<String, Map<String, Object>> newmap = MroManuftechUtil.getSrcBillInfo(new DynamicObject[]{srcBill}, map);
            DynamicObject[] mroBills = MroManuftechUtil.dodisptachprocess(new DynamicObject[]{srcBill}, map);
            Map<String, List<DynamicObject>> logMap = MroManuftechUtil.doMromanuftechlog(map, newmap);
            // The bill and both log batches are saved in one new transaction; any failure marks it
            // for rollback and is rethrown, so the refresh and the success notice only follow a
            // full save.
            try (TXHandle tx = TX.requiresNew("kd.mmc.sfc.formplugin.manftech.SFCMroTechnicsListPlugin.dispatchCallback")) {
                try {
                    SaveServiceHelper.save(mroBills);
                    // logMap must contain both "saveLogs" and "updateLogs"; an empty list skips
                    // that save call.
                    if (logMap.get("saveLogs").size() > 0) {
                        SaveServiceHelper.save(logMap.get("saveLogs").toArray(new DynamicObject[logMap.get("saveLogs").size()]));
                    }
                    if (logMap.get("updateLogs").size() > 0) {
                        SaveServiceHelper.save(logMap.get("updateLogs").toArray(new DynamicObject[logMap.get("updateLogs").size()]));
                    }
                } catch (Exception e1) {
                    tx.markRollback();
                    throw e1;
                }
            }
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(ResManager.loadKDString("派工完成", "SFCMroTechnicsEditPlugin_4", "mmc-sfc-formplugin"));
        }

    }

    /**
     * 重写父类方法--字段值发生变化时触发事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A page-cache "flag" of "1" pauses all copying of display-field changes.
        String propertyName = e.getProperty().getName();
        ChangeData[] changeArr = e.getChangeSet();
        if ("1".equals(this.getPageCache().get("flag"))) {
            return;
        }
        switch (propertyName) {
            case "oprstudystatus4":
            case "oprworkgroup4":
            case "oprmulreceiver4":
            case "oprassignor4":
            case "oprprocessgroup4":
            case "oprprofessiona4":
            case "oprwbs4":
            case "oprtask4":
            case "oprfunctionlocation4":
            case "oprworkhours4":
            case "oprworkhourunit4":
            case "oprchecker4":
            case "oprcustomhours4":
                // replace strips every "4" from the key, for example "oprworkhours4" becomes
                // "oprworkhours", which is the matching operation-entry field.
                oprMroProperty4Change(changeArr, propertyName.replace("4", ""));
                break;
            default:
                break;
        }

    }

    /**
     * 工艺字段值修改处理
     *
     * @param changeArr
     * @param propertyName
     */
    private void oprMroProperty4Change(ChangeData[] changeArr, String propertyName) {
        // Handles each changed display row in turn.
        for (int i = 0; i < changeArr.length; i++) {
            ChangeData changedata = changeArr[i];
            // row4 maps the display row to its operation row; a value of -1 ends the loop, so any
            // later changes in the same set are not copied either.
            int row = (int) this.getModel().getValue("row4", changedata.getRowIndex());
            if (row == -1) {
                break;
            }
            this.getModel().setValue(propertyName, changedata.getNewValue(), row);
            // actualhours is shifted by the change in hours. Old 2, new 5 and total 10 gives 13.
            // New 0, old 2 and total 10 gives 8. When the old value or the total is zero and the
            // new value is zero, the total is left unchanged.
            if (propertyName.equals("oprworkhours")) {
                BigDecimal qty = (BigDecimal) changedata.getNewValue();
                BigDecimal oldqty = (BigDecimal) changedata.getOldValue();
                BigDecimal actualhours = (BigDecimal) this.getModel().getValue("actualhours");
                if (qty.compareTo(BigDecimal.ZERO) != 0) {
                    this.getModel().setValue("actualhours", (qty.subtract(oldqty).add(actualhours)));
                } else if (oldqty.compareTo(BigDecimal.ZERO) != 0 && actualhours.compareTo(BigDecimal.ZERO) != 0) {
                    this.getModel().setValue("actualhours", actualhours.subtract(oldqty));
                }
            }
            // A newly chosen process group is checked against the group entry; a non-blank result
            // is shown as a tip and clears the display field of that row.
            if ("oprprocessgroup".equals(propertyName)) {
                DynamicObject processgroup = (DynamicObject) changedata.getNewValue();
                if (null != processgroup) {
                    String result = MROManuftechUtil.checkGroupStatus(this.getModel().getEntryEntity("groentryentity"), processgroup.getString("id"));
                    if (StringUtils.isNotBlank(result)) {
                        this.getView().showTipNotification(result);
                        this.getModel().setValue("oprprocessgroup4", null, changedata.getRowIndex());
                    }
                }
            }
        }
    }

    /**
     * 校验实工时和定额人工时，项目状态为业务关闭或财务关闭时提示不允许编辑。
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Only the two hour fields with a non-null value on a bill in status "C" are checked.
        super.beforeFieldPostBack(e);
        String key = e.getKey();
        if (("oprworkhours4".equals(key) || "oprcustomhours4".equals(key)) && e.getValue() != null) {
            if ("C".equals(this.getModel().getValue("billstatus"))) {
                DynamicObject project = (DynamicObject) this.getModel().getValue("project");
                if (null == project || null == project.getDynamicObject("prjstate")) {} else {
                    String pstatus = project.getDynamicObject("prjstate").getString("number");
                    // A project in business or financial closure blocks the edit: updateView
                    // restores the cell's shown value and the postback is cancelled.
                    if ("BUSINESSCLOSURE_S".equals(pstatus) || "FINANCIALCLOSURE_S".equals(pstatus)) {
                        this.getView().showTipNotification(ResManager.loadKDString("项目状态为业务关闭或财务关闭，不允许编辑。", "SFCMroTechnicsEditPlugin_10", "mmc-sfc-formplugin"));
                        this.getView().updateView(key, e.getRowIndex());
                        e.setCancel(true);
                        return;
                    }
                }
            }
        }
    }


    /**
     * 删除工序组或工序时
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Handles row deletion in both entries, keeping actualhours in step with the operation
        // rows and the operation rows in step with their process groups.
        String entityName = e.getEntryProp().getName();
        if ("oprentryentity".equals(entityName)) {
            int[] rowIndexes = e.getRowIndexs();
            // Subtracts each deleted operation row's hours from the total; for example, a total of
            // 10 with deleted rows of 3 and 2 gives 5. A null total stays null, and rows with null
            // hours are skipped.
            BigDecimal actualhours = (BigDecimal) this.getModel().getValue("actualhours");
            for (int i = 0; i < rowIndexes.length; i++) {
                int row = rowIndexes[i];
                BigDecimal oprworkhours = (BigDecimal) this.getModel().getValue("oprworkhours", row);
                if (null != actualhours && null != oprworkhours) {
                    actualhours = actualhours.subtract(oprworkhours);
                }
            }
            this.getModel().setValue("actualhours", actualhours);
        } else if ("groentryentity".equals(entityName)) {
            int[] rowIndexes = e.getRowIndexs();
            // Collects the process groups of the group rows being deleted; a Set removes
            // duplicates.
            Set<DynamicObject> processGroupList = Arrays.stream(rowIndexes).mapToObj(x -> (DynamicObject) this.getModel().getValue("groprocessgroup", x)).collect(Collectors.toSet());
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("oprentryentity");
            List<Integer> deleteRows = new ArrayList<>(entryEntity.size());
            List<Integer> pushRows = new ArrayList<>(entryEntity.size());
            // Each operation row whose group is in the set is marked for deletion; the scan stops
            // at the first row that has been pushed, since one pushed row is enough to block the
            // whole delete.
            for (int i = 0; i < entryEntity.size(); i++) {
                if (processGroupList.contains(entryEntity.get(i).getDynamicObject("oprprocessgroup"))) {
                    deleteRows.add(i);
                    // isPush checks, by entity name, entry name, bill id and entry-row id, whether
                    // this operation row already has downstream records.
                    final boolean push = BFTrackerServiceHelper.isPush(this.getModel().getDataEntity().getDataEntityType().getName(), "oprentryentity", this.getModel().getDataEntity().getLong("id"), entryEntity.get(i).getLong("id"));
                    if (push) {
                        pushRows.add(i);
                        break;
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(pushRows)) {
                // The message uses 1-based numbers for the first selected group row and the first
                // pushed operation row, and the whole deletion is cancelled.
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“工序组”第%1$s行对应“工序”分录第%2$s行存在对应下游单据不允许删除。", "SFCMroTechnicsEditPlugin_5", "mmc-sfc-formplugin"), rowIndexes[0] + 1, pushRows.get(0) + 1));
                e.setCancel(true);
                return;
            }
            // With no pushed rows, every operation row belonging to the deleted groups is removed
            // along with them.
            getModel().deleteEntryRows("oprentryentity", deleteRows.stream().mapToInt(x -> x).toArray());
        }
    }
}
