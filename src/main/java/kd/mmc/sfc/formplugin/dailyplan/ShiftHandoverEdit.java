/*
 * Form plug-in logic for a shift-handover bill that fills its entry grids from picker lists and
 * keeps the receiver, the personnel list (persentry) and the content list (contentry) consistent
 * with each other. Clicks on certain entry text cells open filtered list forms, each tagged with
 * the clicked control key as its action ID, and closedCallBack matches that key to write the
 * selection back. Edits that would invalidate the content list first store the old value as a
 * string in the page cache and show a confirm box. confirmCallBack then either clears entries or
 * restores the cached value inside beginInit/endInit. Several handlers recompute whether the
 * current user is the receiver and use that to control the contentryothfdbk feedback field and the
 * bar_feedback button.
 */
package kd.mmc.sfc.formplugin.dailyplan;

import com.alibaba.fastjson.JSONArray;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.EntityOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.sfc.common.utils.SFCUtils;

/**
 * Registered in registerListener as the before-F7 listener of three basedata fields and as a click
 * listener of several entry cells. Handlers share state only through the model and the page cache
 * keys oldReceivedBy, oldPersEntryPerson, oldHandoverTime and DeletePersEntryRows. Each cache key
 * is written just before a confirm box is shown and read in confirmCallBack.
 */
