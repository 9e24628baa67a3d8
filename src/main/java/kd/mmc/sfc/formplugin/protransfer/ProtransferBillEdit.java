/*
 * Keeps a production-transfer bill's header "…1" fields in step with the selected out-entry row.
 * Clicking an out row, or an in row that links to one, copies that row's values into the header
 * fields and shows or hides the inspection fields and the warehouse tab. Edits to the header
 * quantities go the other way: they are converted to base quantities, written back to the current
 * out row, and then summed into conformity, discard and rework totals. The shared
 * isIgnoreChangeListener flag stops these programmatic copies from re-running that recalculation.
 * The unbackflush and backflushout operations are prepared from the selected rows or from the bill
 * header.
 */
package kd.mmc.sfc.formplugin.protransfer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bd.mpdm.business.mftorder.OrderQualityOrgService;
import kd.bd.mpdm.common.consts.ProtransferBillConsts;
import kd.bd.mpdm.common.enums.ProtransferBiztypeEnum;
import kd.bd.mpdm.common.manuftech.utils.MftOrderReportTplUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.UnitConvertHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @desc 生产转移单
 */
public class ProtransferBillEdit extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener {

    /**
     * Set to TRUE while values are copied into the header programmatically (from beforeBindData
     * until afterBindData finishes, and inside showEntryDetial), so propertyChanged returns early
     * instead of recomputing or writing back to the entry row.
     */
    protected Boolean isIgnoreChangeListener = Boolean.FALSE;

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        // Clicking an out row mirrors that row into the header and applies its visibility rules.
        if(StringUtils.equals("outentryentity", entryGrid.getKey())) {
            DynamicObject entryentity = getModel().getEntryRowEntity("outentryentity",evt.getRow());
            showEntryDetial(entryentity);
            showPropertyByTransfertype(evt.getRow());
        }

        // Clicking an in row does not show its own values; it jumps to the out row that the in row
        // references.
        if(StringUtils.equals("inentryentity", entryGrid.getKey())) {
            selectOutEntryRow(evt.getRow());
        }
    }

    /**
     * A click on an in-entry row selects and shows the linked out-entry row. With a negative index,
     * or when no out-entry row matches, the out row is -1.
     */
    private void selectOutEntryRow(int index) {
        Integer outrow = -1;
        EntryGrid outentry = getView().getControl("outentryentity");

        if(index >= 0) {
            outrow = ObjectUtils.defaultIfNull(getOutEntryRow(index), -1);
        }
        outentry.selectRows(outrow.intValue());
        // When outrow is -1, showEntryDetial clears the header fields if it gets null, and
        // showPropertyByTransfertype ignores the negative index, so field visibility stays as it
        // was.
        DynamicObject entryentity = getModel().getEntryRowEntity("outentryentity",outrow);
        showEntryDetial(entryentity);
        showPropertyByTransfertype(outrow);
    }

    /**
     * Each getFiledMaps key is a header field and each value is the matching entry field, so a
     * row's "conformityqty" lands in header "conformityqty1"; with no row, every mapped header
     * field is set to null.
     */
    protected void showEntryDetial(DynamicObject entryentity){
        // Without this flag, setting "qualityorg1" here would fire propertyChanged and write the
        // value straight back into the row's "qualityorg".
        isIgnoreChangeListener = Boolean.TRUE;
        IDataModel model = getModel();
        if(entryentity != null) {
            Map<String, String> fieldMaps = getFiledMaps();
            for (Map.Entry<String, String> key : fieldMaps.entrySet()) {
                model.setValue(key.getKey(),entryentity.get(key.getValue()));
            }
        }
        else {
            Map<String, String> fieldMaps = getFiledMaps();
            for (String key : fieldMaps.keySet()) {
                model.setValue(key,null);
            }
        }
        isIgnoreChangeListener = Boolean.FALSE;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 listener is attached only when the "qualityorg1" control exists on the form.
        this.addClickListeners("inprocess");
        EntryGrid entryGrid = this.getView().getControl("outentryentity");
        entryGrid.addRowClickListener(this);
        EntryGrid inentryGrid = this.getView().getControl("inentryentity");
        inentryGrid.addRowClickListener(this);

        BasedataEdit qualityOrg = this.getView().getControl("qualityorg1");
        if(qualityOrg != null ){
            qualityOrg.addBeforeF7SelectListener(this);
        }
    }


    @Override
    public void beforeBindData(EventObject e){
        // Opens the suppression window that afterBindData closes, so loading the bill does not
        // trigger quantity recalculation.
        isIgnoreChangeListener = Boolean.TRUE;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = this.getView().getControl("outentryentity");
        int rowcount = this.getModel().getEntryRowCount("outentryentity");
        // The first out row is selected and mirrored on open; with no rows, or no grid control,
        // the inspection fields and the "tabpageap3" page are hidden.
        if(entryGrid != null && rowcount > 0) {
            entryGrid.selectRows(0,true);
            DynamicObject entryentity = getModel().getEntryRowEntity("outentryentity",0);
            showEntryDetial(entryentity);
            showPropertyByTransfertype(0);
        }
        else{
            this.getView().setVisible(Boolean.FALSE,
                    new String[]{"inspectiontype1", "qualityorg1", "pushinspectionbaseqty1", "inspectionbaseqty1"});
            this.getView().setVisible(Boolean.FALSE,new String[]{"tabpageap3"});
        }
        isIgnoreChangeListener = Boolean.FALSE;
    }

    /**
     * A negative index changes nothing. Otherwise the inspection fields are shown only when the
     * row's biztype equals the SEQUENCE value and its transfertype is in OUT_TRANSFERTYPE. The tab
     * is shown only when, in addition, the row's "warehousepoint" is TRUE.
     */
    private void showPropertyByTransfertype(int i){
        if (i >= 0 ) {
            Boolean isshow = Boolean.FALSE;
            Boolean iswhpoint = Boolean.FALSE;
            String transfertype = (String) getModel().getValue("transfertype", i);
            String biztype = (String) getModel().getValue("biztype", i);
            if (ProtransferBiztypeEnum.SEQUENCE.getValue().equals(biztype) && ProtransferBillConsts.OUT_TRANSFERTYPE.contains(transfertype)) {
                isshow = Boolean.TRUE;
                iswhpoint = (Boolean) getModel().getValue("warehousepoint", i);
            }
            this.getView().setVisible(isshow,
                    new String[]{"inspectiontype1", "qualityorg1", "pushinspectionbaseqty1", "inspectionbaseqty1"});
            this.getView().setVisible(iswhpoint,new String[]{"tabpageap3"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Ignored while the header is being filled from a row.
        if (isIgnoreChangeListener)
            return;
        // Each quantity branch follows one pattern: read the current out row's entry quantity,
        // convert it to base units, and store the result both in the header mirror and on the row.
        // For example, "scrapqty" reads "outscrapqty" and writes "scrapbaseqty" and
        // "outscrapbaseqty". The transfer quantity branch does not call writeInstorage.
        if ("transferqty1".equals(key)) {
            int currentIndex = getModel().getEntryCurrentRowIndex("outentryentity");
            BigDecimal baseQty = calBaseQty(currentIndex,"transferqty");
            this.getModel().setValue("transferbaseqty1", baseQty);
            this.getModel().setValue("transferbaseqty", baseQty,currentIndex);
        }

        if ("qualifyqty".equals(key)) {
            int currentIndex = getModel().getEntryCurrentRowIndex("outentryentity");
            BigDecimal baseQty = calBaseQty(currentIndex,"outqualifyqty");
            this.getModel().setValue("qualifybaseqty", baseQty);
            this.getModel().setValue("outqualifybaseqty", baseQty,currentIndex);
            // writeInstorage must run after the row's base quantity is set, because it sums the
            // row's base fields rather than the header values.
            writeInstorage(currentIndex,"qualifyqty");
        }

        if ("receiveqty".equals(key)) {
            int currentIndex = getModel().getEntryCurrentRowIndex("outentryentity");
            BigDecimal baseQty = calBaseQty(currentIndex,"outreceiveqty");
            this.getModel().setValue("receivebaseqty", baseQty);
            this.getModel().setValue("outreceivebaseqty", baseQty,currentIndex);
            writeInstorage(currentIndex,"receiveqty");
        }

        if ("workwasteqty".equals(key)) {
            int currentIndex = getModel().getEntryCurrentRowIndex("outentryentity");
            BigDecimal baseQty = calBaseQty(currentIndex,"outworkwasteqty");
            this.getModel().setValue("workwastebaseqty", baseQty);
            this.getModel().setValue("outworkwastebaseqty", baseQty,currentIndex);
            writeInstorage(currentIndex,"workwasteqty");
        }

        if ("scrapqty".equals(key)) {
            int currentIndex = getModel().getEntryCurrentRowIndex("outentryentity");
            BigDecimal baseQty = calBaseQty(currentIndex,"outscrapqty");
            this.getModel().setValue("scrapbaseqty", baseQty);
            this.getModel().setValue("outscrapbaseqty", baseQty,currentIndex);
            writeInstorage(currentIndex,"scrapqty");
        }

        if ("reworkqty".equals(key)) {
            int currentIndex = getModel().getEntryCurrentRowIndex("outentryentity");
            BigDecimal baseQty = calBaseQty(currentIndex,"outreworkqty");
            this.getModel().setValue("reworkbaseqty", baseQty);
            this.getModel().setValue("outreworkbaseqty", baseQty,currentIndex);
            writeInstorage(currentIndex,"reworkqty");
        }

        if ("qualityorg1".equals(key)) {
            int currentIndex = getModel().getEntryCurrentRowIndex("outentryentity");
            // Only the first change in the change set is copied to the current out row's
            // "qualityorg".
            this.getModel().setValue("qualityorg", e.getChangeSet()[0].getNewValue(), currentIndex);
        }
    }

    /**
     * Runs only for rows whose transfertype is in OUT_TRANSFERTYPE and whose warehousepoint is
     * TRUE. The process plan, base unit and product unit must all be present. Base totals are
     * formed first and then converted to product units with the plan material's master id.
     */
    private void writeInstorage(int currentIndex,String key){
        String transfertype = (String) getModel().getValue("transfertype", currentIndex);
        Boolean warehousepoint = (Boolean) getModel().getValue("warehousepoint", currentIndex);
        if (ProtransferBillConsts.OUT_TRANSFERTYPE.contains(transfertype) && warehousepoint) {
            DynamicObject processplan = (DynamicObject) getModel().getValue("outprocessplan", currentIndex);
            DynamicObject baseunit = (DynamicObject) getModel().getValue("insbaseunit",currentIndex);
            DynamicObject unit = (DynamicObject) getModel().getValue("outproductunit",currentIndex);
            if(null != processplan && null != baseunit && null != unit){
                long material = (Long) processplan.getDynamicObject("material").get("masterid");
                long baseUnitId = baseunit.getLong("id");
                long unitId = unit.getLong("id");
                if ("qualifyqty".equals(key) || "receiveqty".equals(key)){
                    // Qualified and received base quantities are added together; for example 8 + 2
                    // gives conformitybaseqty 10, which is then converted to the product unit.
                    BigDecimal conformitybaseqty = ((BigDecimal)getModel().getValue("outqualifybaseqty",currentIndex)).add((BigDecimal) getModel().getValue("outreceivebaseqty",currentIndex));
                    getModel().setValue("conformitybaseqty",conformitybaseqty,currentIndex);
                    getModel().setValue("conformitybaseqty1",conformitybaseqty);
                    BigDecimal conformityqty = UnitConvertHelper.calculateNewQty(conformitybaseqty, unitId, baseUnitId, material, new StringBuilder());
                    getModel().setValue("conformityqty",conformityqty,currentIndex);
                    getModel().setValue("conformityqty1",conformityqty);
                }
                if ("workwasteqty".equals(key) || "scrapqty".equals(key)){
                    // Work waste and scrap base quantities are added together to form the discard
                    // total.
                    BigDecimal discardbaseqty = ((BigDecimal)getModel().getValue("outworkwastebaseqty",currentIndex)).add((BigDecimal) getModel().getValue("outscrapbaseqty",currentIndex));
                    getModel().setValue("discardbaseqty",discardbaseqty,currentIndex);
                    getModel().setValue("discardbaseqty1",discardbaseqty);
                    BigDecimal discardqty = UnitConvertHelper.calculateNewQty(discardbaseqty, unitId, baseUnitId, material, new StringBuilder());
                    getModel().setValue("discardqty",discardqty,currentIndex);
                    getModel().setValue("discardqty1",discardqty);
                }
                if ("reworkqty".equals(key)){
                    // Rework is not summed with anything; its base quantity becomes the
                    // bad-conformity base quantity as it is.
                    BigDecimal badconformitybaseqty = (BigDecimal)getModel().getValue("outreworkbaseqty",currentIndex);
                    getModel().setValue("badconformitybaseqty",badconformitybaseqty,currentIndex);
                    getModel().setValue("badconformitybaseqty1",badconformitybaseqty);
                    BigDecimal badconformityqty = UnitConvertHelper.calculateNewQty(badconformitybaseqty, unitId, baseUnitId, material, new StringBuilder());
                    getModel().setValue("badconformityqty",badconformityqty,currentIndex);
                    getModel().setValue("badconformityqty1",badconformityqty);
                }
            }
        }
    }

    /**
     * The process plan and out process of the row give OprUnitHelper the process unit data used to
     * scale the quantity to base units. If either is missing, the result is zero, so the caller
     * writes zero base quantities.
     */
    private BigDecimal calBaseQty(int currentIndex,String propertyName){
        DynamicObject processplan = (DynamicObject) getModel().getValue("outprocessplan", currentIndex);
        DynamicObject outprocess = (DynamicObject) getModel().getValue("outprocessid",currentIndex);
        BigDecimal qty = (BigDecimal) getModel().getValue(propertyName,currentIndex);
        if(null != processplan && null != outprocess) {
            Map<String, Object> map = OprUnitHelper.getManftechMap(processplan, outprocess);
            return OprUnitHelper.getBaseQty(map, qty);
        }
        return BigDecimal.ZERO;
    }

    /**
     * The in row's "outentryentityid" is matched against every out row's id. The match's "seq"
     * minus 1 is returned as the grid index, so seq 3 gives row 2. With no match the result is
     * null, which selectOutEntryRow turns into -1.
     */
    protected Integer getOutEntryRow(int index){
        String outentryid = this.getModel().getValue("outentryentityid",index).toString();

        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("outentryentity");
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String outentryentityid = dynamicObject.getString("id");
            if (outentryid.equals(outentryentityid)) {
                return dynamicObject.getInt("seq") - 1;
            }
        }
        return null;
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        final Control con = (Control) beforeF7SelectEvent.getSource();
        final String source = con.getKey();
        // Only the quality organization picker is filtered; other F7 sources pass through
        // unchanged.
        if (source.equals("qualityorg1")) {
            filterQualityOrg(beforeF7SelectEvent);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        // The selected out-row ids are serialized to JSON under the option variable
        // "unBackFlushEntryPks" for the operation to read. With no selection, a tip is shown and
        // the operation is cancelled.
        if ("unbackflush".equals(operateKey)) {
            IFormView view = this.getView();
            EntryGrid grid = (EntryGrid) view.getControl("outentryentity");
            int[] selectRows = grid.getSelectRows();
            // 校验是否选择了分录行
            if (selectRows.length <= 0) {
                view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ProtransferBillEdit_3",
                    "mmc-sfc-formplugin", new Object[] {}));
                e.setCancel(true);
                return;
            }
            List<Long> entryPks = new ArrayList<>(16);
            for (int row : selectRows) {
                entryPks.add((Long) this.getModel().getValue("outentryentity.id", row));
            }
            String entryPksJsonString = SerializationUtils.toJsonString(entryPks);
            formOperate.getOption().setVariableValue("unBackFlushEntryPks", entryPksJsonString);
        }
        // Opens a new bill form built from this bill's number and its org primary key; the
        // operation itself is not cancelled.
        if ("backflushout".equals(operateKey)) {
            List<String> billnos = new ArrayList<>(1);
            billnos.add(getModel().getValue("billno").toString());
            BillShowParameter showParameter =
                    MftOrderReportTplUtils.createAddNewBillShowParam(billnos, ((DynamicObject)getModel().getValue("org")).getPkValue());
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e){
        super.afterDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("audit".equals(operateKey)) {
            // 审核后手工刷新界面
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 按生产组织过滤质检组织
     */
    private void filterQualityOrg(BeforeF7SelectEvent evt) {
        // The picker always becomes single-select and includes subordinate organizations, even
        // when the range filter below is skipped.
        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        //表示包含下级
        listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        listShowParameter.setMultiSelect(false);
        EntryGrid entryGrid = this.getView().getControl("outentryentity");
        // With no selected out row, or no org on the bill, no range filter is added.
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        DynamicObject protransferBill = this.getModel().getDataEntity();
        DynamicObject mftOrg = (DynamicObject)protransferBill.get("org");
        if (null == mftOrg) {
            return;
        }
        Long mftOrgId = mftOrg.getLong("id");
        //能查询到质检范围时按查询到的范围过滤
        List<Long> rangeList = OrderQualityOrgService.queryFisqcRangeList(mftOrgId, "fisqc", "06");
        // An empty or missing range list leaves the picker unrestricted by range.
        if (CollectionUtils.isNotEmpty(rangeList)) {
            QFilter qfilter = new QFilter("id", "in", rangeList);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

    private Map<String, String> getFiledMaps() {

        // A new map is built on every call. Being a HashMap, its iteration order, and so the order
        // of the setValue calls in showEntryDetial, is not fixed.
        Map<String,String> fieldMaps = new HashMap<>(256);
        fieldMaps.put("inspectiontype1", "inspectiontype");
        fieldMaps.put("qualityorg1", "qualityorg");
        fieldMaps.put("pushinspectionbaseqty1", "pushinspectionbaseqty");
        fieldMaps.put("inspectionbaseqty1", "inspectionbaseqty");
        fieldMaps.put("conformityqty1", "conformityqty");
        fieldMaps.put("badconformityqty1","badconformityqty");
        fieldMaps.put("discardqty1","discardqty");
        fieldMaps.put("outproductunit1","outproductunit");
        fieldMaps.put("insbaseunit1","insbaseunit");
        fieldMaps.put("conformitybaseqty1","conformitybaseqty");
        fieldMaps.put("badconformitybaseqty1","badconformitybaseqty");
        fieldMaps.put("discardbaseqty1","discardbaseqty");
        fieldMaps.put("pushwarehousebaseqty1","pushwarehousebaseqty");
        fieldMaps.put("qualifiedinbaseqty1","qualifiedinbaseqty");
        fieldMaps.put("badqualifiedinbaseqty1","badqualifiedinbaseqty");
        fieldMaps.put("scrapinbaseqty1","scrapinbaseqty");

        return fieldMaps;
    }
}