public class ShiftHandoverEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Receives the selection from the list forms opened in click, where the action ID is the
     * control key that opened the list. For the notice and MRO order pickers, that key is also the
     * field the result is written into. Only a ListSelectedRowCollection return is used; any other
     * return leaves lsrcReturn null, so every branch below is skipped.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent ccbe) {
        super.closedCallBack(ccbe);
        String actionID = ccbe.getActionId();
        Object objReturn = ccbe.getReturnData();
        ListSelectedRowCollection lsrcReturn = objReturn == null ? null : objReturn instanceof ListSelectedRowCollection ? (((
                ListSelectedRowCollection) objReturn)) : null;
        // The first selected row's key feeds lReturnPK, which only the single-select MRO order
        // branch uses. A key that is not a Long becomes -1.
        ListSelectedRow lsrReturn = lsrcReturn == null ? null : lsrcReturn.get(0);
        Object objReturnPK = lsrReturn == null ? null : lsrReturn.getPrimaryKeyValue();
        Long lReturnPK = objReturnPK == null ? -1L : (objReturnPK instanceof Long ? (((Long) objReturnPK)) : -1L);
        IDataModel dm = getModel();
        // Adds the selected sfc_dailyplan records to contentry, skipping any already linked there.
        // It also gathers the projects of those records into new projentry rows.
        if ("contentrycontent".equalsIgnoreCase(actionID) && lsrcReturn != null) {
            //找出已有的每日排程，不重复添加
            DynamicObjectCollection docContEntry = dm.getEntryEntity("contentry");
            Set<Long> sContEntryDPID = new HashSet<>();
            for (DynamicObject doContEntry : docContEntry) {
                DynamicObject doDP = doContEntry.getDynamicObject("contentrydp");
                long lContEntryDPID = SFCUtils.getDynamicObjectLongPK(doDP);
                // Rows without a linked schedule give a non-positive ID and are left out of the
                // duplicate check.
                if (lContEntryDPID <= 0) continue;
                sContEntryDPID.add(lContEntryDPID);
            }
            //找出已有的关联项目，不重复添加
            DynamicObjectCollection docProjEntry = dm.getEntryEntity("projentry");
            Set<Long> sProjEntryProjID = new HashSet<>();
            for (DynamicObject doProjEntry : docProjEntry) {
                DynamicObject doProj = doProjEntry.getDynamicObject("projentryproj");
                long lProjEntryProjID = SFCUtils.getDynamicObjectLongPK(doProj);
                if (lProjEntryProjID <= 0) continue;
                sProjEntryProjID.add(lProjEntryProjID);
            }

            //找出选中的每日排程
            Set<Long> sReturnPK = new HashSet<>();
            for (ListSelectedRow lsrTmp : lsrcReturn) {
                Object objTmpPK = lsrTmp == null ? null : lsrTmp.getPrimaryKeyValue();
                if (objTmpPK == null) continue;
                // Keys are parsed from their string form, so a Long or a numeric string both work.
                // Non-positive keys are dropped, and the HashSet merges repeated selections.
                long lTmpPK = Long.parseLong(objTmpPK.toString());
                if (lTmpPK <= 0) continue;
                sReturnPK.add(lTmpPK);

            }
            // Loads all selected schedules in one query on the collected ID set. The returned map
            // is keyed by primary key.
            Map<Object, DynamicObject> mDP = BusinessDataServiceHelper.loadFromCache("sfc_dailyplan", "billno,taskno,taskname,taskstatus,project", new QFilter[]{new QFilter("id"
                    , "in", sReturnPK)});
            Set<Map.Entry<Object, DynamicObject>> sDP = mDP.entrySet();

            // When nothing could be loaded, no rows are added to either grid.
            if (!SFCUtils.isEmptySet(sDP)) {
                int returnCount = 0;
                Set<DynamicObject> sProj = new HashSet<>();
                for (Map.Entry<Object, DynamicObject> eDP : sDP) {
                    Object objDPKey = eDP.getKey();
                    DynamicObject doDP = eDP.getValue();
                    if (objDPKey == null || doDP == null) continue;
                    long lDPKey = Long.parseLong(objDPKey.toString());
                    if (lDPKey <= 0) continue;
                    // Schedules already in contentry are skipped before returnCount is touched, so
                    // a skipped one does not use up the current row.
                    if (sContEntryDPID.contains(lDPKey)) continue;
                    int updateEntryRowIndex = -1;
                    // The first schedule actually written overwrites the current contentry row,
                    // the one whose cell was clicked, and each later one appends a row. Example:
                    // choosing three schedules, one already present, fills the current row with
                    // the first new one and creates one more row for the second.
                    if (returnCount == 0) {
                        updateEntryRowIndex = dm.getEntryCurrentRowIndex("contentry");
                    } else {
                        updateEntryRowIndex = dm.createNewEntryRow("contentry");
                    }
                    // A negative index, such as when contentry has no current row, skips the
                    // schedule; returnCount is not advanced in that case.
                    if (updateEntryRowIndex < 0) continue;
                    String dpTaskName = doDP.getString("taskname");
                    String dpTaskNO = doDP.getString("taskno");
                    String dpTaskStatus = doDP.getString("taskstatus");
                    dm.setValue("contentrycontent", dpTaskName, updateEntryRowIndex);
                    dm.setValue("contentrytaskno", dpTaskNO, updateEntryRowIndex);
                    dm.setValue("contentrytaskstatus", dpTaskStatus, updateEntryRowIndex);
                    dm.setValue("contentrydp", doDP, updateEntryRowIndex);
                    //找出每日排程关联项目，整理成DynamicObject放入Set，用于添加到关联项目去
                    DynamicObjectCollection docOperEntry = doDP.getDynamicObjectCollection("oprentryentity");
                    // Projects on the schedule's oprentryentity rows are collected, except those
                    // already present in projentry before this call. They are appended only after
                    // every schedule has been written.
                    for (DynamicObject doOperEntry : docOperEntry) {
                        DynamicObject doOperEntryProj = doOperEntry.getDynamicObject("project");
                        long lOperEntryProjID = SFCUtils.getDynamicObjectLongPK(doOperEntryProj);
                        if (lOperEntryProjID <= 0) continue;
                        if (sProjEntryProjID.contains(lOperEntryProjID)) continue;
                        sProj.add(doOperEntryProj);
                    }
                    returnCount++;
                }

                //添加关联项目行
                for (DynamicObject doProj : sProj) {
                    int newProjEntryRowIndex = dm.createNewEntryRow("projentry");
                    dm.setValue("projentryproj", doProj, newProjEntryRowIndex);
                }
            }
        } else if (("contentrynotice".equalsIgnoreCase(actionID) || "spntcentrycontent".equalsIgnoreCase(actionID)) && lsrcReturn != null) {
            //找出当前文本的精确行号
            int updEntryRowIndex = "contentrynotice".equalsIgnoreCase(actionID) ? dm.getEntryCurrentRowIndex("contentry") : "spntcentrycontent".equalsIgnoreCase(actionID) ?
                    dm.getEntryCurrentRowIndex("spntcentry") : -1;
            if (updEntryRowIndex < 0) return;
            // The type is read from the current spntcentry row even when the picker was opened
            // from contentry. The rows created below for extra notices copy this type.
            String spntcentryType = SFCUtils.getDataModelStringValue(dm, "spntcentrytype", dm.getEntryCurrentRowIndex("spntcentry"));

            //赋值，返回几个赋几行
            Set<Long> sReturnPK = new HashSet<>();
            // Collects positive primary keys of the chosen notices; null rows and null keys are
            // skipped.
            for (ListSelectedRow lsrTmp : lsrcReturn) {
                if (lsrTmp == null) continue;
                Object objTmpPK = lsrTmp.getPrimaryKeyValue();
                if (objTmpPK == null) continue;
                long lTmpPK = Long.parseLong(objTmpPK.toString());
                if (lTmpPK <= 0) continue;
                sReturnPK.add(lTmpPK);
            }

            // Only the contents text of each notice is used below; number and name are loaded but
            // not read here.
            Map<Object, DynamicObject> mNotice = BusinessDataServiceHelper.loadFromCache("sfc_precautions", "number,name,contents", new QFilter[]{new QFilter("id", "in",
                    sReturnPK)});
            Set<Map.Entry<Object, DynamicObject>> sNotice = mNotice.entrySet();
            int returnCount = 0;
            for (Map.Entry<Object, DynamicObject> eNotice : sNotice) {
                DynamicObject doNotice = eNotice.getValue();
                if (doNotice == null) continue;
                String noticeContents = doNotice == null ? null : doNotice.getString("contents");
                // The first notice is written to the row the picker came from, into the field
                // named by actionID. Every further notice gets a new special-notice row carrying
                // the current special-notice row's type, so N notices give N-1 new rows.
                if (returnCount == 0) {
                    dm.setValue(actionID, noticeContents, updEntryRowIndex);
                } else {
                    int newNoticeEntryRowIndex = dm.createNewEntryRow("spntcentry");
                    dm.setValue("spntcentrytype", spntcentryType, newNoticeEntryRowIndex);
                    dm.setValue("spntcentrycontent", noticeContents, newNoticeEntryRowIndex);
                }
                returnCount++;
            }
        } else if ("ovhlentryovhlbillno".equalsIgnoreCase(actionID) && lsrcReturn != null) {
            //找出当前文本的精确行号
            DynamicObject doMROOrder = BusinessDataServiceHelper.loadSingleFromCache(lReturnPK, "pom_mroorder", "billno,billstatus,org.number");
            String mroOrderBillNO = doMROOrder == null ? null : doMROOrder.getString("billno");

            int updEntryRowIndex = dm.getEntryCurrentRowIndex("ovhlentry");
            // Without a current ovhlentry row there is nowhere to write, so the method ends.
            if (updEntryRowIndex < 0) return;
            dm.setValue(actionID, mroOrderBillNO, updEntryRowIndex);
        }
    }

    /**
     * Handles the answers to the confirm boxes raised in propertyChanged and beforeDeleteRow. The
     * callback ID is the field or entry name passed to ConfirmCallBackListener. For field changes
     * the new value is already in the model, so Yes only does the clearing and No has to put the
     * old value back from the page cache.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackID = mbce.getCallBackId();
        MessageBoxResult mbr = mbce.getResult();
        IFormView fv = getView();
        IPageCache pc = getPageCache();
        IDataModel dm = getModel();
        // Receiver changed while persentry had rows. On Yes, both grids are emptied and persentry
        // is rebuilt with the new receiver as its only row. The receiver's professiona is copied
        // into industry only if industry is still empty.
        if ("receivedby".equalsIgnoreCase(callBackID)) {
            if (MessageBoxResult.Yes.getValue() == mbr.getValue()) {
                dm.deleteEntryData("persentry");
                dm.deleteEntryData("contentry");
                DynamicObject doReceivedBy = SFCUtils.getDataModelDynamicObjectValue(dm, "receivedby", -1);
                if (doReceivedBy != null) {
                    DynamicObject doIndustry = SFCUtils.getDataModelDynamicObjectValue(dm, "industry", -1);
                    DynamicObject doReceivedByIndustry = doReceivedBy.getDynamicObject("professiona");
                    int newPersEntryRowIndex = dm.createNewEntryRow("persentry");
                    dm.setValue("persentryperson", doReceivedBy, newPersEntryRowIndex);
                    if (doIndustry == null && doReceivedByIndustry != null) dm.setValue("industry", doReceivedByIndustry);
                }
            } else {
                // On No, the receiver is restored from the JSON cached in propertyChanged, or set
                // empty when nothing was cached. Setting it between beginInit and endInit keeps
                // the restore from raising another confirm, which is why the view is refreshed by
                // hand.
                String oldValueJSON = pc.get("oldReceivedBy");
                DynamicObject doOldValue = StringUtils.isEmpty(oldValueJSON) ? null : SFCUtils.JSONToDynamicObject(oldValueJSON, "mpdm_manuperson");
                dm.beginInit();
                dm.setValue("receivedby", doOldValue);
                dm.endInit();
                this.getView().updateView("receivedby");
            }
        } else if ("persentry".equalsIgnoreCase(callBackID)) {
            String deletePersEntryRows = pc.get("DeletePersEntryRows");
            if (MessageBoxResult.Yes.getValue() == mbr.getValue() && !StringUtils.isEmpty(deletePersEntryRows)) {
                // The cached text comes from Set.toString on integers, e.g. "[1, 3]", which is
                // also a valid JSON array. It is turned into the int[] that deleteEntryRows needs.
                List<Integer> lDeleteRows = JSONArray.parseArray(deletePersEntryRows, Integer.class);
                int[] deleteRows = new int[lDeleteRows.size()];
                int index = 0;
                for (Integer iDeleteRow : lDeleteRows) {
                    deleteRows[index++] = iDeleteRow;
                }
                if (ArrayUtils.isNotEmpty(deleteRows)) {
                    // contentry is emptied together with the deleted persentry rows, as the
                    // confirm text promises. Both grids are refreshed explicitly after the init
                    // block.
                    dm.beginInit();
                    dm.deleteEntryData("contentry");
                    dm.deleteEntryRows("persentry", deleteRows);
                    dm.endInit();
                    fv.updateView("persentry");
                    fv.updateView("contentry");
                }
            }
        } else if ("persentryperson".equalsIgnoreCase(callBackID)) {
            if (MessageBoxResult.Yes.getValue() == mbr.getValue()) {
                dm.deleteEntryData("contentry");
            } else {
                int persEntryRowIndex = dm.getEntryCurrentRowIndex("persentry");
                // Without a current persentry row the restore target is unknown, so nothing is
                // restored.
                if (persEntryRowIndex < 0) return;
                String oldValueJSON = pc.get("oldPersEntryPerson");
                DynamicObject doOldValue = StringUtils.isEmpty(oldValueJSON) ? null : SFCUtils.JSONToDynamicObject(oldValueJSON, "mpdm_manuperson");
                dm.beginInit();
                dm.setValue("persentryperson", doOldValue, persEntryRowIndex);
                dm.endInit();
                this.getView().updateView("persentryperson", persEntryRowIndex);
                this.getView().updateView("persentrypersname", persEntryRowIndex);
            }
        } else if ("handovertime".equalsIgnoreCase(callBackID)) {
            if (MessageBoxResult.Yes.getValue() == mbr.getValue()) {
                dm.deleteEntryData("contentry");
            } else {
                String oldValueJSON = pc.get("oldHandoverTime");
                Date oldHandoverTime = null;
                try {
                    oldHandoverTime = StringUtils.isEmpty(oldValueJSON) ? null : SFCUtils.formatDateTimeStringToDate(oldValueJSON);
                } catch (ParseException exc) {
                    fv.showErrorNotification(String.format(ResManager.loadKDString("无效交接日期：%s", "ShiftHandoverEdit_6", "mmc-sfc-formplugin", new Object[0]), oldValueJSON));
                    throw new RuntimeException(exc);
                }
                dm.beginInit();
                dm.setValue("handovertime", oldHandoverTime);
                dm.endInit();
                this.getView().updateView("handovertime");
            }
        }
    }

    /**
     * After data is bound, decides whether the current user is the receiver. A receiver only
     * counts when handoverstatus is A and billstatus is C, otherwise doReceivedBy is null. When
     * the receiver's user matches, contentryothfdbk becomes required on both the property and the
     * edit control; otherwise it is made optional. Finally it refreshes the people count.
     */
    @Override
    public void afterBindData(EventObject eo) {
        super.afterBindData(eo);
        IDataModel dm = getModel();
        String billStatus = SFCUtils.getDataModelStringValue(dm, "billstatus", -1);
        String handoverStatus = SFCUtils.getDataModelStringValue(dm, "handoverstatus", -1);
        DynamicObject doReceivedBy = "A".equalsIgnoreCase(handoverStatus) && "C".equalsIgnoreCase(billStatus) ? SFCUtils.getDataModelDynamicObjectValue(dm, "receivedby",
                -1) : null;
        DynamicObject doReceivedByUser = doReceivedBy == null ? null : doReceivedBy.getDynamicObject("user");
        Long lReceivedByUserID = SFCUtils.getDynamicObjectLongPK(doReceivedByUser);
        RequestContext rcCur = RequestContext.get();
        long curUserID = rcCur.getCurrUserId();

        //动态修改“其他反馈”的必填性，以接收人为准
        IDataEntityProperty idepContEntryOtherFeedBack = dm.getProperty("contentryothfdbk");
        TextProp tpContEntryOtherFeedback = idepContEntryOtherFeedBack == null ? null : idepContEntryOtherFeedBack instanceof TextProp ? (((TextProp) idepContEntryOtherFeedBack)) :
                null;
        TextEdit teContEntryOtherFeedback = this.getControl("contentryothfdbk");
        // The property and the control are both updated so the required flag applies to the
        // model's check as well as to the displayed field.
        if (Long.compare(lReceivedByUserID, curUserID) == 0) {
            if (tpContEntryOtherFeedback != null) tpContEntryOtherFeedback.setMustInput(true);
            if (teContEntryOtherFeedback != null) teContEntryOtherFeedback.setMustInput(true);
        } else {
            if (tpContEntryOtherFeedback != null) tpContEntryOtherFeedback.setMustInput(false);
            if (teContEntryOtherFeedback != null) teContEntryOtherFeedback.setMustInput(false);
        }
        updatePersCount();
    }

    /**
     * Opens a list form for the clicked cell. The control key becomes the CloseCallBack action ID,
     * which closedCallBack uses to pick its branch. The org key is -1 when org is empty or its key
     * is not a Long.
     */
    @Override
    public void click(EventObject eo) {
        super.click(eo);
        IFormView fv = getView();
        IDataModel dm = getModel();
        Object objSrc = eo.getSource();
        Control cSrc = objSrc == null ? null : objSrc instanceof Control ? (((Control) objSrc)) : null;
        String ctrlKey = cSrc == null ? null : cSrc.getKey();
        DynamicObject doOrg = SFCUtils.getDataModelDynamicObjectValue(dm, "org", -1);
        Object objOrgPK = doOrg == null ? null : doOrg.getPkValue();
        Long lOrgPK = objOrgPK == null ? -1L : (objOrgPK instanceof Long ? (((Long) objOrgPK)) : -1L);

        // Offers schedules that are valid on the handover date, not yet in contentry, and assigned
        // to someone in persentry. Candidates are first found by direct SQL and then narrowed by a
        // QFilter on the list.
        if ("contentrycontent".equalsIgnoreCase(ctrlKey)) {
            //找出当前交接日期的跟踪中的每日排程
            Date dHandOverTime = SFCUtils.getDataModelDateValue(dm, "handovertime", -1);
            //找出已有的每日排程，不重复添加
            DynamicObjectCollection docContEntry = dm.getEntryEntity("contentry");
            Set<Long> sContEntryDPID = new HashSet<>();
            for (DynamicObject doContEntry : docContEntry) {
                DynamicObject doDP = doContEntry.getDynamicObject("contentrydp");
                long lContEntryDPID = SFCUtils.getDynamicObjectLongPK(doDP);
                if (lContEntryDPID <= 0) continue;
                sContEntryDPID.add(lContEntryDPID);
            }
            //找出所有的人员
            DynamicObjectCollection docPersEntry = dm.getEntryEntity("persentry");
            Set<Long> sPersEntryPersonID = new HashSet<>();
            for (DynamicObject doPersEntry : docPersEntry) {
                DynamicObject doPersEntryPerson = doPersEntry.getDynamicObject("persentryperson");
                long lPersEntryPersonID = SFCUtils.getDynamicObjectLongPK(doPersEntryPerson);
                if (lPersEntryPersonID <= 0) continue;
                sPersEntryPersonID.add(lPersEntryPersonID);
            }
            // Candidate rows have FBizStatus B, FTaskStatus other than C, and a begin-to-end range
            // that covers the handover day.
            StringBuilder sbSQL = new StringBuilder();
            sbSQL.setLength(0);
            sbSQL.append("Select\r\n");
            sbSQL.append("DP.FID FID\r\n");
            sbSQL.append("From T_SFC_DailyPlan_New DP\r\n");
            sbSQL.append("Where\r\n");
            sbSQL.append("1=1\r\n");
            sbSQL.append("And DP.FBizStatus='B'\r\n");
            sbSQL.append("And DP.FTaskStatus<>'C'\r\n");
            // Both ends are compared as YYYY-MM-DD text, so time of day is ignored. This relies on
            // SFCUtils.dateToFormatDateString giving the same form as To_Char, since zero-padded
            // strings in that form sort in date order.
            sbSQL.append("And To_Char(DP.FBeginTime,'YYYY-MM-DD')<='").append(SFCUtils.dateToFormatDateString(dHandOverTime)).append("'\r\n");
            sbSQL.append("And To_Char(DP.FEndTime,'YYYY-MM-DD')>='").append(SFCUtils.dateToFormatDateString(dHandOverTime)).append("'\r\n");

            // The query runs on the scm route. The DataSet is closed in finally even if reading a
            // row fails.
            DataSet dsDP = DB.queryDataSet(this.getClass().getName(), new DBRoute("scm"), sbSQL.toString());
            Set<Long> sDPID = new HashSet<>();
            try {
                while (dsDP.hasNext()) {
                    Row rDP = dsDP.next();
                    Object objID = rDP.get("FID");
                    // A null FID becomes 0 and is skipped along with any other non-positive ID.
                    long lID = objID == null ? 0 : Long.parseLong(objID.toString());
                    if (lID <= 0) continue;
                    sDPID.add(lID);
                }
            } finally {
                dsDP.close();
            }
            ListShowParameter lspDP = ShowFormHelper.createShowListForm("sfc_dailyplan", true);
            ListFilterParameter lfpDP = lspDP.getListFilterParameter();
            if (lfpDP == null) lfpDP = new ListFilterParameter();
            // Three conditions are joined with AND. The ID must be in the SQL result and not
            // already in contentry. At least one allocation line's userincharge must be a person
            // listed in persentry.
            QFilter qfF7 = new QFilter("id", "in", sDPID).and("id", "not in", sContEntryDPID).and("planentryentity.allocsubentryentity.userincharge.id", "in"
                    ,
                    sPersEntryPersonID);
            lfpDP.setFilter(qfF7);
            // The list is multi-select, so closedCallBack may receive several rows.
            CloseCallBack ccbDP = new CloseCallBack(this, ctrlKey);
            lspDP.setCloseCallBack(ccbDP);
            fv.showForm(lspDP);
        } else if (("contentrynotice".equalsIgnoreCase(ctrlKey) || "spntcentrycontent".equalsIgnoreCase(ctrlKey))) {
            int curSPNTCEntryRowIndex = dm.getEntryCurrentRowIndex("spntcentry");
            //找出“注意事项类型”、所属行业
            String spntcEntryType = curSPNTCEntryRowIndex >= 0 ? SFCUtils.getDataModelStringValue(dm, "spntcentrytype", curSPNTCEntryRowIndex) : "";
            DynamicObject doIndustry = SFCUtils.getDataModelDynamicObjectValue(dm, "industry", -1);
            Object objIndustryPK = doIndustry == null ? null : doIndustry.getPkValue();
            Long lIndustryPK = objIndustryPK == null ? -1L : (objIndustryPK instanceof Long ? (((Long) objIndustryPK)) : -1L);

            ListShowParameter lspNotice = ShowFormHelper.createShowListForm("sfc_precautions", true);
            ListFilterParameter lfpNotice = lspNotice.getListFilterParameter();
            if (lfpNotice == null) lfpNotice = new ListFilterParameter();

            QFilter qfF7 = new QFilter("type", "=", spntcEntryType).and("professiona.id", "=", lIndustryPK).and(new QFilter("org", "=", lOrgPK).or("ctrlstrategy", "=",
                    "5"));
            lfpNotice.setFilter(qfF7);
            CloseCallBack ccbNotice = new CloseCallBack(this, ctrlKey);
            lspNotice.setCloseCallBack(ccbNotice);
            fv.showForm(lspNotice);
        } else if ("ovhlentryovhlbillno".equalsIgnoreCase(ctrlKey)) {
            ListShowParameter lspMROOrder = ShowFormHelper.createShowListForm("pom_mroorder", false);
            ListFilterParameter lfpMROOrder = lspMROOrder.getListFilterParameter();
            if (lfpMROOrder == null) lfpMROOrder = new ListFilterParameter();
            QFilter qfF7 = new QFilter("billstatus", "=", "C").and("org", "=", lOrgPK);
            lfpMROOrder.setFilter(qfF7);
            CloseCallBack ccbMROOrder = new CloseCallBack(this, ctrlKey);
            lspMROOrder.setCloseCallBack(ccbMROOrder);
            fv.showForm(lspMROOrder);
        }
    }

    /**
     * Before the feedback operation, checks that every contentry row has contentryothfdbk filled
     * in. The first empty row is selected and focused, the operation is cancelled, and the message
     * gives the 1-based row number, e.g. row index 2 is reported as row 3.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs bdoea) {
        super.beforeDoOperation(bdoea);
        Object objSrc = bdoea.getSource();
        EntityOperate eoSrc = objSrc == null ? null : objSrc instanceof EntityOperate ? (((EntityOperate) objSrc)) : null;
        String operKey = eoSrc == null ? null : eoSrc.getOperateKey();
        IFormView fv = getView();
        IDataModel dm = getModel();
        if ("feedback".equalsIgnoreCase(operKey)) {
            int contEntryRowCount = dm.getEntryRowCount("contentry");
            for (int rowIndex = 0; rowIndex < contEntryRowCount; rowIndex++) {
                Object objOtherFeedback = dm.getValue("contentryothfdbk", rowIndex);
                // The value is read as an ILocaleString in the current locale; any other value
                // type counts as empty and stops the operation.
                ILocaleString ilsOtherFeedBack = objOtherFeedback == null ? null : objOtherFeedback instanceof ILocaleString ? (((ILocaleString) objOtherFeedback)) : null;
                String otherFeedback = ilsOtherFeedBack == null ? null : ilsOtherFeedBack.getLocaleValue();

                if (StringUtils.isEmpty(otherFeedback)) {
                    EntryGrid egContEntry = this.getControl("contentry");
                    if (egContEntry != null) {
                        egContEntry.selectRows(rowIndex, true);
                        egContEntry.focusCell(rowIndex, "contentryothfdbk");
                    }
                    bdoea.setCancelMessage(String.format(ResManager.loadKDString("工作内容第%d行未填写【其他反馈】", "ShiftHandoverEdit_2", "mmc-sfc-formplugin",
                            new Object[0]), rowIndex + 1));
                    bdoea.setCancel(true);
                    fv.showMessage(String.format(ResManager.loadKDString("工作内容第%d行未填写【其他反馈】", "ShiftHandoverEdit_2", "mmc-sfc-formplugin", new Object[0]), rowIndex + 1));
                    return;
                }
            }
        }
    }

    /**
     * Runs only when the operation result is missing or successful. After adding or deleting a
     * persentry row through an operation, perscount is set to the new row count. After a
     * successful feedback, the bar_feedback button is hidden.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs adoea) {
        super.afterDoOperation(adoea);
        OperationResult or = adoea.getOperationResult();
        if (or != null && !or.isSuccess()) return;
        String operateKey = adoea.getOperateKey();
        IFormView fv = getView();
        IDataModel dm = getModel();

        if ("newpersentry".equalsIgnoreCase(operateKey) || "deletepersentry".equalsIgnoreCase(operateKey)) {
            dm.setValue("perscount", dm.getEntryRowCount("persentry"));
        } else if ("feedback".equalsIgnoreCase(operateKey)) {
            fv.setVisible(false, "bar_feedback");
        }
    }

    /**
     * Defaults for a new bill: the handover time is set to now, and handoveruser is set to the
     * current user's ID when it is positive. The mpdm_manuperson linked to that user supplies
     * handoverperson and industry (its professiona). The bos_user phone fills hopersmobile, and
     * these stay unset if no person is linked.
     */
    @Override
    public void afterCreateNewData(EventObject eo) {
        super.afterCreateNewData(eo);
        IDataModel dm = getModel();
        RequestContext rcCur = RequestContext.get();
        long curUserID = rcCur.getCurrUserId();
        //新增默认当前日期、交接人默认为自己
        dm.setValue("handovertime", new Timestamp(System.currentTimeMillis()));
        if (curUserID > 0) {
            DynamicObject doHandoverPerson = BusinessDataServiceHelper.loadSingleFromCache("mpdm_manuperson", "number,name,status,user,professiona", new QFilter[]{new QFilter(
                    "user", "=", curUserID)});
            if (doHandoverPerson != null) {
                DynamicObject doIndustry = doHandoverPerson.getDynamicObject("professiona");
                dm.setValue("handoverperson", doHandoverPerson);
                String newContact = "";
                if (StringUtils.isEmpty(newContact)) {
                    DynamicObject doContactSrc = BusinessDataServiceHelper.loadSingleFromCache(curUserID, "bos_user", "number,name,phone");
                    newContact = doContactSrc == null ? null : doContactSrc.getString("phone");
                }
                dm.setValue("hopersmobile", newContact);
                dm.setValue("industry", doIndustry);
            }
            dm.setValue("handoveruser", curUserID);
        }
    }

    /**
     * After loading, a bill with billstatus D loses its submit, new, delete, save, submit-and-new
     * and feedback buttons. When the current user is not the receiver, computed the same way as in
     * afterBindData, the feedback button is hidden and contentryothfdbk is disabled on every
     * loaded contentry row. Rows added later are handled in afterAddRow.
     */
    @Override
    public void afterLoadData(EventObject eo) {
        super.afterLoadData(eo);
        IFormView fv = getView();
        IDataModel dm = getModel();
        String billStatus = SFCUtils.getDataModelStringValue(dm, "billstatus", -1);
        String handoverStatus = SFCUtils.getDataModelStringValue(dm, "handoverstatus", -1);
        DynamicObject doReceivedBy = "A".equalsIgnoreCase(handoverStatus) && "C".equalsIgnoreCase(billStatus) ? SFCUtils.getDataModelDynamicObjectValue(dm, "receivedby",
                -1) : null;
        DynamicObject doReceivedByUser = doReceivedBy == null ? null : doReceivedBy.getDynamicObject("user");
        Long lReceivedByUserID = SFCUtils.getDynamicObjectLongPK(doReceivedByUser);
        RequestContext rcCur = RequestContext.get();
        long curUserID = rcCur.getCurrUserId();
        if ("D".equalsIgnoreCase(billStatus)) fv.setVisible(false, "bar_submit", "bar_new", "bar_del", "bar_save", "bar_submitandnew", "bar_feedback");
        if (Long.compare(lReceivedByUserID, curUserID) != 0) {
            fv.setVisible(false, "bar_feedback");
            int contEntryRowCount = dm.getEntryRowCount("contentry");
            for (int rowIndex = 0; rowIndex < contEntryRowCount; rowIndex++) {
                fv.setEnable(false, rowIndex, "contentryothfdbk");
            }
        }
    }

    @Override
    public void registerListener(EventObject eo) {
        super.registerListener(eo);
        addClickListeners("contentycontent", "contentrycontent", "contentrynotice", "spntcentrycontent", "ovhlentryovhlbillno");
        BasedataEdit bdeProjEntryProj = this.getControl("projentryproj");
        BasedataEdit bdePersEntryPerson = this.getControl("persentryperson");
        BasedataEdit bdeReceivedBy = this.getControl("receivedby");
        if (bdeProjEntryProj != null) bdeProjEntryProj.addBeforeF7SelectListener(this);
        if (bdePersEntryPerson != null) bdePersEntryPerson.addBeforeF7SelectListener(this);
        if (bdeReceivedBy != null) bdeReceivedBy.addBeforeF7SelectListener(this);
    }


    /**
     * Writes the persentry row count into perscount and shows it on the l_perscount label, e.g.
     * four rows show a count of 4. It is called from afterBindData, afterAddRow and
     * afterDeleteRow.
     */
    protected void updatePersCount() {
        IDataModel dm = getModel();
        int persCount = dm.getEntryRowCount("persentry");
        dm.setValue("perscount", persCount);
        Label lPersCount = this.getControl("l_perscount");
        if (lPersCount != null) {
            lPersCount.setText(String.format(ResManager.loadKDString("总共人数：%d", "ShiftHandoverEdit_1", "mmc-sfc-formplugin", new Object[0]), persCount));
        }
    }

    /**
     * Reacts to field changes row by row over the change set. The branches that raise a confirm
     * box return immediately, so any remaining change rows in the same event are not processed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs pca) {
        super.propertyChanged(pca);
        IFormView fv = getView();
        IPageCache pc = getPageCache();
        IDataModel dm = getModel();
        IDataEntityProperty idep = pca.getProperty();
        ChangeData[] cds = pca.getChangeSet();
        String idepName = idep.getName();
        for (ChangeData cd : cds) {
            Object objNewValue = cd.getNewValue();
            Object objOldValue = cd.getOldValue();
            int rowIndex = cd.getRowIndex();
            DynamicObject doNewValue = objNewValue == null ? null : objNewValue instanceof DynamicObject ? (((DynamicObject) objNewValue)) : null;
            DynamicObject doOldValue = objOldValue == null ? null : objOldValue instanceof DynamicObject ? (((DynamicObject) objOldValue)) : null;
            long lOldValueID = SFCUtils.getDynamicObjectLongPK(doOldValue);

            // A changed handover date matters only if contentry already links a schedule. In that
            // case the old date is cached as a date-time string and the user is asked to confirm
            // clearing contentry. The new date stays in the model until confirmCallBack decides.
            if ("handovertime".equalsIgnoreCase(idepName)) {
                //修改“交接日期”时判断“内容清单”是否为空，若不为空则需要提示并刷新值，上调要做该动作
                DynamicObjectCollection docContEntry = dm.getEntryEntity("contentry");
                Set<Long> sContEntryDPID = new HashSet<>();
                for (DynamicObject doContEntry : docContEntry) {
                    DynamicObject doDP = doContEntry.getDynamicObject("contentrydp");
                    long lContEntryDPID = SFCUtils.getDynamicObjectLongPK(doDP);
                    if (lContEntryDPID <= 0) continue;
                    sContEntryDPID.add(lContEntryDPID);
                }
                if (!SFCUtils.isEmptySet(sContEntryDPID)) {
                    Date dOldHandoverTime = objOldValue instanceof Date ? ((Date) objOldValue) : null;
                    if (dOldHandoverTime == null) {
                        // Putting null leaves no usable cached value, so choosing No restores an
                        // empty handover date.
                        pc.put("oldHandoverTime", null);
                    } else {
                        pc.put("oldHandoverTime", SFCUtils.dateToFormatDateTimeString(dOldHandoverTime));
                    }
                    fv.showConfirm(ResManager.loadKDString("修改【交接日期】会清空【内容清单】，确定要继续？", "ShiftHandoverEdit_7", "mmc-sfc-formplugin", new Object[0])
                            , MessageBoxOptions.OKCancel, new ConfirmCallBackListener(idepName));
                    return;
                }
            } else if ("spntcentrytype".equalsIgnoreCase(idepName)) {
                //注意事项的类型修改时，清空这行已有值
                dm.beginInit();
                dm.setValue("spntcentrycontent", "", rowIndex);
                dm.endInit();
                fv.updateView("spntcentrycontent", rowIndex);
            } else if ("persentryperson".equalsIgnoreCase(idepName) && doOldValue != null) {
                //接收人不能修改
                DynamicObject doReceivedBy = SFCUtils.getDataModelDynamicObjectValue(dm, "receivedby", -1);
                long lReceivedByID = SFCUtils.getDynamicObjectLongPK(doReceivedBy);
                // If the replaced person was the receiver, the row is reverted and a message
                // shown. Example: receiver ID 100, row index 2 changed from 100 to 200, so the row
                // goes back to 100 and the message names row 3.
                if (lReceivedByID > 0 && lOldValueID > 0 && Long.compare(lReceivedByID, lOldValueID) == 0) {
                    dm.beginInit();
                    dm.setValue("persentryperson", doOldValue, rowIndex);
                    dm.endInit();
                    fv.updateView("persentryperson", rowIndex);
                    fv.updateView("persentrypersname", rowIndex);
                    fv.showMessage(String.format(ResManager.loadKDString("人员清单第%d行为接收人，不能修改", "ShiftHandoverEdit_8", "mmc-sfc-formplugin",
                            new Object[0]), rowIndex + 1));
                    // continue moves on to the next changed row without asking about contentry.
                    continue;
                }
                //修改“人员清单-工号”时判断“内容清单”是否为空，若不为空则需要提示并刷新值，上调要做该动作
                DynamicObjectCollection docContEntry = dm.getEntryEntity("contentry");
                Set<Long> sContEntryDPID = new HashSet<>();
                for (DynamicObject doContEntry : docContEntry) {
                    DynamicObject doDP = doContEntry.getDynamicObject("contentrydp");
                    long lContEntryDPID = SFCUtils.getDynamicObjectLongPK(doDP);
                    if (lContEntryDPID <= 0) continue;
                    sContEntryDPID.add(lContEntryDPID);
                }
                // The confirm appears only when contentry links at least one schedule. The old
                // person is cached as JSON for a possible restore.
                if (!SFCUtils.isEmptySet(sContEntryDPID)) {
                    if (doOldValue == null) {
                        pc.put("oldPersEntryPerson", null);
                    } else {
                        pc.put("oldPersEntryPerson", SFCUtils.DynamicObjectToJSON(doOldValue));
                    }
                    fv.showConfirm(ResManager.loadKDString("修改【人员清单】的【工号】会清空【内容清单】，确定要继续？", "ShiftHandoverEdit_4", "mmc-sfc-formplugin",
                            new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(idepName));
                    return;
                }
            } else if ("receivedby".equalsIgnoreCase(idepName)) {
                //修改“接收人”时判断“人员清单”是否为空，若不为空则需要提示并刷新值，上调要做该动作
                DynamicObjectCollection docPersonEntry = dm.getEntryEntity("persentry");
                if (!SFCUtils.isEmptyList(docPersonEntry)) {
                    if (doOldValue == null) {
                        pc.put("oldReceivedBy", null);
                    } else {
                        pc.put("oldReceivedBy", SFCUtils.DynamicObjectToJSON(doOldValue));
                    }
                    fv.showConfirm(ResManager.loadKDString("修改【接收人】会清空【人员清单】、【内容清单】，根据新【接收人】重新获取，确定要继续？", "ShiftHandoverEdit_0",
                            "mmc-sfc-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(idepName));
                    return;
                } else if (doNewValue != null) {
                    //添加1行人员清单
                    DynamicObject doIndustry = SFCUtils.getDataModelDynamicObjectValue(dm, "industry", -1);
                    DynamicObject doReceivedByIndustry = doNewValue.getDynamicObject("professiona");
                    int newPersEntryRowIndex = dm.createNewEntryRow("persentry");
                    dm.setValue("persentryperson", doNewValue, newPersEntryRowIndex);
                    if (doIndustry == null && doReceivedByIndustry != null) dm.setValue("industry", doReceivedByIndustry);
                }
            } else if ("handoverperson".equalsIgnoreCase(idepName)) {
                DynamicObject doIndustry = doNewValue == null ? null : doNewValue.getDynamicObject("professiona");
                //修改交接人工种、手机
                if (doNewValue == null) {
                    dm.setValue("hopersmobile", "");
                } else {
                    DynamicObject doContactSrc = doNewValue.getDynamicObject("user");
                    Long lContactSrcID = SFCUtils.getDynamicObjectLongPK(doContactSrc);
                    String newContact = "";
                    // The phone is looked up only when the person has a positive user ID;
                    // otherwise hopersmobile is set to an empty string.
                    if (StringUtils.isEmpty(newContact) && lContactSrcID > 0) {
                        doContactSrc = BusinessDataServiceHelper.loadSingleFromCache(lContactSrcID, "bos_user", "number,name,phone");
                        newContact = doContactSrc == null ? null : doContactSrc.getString("phone");
                    }
                    dm.setValue("hopersmobile", newContact);
                }
                if (doIndustry == null) {
                    DynamicObject doReceivedBy = SFCUtils.getDataModelDynamicObjectValue(dm, "receivedby", -1);
                    doIndustry = doReceivedBy == null ? null : doReceivedBy.getDynamicObject("professiona");
                }
                dm.setValue("industry", doIndustry);
            } else if ("persentrycs".equalsIgnoreCase(idepName)) {
                //修改后更新班次时间
                DynamicObjectCollection docCSEntry = doNewValue == null ? null : doNewValue.getDynamicObjectCollection("entryentity");
                StringBuilder sbTimes = new StringBuilder();
                if (docCSEntry != null) {
                    for (DynamicObject doCSEntry : docCSEntry) {
                        int startTime = doCSEntry.getInt("workstarttime");
                        int endTime = doCSEntry.getInt("workendtime");
                        sbTimes.append(SFCUtils.IntTimeToString(startTime)).append('-').append(SFCUtils.IntTimeToString(endTime)).append(';');
                    }
                }
                dm.beginInit();
                dm.setValue("persentrycstimes", sbTimes.length() > 0 ? sbTimes.toString() : " ", rowIndex);
                dm.setValue("persentrycstimes_tag", sbTimes.length() > 0 ? sbTimes.toString() : " ", rowIndex);
                dm.endInit();
                fv.updateView("persentrycstimes", rowIndex);
                fv.updateView("persentrycstimes_tag", rowIndex);
            } else if ("persentryshift".equalsIgnoreCase(idepName)) {
                //修改班别要更新班次时间
                DynamicObjectCollection docShiftEntry = doNewValue == null ? null : doNewValue.getDynamicObjectCollection("entryentity");
                StringBuilder sbTimes = new StringBuilder();
                if (docShiftEntry != null) {
                    for (DynamicObject doShiftEntry : docShiftEntry) {
                        int startTime = doShiftEntry.getInt("workstarttime");
                        int endTime = doShiftEntry.getInt("workendtime");
                        sbTimes.append(SFCUtils.IntTimeToString(startTime)).append('-').append(SFCUtils.IntTimeToString(endTime)).append(';');
                    }
                }
                dm.beginInit();
                dm.setValue("persentryshifttimes", sbTimes.length() > 0 ? sbTimes.toString() : " ", rowIndex);
                dm.setValue("persentryshifttimes_tag", sbTimes.length() > 0 ? sbTimes.toString() : " ", rowIndex);
                dm.endInit();
                fv.updateView("persentryshifttimes", rowIndex);
                fv.updateView("persentryshifttimes_tag", rowIndex);
            }
        }
    }

    /**
     * When a row is added, persentry refreshes the people count. contentry enables
     * contentryothfdbk on the new row only when the current user is the receiver, using the same
     * status and user test as afterBindData.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs aarea) {
        super.afterAddRow(aarea);
        IFormView fv = getView();
        IDataModel dm = getModel();
        String billStatus = SFCUtils.getDataModelStringValue(dm, "billstatus", -1);
        String handoverStatus = SFCUtils.getDataModelStringValue(dm, "handoverstatus", -1);
        DynamicObject doReceivedBy = "A".equalsIgnoreCase(handoverStatus) && "C".equalsIgnoreCase(billStatus) ? SFCUtils.getDataModelDynamicObjectValue(dm, "receivedby",
                -1) : null;
        DynamicObject doReceivedByUser = doReceivedBy == null ? null : doReceivedBy.getDynamicObject("user");
        Long lReceivedByUserID = SFCUtils.getDynamicObjectLongPK(doReceivedByUser);
        RequestContext rcCur = RequestContext.get();
        long curUserID = rcCur.getCurrUserId();

        EntryProp ep = aarea.getEntryProp();
        String entryName = ep == null ? null : ep.getName();
        int rowIndex = aarea.getInsertRow();
        if ("persentry".equalsIgnoreCase(entryName)) {
            updatePersCount();
        } else if ("contentry".equalsIgnoreCase(entryName)) {
            fv.setEnable(Long.compare(lReceivedByUserID, curUserID) == 0, rowIndex, "contentryothfdbk");
        }
    }

    /**
     * Guards persentry deletions. If any selected row holds the receiver, the whole deletion is
     * cancelled and that row is named. Otherwise, when contentry links schedules, the row indexes
     * are cached and the deletion is cancelled while a confirm box asks first; confirmCallBack
     * performs it on Yes. With no linked schedules the deletion goes ahead.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs bdrea) {
        super.beforeDeleteRow(bdrea);
        IFormView fv = getView();
        IDataModel dm = getModel();
        IPageCache pc = fv.getPageCache();

        EntryProp ep = bdrea.getEntryProp();
        String entryName = ep == null ? null : ep.getName();
        int[] rowIndexes = bdrea.getRowIndexs();

        if ("persentry".equalsIgnoreCase(entryName)) {
            //接收人不能删除
            DynamicObject doReceivedBy = SFCUtils.getDataModelDynamicObjectValue(dm, "receivedby", -1);
            Long lReceivedByPK = SFCUtils.getDynamicObjectLongPK(doReceivedBy);

            // The set is complete only once the loop finishes without finding the receiver, and
            // that is the only case in which it is used below.
            Set<Integer> sRowIndex = new HashSet<>(rowIndexes.length);
            for (int rowIndex : rowIndexes) {
                sRowIndex.add(rowIndex);
                DynamicObject doPersEntryPerson = SFCUtils.getDataModelDynamicObjectValue(dm, "persentryperson", rowIndex);
                long lPersEntryPersonID = SFCUtils.getDynamicObjectLongPK(doPersEntryPerson);
                if (lPersEntryPersonID > 0 && lReceivedByPK > 0 && Long.compare(lReceivedByPK, lPersEntryPersonID) == 0) {
                    fv.showMessage(String.format(ResManager.loadKDString("人员清单第%d行为接收人，不能删除", "ShiftHandoverEdit_3", "mmc-sfc-formplugin", new Object[0]),
                            rowIndex + 1));
                    bdrea.setCancel(true);
                    return;
                }
            }

            //人员信息删除连带内容清单删除行，要判断内容是否为空
            DynamicObjectCollection docContEntry = dm.getEntryEntity("contentry");
            Set<Long> sContEntryDPID = new HashSet<>();
            for (DynamicObject doContEntry : docContEntry) {
                DynamicObject doDP = doContEntry.getDynamicObject("contentrydp");
                long lContEntryDPID = SFCUtils.getDynamicObjectLongPK(doDP);
                if (lContEntryDPID <= 0) continue;
                sContEntryDPID.add(lContEntryDPID);
            }
            if (!SFCUtils.isEmptySet(sContEntryDPID)) {
                // Stores the indexes as text like "[1, 3]", which confirmCallBack parses back as a
                // JSON array.
                pc.put("DeletePersEntryRows", sRowIndex.toString());
                fv.showConfirm(ResManager.loadKDString("删除【人员清单】会清空【内容清单】，确定要继续？", "ShiftHandoverEdit_5", "mmc-sfc-formplugin",
                        new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(entryName));
                bdrea.setCancel(true);
                return;
            }
        }
    }

    /**
     * Keeps the people count in step after persentry rows are removed.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs adrea) {
        super.afterDeleteRow(adrea);
        EntryProp ep = adrea.getEntryProp();
        String entryName = ep == null ? null : ep.getName();
        if ("persentry".equalsIgnoreCase(entryName)) {
            updatePersCount();
        }
    }

    /**
     * Narrows the F7 list for three fields. projentryproj hides projects already in projentry, and
     * persentryperson hides people already in persentry, including the current row's own person.
     * receivedby is limited to the bill's industry when one is set. If the show parameter is not a
     * ListShowParameter, a new one is created and put back on the event.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent bf7se) {
        Object objSrc = bf7se.getSource();
        FormShowParameter fsp = bf7se.getFormShowParameter();
        ListShowParameter lsp = fsp == null ? null : fsp instanceof ListShowParameter ? (((ListShowParameter) fsp)) : null;
        if (lsp == null) lsp = new ListShowParameter();
        ListFilterParameter lfp = lsp.getListFilterParameter();
        if (lfp == null) lfp = new ListFilterParameter();
        Control ctrlSrc = objSrc == null ? null : objSrc instanceof Control ? (((Control) objSrc)) : null;
        String srcCtrlKey = ctrlSrc == null ? null : ctrlSrc.getKey();
        IDataModel dm = getModel();
        if ("projentryproj".equalsIgnoreCase(srcCtrlKey)) {
            //项目过滤，过滤已输入的项目
            DynamicObjectCollection docProjEntry = dm.getEntryEntity("projentry");
            Set<Long> sProjID = new HashSet<>();
            for (DynamicObject doProjEntry : docProjEntry) {
                DynamicObject doProj = doProjEntry.getDynamicObject("projentryproj");
                Object objProjPK = doProj == null ? null : doProj.getPkValue();
                Long lProjPK = objProjPK == null ? -1L : (objProjPK instanceof Long ? (((Long) objProjPK)) : -1L);
                if (lProjPK <= 0) continue;
                sProjID.add(lProjPK);
            }
            // With no projects listed, no filter is set, so the existing list filter is kept.
            if (!sProjID.isEmpty()) lfp.setFilter(new QFilter("id", "not in", sProjID));
        } else if ("persentryperson".equalsIgnoreCase(srcCtrlKey)) {
            //人员过滤，过滤已输入的人员
            DynamicObjectCollection docPersEntry = dm.getEntryEntity("persentry");
            Set<Long> sPersID = new HashSet<>();
            for (DynamicObject doPersEntry : docPersEntry) {
                DynamicObject doPers = doPersEntry.getDynamicObject("persentryperson");
                Object objPersPK = doPers == null ? null : doPers.getPkValue();
                Long lPersPK = objPersPK == null ? -1L : (objPersPK instanceof Long ? (((Long) objPersPK)) : -1L);
                if (lPersPK <= 0) continue;
                sPersID.add(lPersPK);
            }
            if (!sPersID.isEmpty()) lfp.setFilter(new QFilter("id", "not in", sPersID));
        } else if ("receivedby".equalsIgnoreCase(srcCtrlKey)) {
            //接收人按行业过滤
            DynamicObject doIndustry = SFCUtils.getDataModelDynamicObjectValue(dm, "industry", -1);
            long lIndustryID = SFCUtils.getDynamicObjectLongPK(doIndustry);
            // An empty industry leaves the receiver list unfiltered.
            if (lIndustryID > 0) lfp.setFilter(new QFilter("professiona.id", "=", lIndustryID));
        }
        // The filter parameter is set back explicitly because it may be a newly created object
        // rather than the one the show parameter already held.
        lsp.setListFilterParameter(lfp);
        bf7se.setFormShowParameter(lsp);
    }
}
