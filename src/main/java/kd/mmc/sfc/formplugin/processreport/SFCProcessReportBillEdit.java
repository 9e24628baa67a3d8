/*
 * Backs the edit page of the process report bill. It mirrors the selected "sumentry" row into
 * header fields through the getFiledMaps table, and copies header edits back to that row. It also
 * converts reported quantities to base quantities, turns start and close times into hours and
 * rolls them up, reruns each activity row's formula after a quantity change, narrows the F7
 * lookups for warehouses, locations, inventory orgs, owners and quality org, and blocks saving
 * while a lot-managed completion row has no lot number. afterBindData selects row 0 and fills the
 * header, and later row clicks and previous/next operations refill it. isIgnoreChangeListener is
 * the one state field, raised around the plugin's own bulk model writes.
 */
package kd.mmc.sfc.formplugin.processreport;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bd.mpdm.business.mftorder.OrderQualityOrgService;
import kd.bd.mpdm.business.mftorder.SerialNumberHelper;
import kd.bd.mpdm.common.manuftech.utils.SFCCustFormulaFuntions;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mmc.sfc.common.helper.WarehouseHelper;
import kd.mmc.sfc.common.utils.QueryOrderUtil;
import kd.mmc.sfc.common.utils.UnitRateConvertUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 工序汇报单单据插件
 */
public class SFCProcessReportBillEdit extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {
    /**
     * While TRUE, propertyChanged returns at once. showEntryDetial and calRepActualQty raise it
     * around their own bulk writes and lower it afterwards, so copying a row into the header does
     * not echo back into the row or rerun the per-field reactions.
     */
    protected Boolean isIgnoreChangeListener = Boolean.FALSE;
    /**
     * 工序汇报单日志记录器
     */
    private static final Log logger = LogFactory.getLog(SFCProcessReportBillEdit.class);

    /**
     * Only delegates to the base class and adds no setup of its own.
     */
    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * The three serial-number toolbar items go to SerialNumberHelper with this plugin and the
     * event. Every other item key falls to default and is left to the base class call above.
     * Clicks arrive through the listener that registerListener adds on "advcontoolbarap".
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getItemKey();
        // 操作项标识
        switch (operationKey) {
            case "checksnnumber":
            case "entersnnumber":
            case "importsnnumber":
                SerialNumberHelper.handleSNNumber(this, evt);
                break;
            default:
                break;
        }
    }

    /**
     * Hooks the toolbar, the row clicks of the "sumentry" grid and the F7 opening of nine basedata
     * fields to this plugin. Each control is looked up and null-checked, so a layout without one
     * of these fields just skips its listener, and beforeF7Select tells the fields apart by
     * control key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("advcontoolbarap");
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("sumentry");
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }
        BasedataEdit inwarconsigner3 = (BasedataEdit) this.getView().getControl("inwarconsigner3");
        if (inwarconsigner3 != null) {
            inwarconsigner3.addBeforeF7SelectListener(this);
        }
        BasedataEdit inwarconsigner2 = (BasedataEdit) this.getView().getControl("inwarconsigner2");
        if (inwarconsigner2 != null) {
            inwarconsigner2.addBeforeF7SelectListener(this);
        }
        BasedataEdit inwarehouseorg3 = (BasedataEdit) this.getView().getControl("inwarehouseorg3");
        if (inwarehouseorg3 != null) {
            inwarehouseorg3.addBeforeF7SelectListener(this);
        }
        BasedataEdit inwarehouseorg2 = (BasedataEdit) this.getView().getControl("inwarehouseorg2");
        if (inwarehouseorg2 != null) {
            inwarehouseorg2.addBeforeF7SelectListener(this);
        }
        BasedataEdit position3 = (BasedataEdit) this.getView().getControl("position3");
        if (position3 != null) {
            position3.addBeforeF7SelectListener(this);
        }
        BasedataEdit position2 = (BasedataEdit) this.getView().getControl("position2");
        if (position2 != null) {
            position2.addBeforeF7SelectListener(this);
        }
        BasedataEdit warehouse2 = (BasedataEdit) this.getView().getControl("warehouse2");
        if (warehouse2 != null) {
            warehouse2.addBeforeF7SelectListener(this);
        }
        BasedataEdit warehouse3 = (BasedataEdit) this.getView().getControl("warehouse3");
        if (warehouse3 != null) {
            warehouse3.addBeforeF7SelectListener(this);
        }
        BasedataEdit qualityOrg = (BasedataEdit) this.getView().getControl("qualityorg");
        if (qualityOrg != null) {
            qualityOrg.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Runs in three steps: a reaction for the changed field, then mirroring a header field into
     * the selected summary row, then re-running activity formulas when one of eight quantity
     * fields changed. Writes inside the cases use the change set's own row index, while mirroring
     * and formulas use the selected grid row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (isIgnoreChangeListener) {
            return;
        }
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read, so a change that touches several rows at
        // once is handled for that first row alone.
        Object oldObj = e.getChangeSet()[0].getOldValue();
        Object newObj = e.getChangeSet()[0].getNewValue();
        // First selected "sumentry" row, or -1 when none is selected; with -1 the mirroring step
        // below is skipped.
        int currentIndex = getSelectEntryRowIndex();
        switch (key) {
            case "warehouse2":
                // A warehouse with isopenlocation set enables position2 on the changed row.
                // Otherwise position2 is disabled, and for a real row (index 0 or more) also
                // cleared so no location from the old warehouse stays. A negative row index only
                // disables row 0 and clears nothing.
                if (newObj != null && ((DynamicObject) newObj).getBoolean("isopenlocation")) {
                    this.getView().setEnable(true, e.getChangeSet()[0].getRowIndex(), "position2");
                } else {
                    if (e.getChangeSet()[0].getRowIndex() < 0) {
                        this.getView().setEnable(false, 0, "position2");
                    } else {
                        this.getView().setEnable(false, e.getChangeSet()[0].getRowIndex(), "position2");
                        this.getModel().setValue("position2", null, e.getChangeSet()[0].getRowIndex());
                    }
                }
                break;
            case "warehouse3":
                // Same rule as warehouse2, applied to warehouse3 and position3.
                if (newObj != null && ((DynamicObject) newObj).getBoolean("isopenlocation")) {
                    this.getView().setEnable(true, e.getChangeSet()[0].getRowIndex(), "position3");
                } else {
                    if (e.getChangeSet()[0].getRowIndex() < 0) {
                        this.getView().setEnable(false, 0, "position3");
                    } else {
                        this.getView().setEnable(false, e.getChangeSet()[0].getRowIndex(), "position3");
                        this.getModel().setValue("position3", null, e.getChangeSet()[0].getRowIndex());
                    }
                }
                break;
            case "inwarehouseorg3":
                // Clears warehouse3 only when one org is replaced by a different one, compared by
                // primary key text. Setting the org the first time (old value null) or clearing it
                // (new value null) keeps the warehouse. The warehouse3 lookup is scoped by this
                // org in beforeF7Select.
                if (newObj != null && oldObj != null && !((DynamicObject) oldObj).getPkValue().toString().equals(((DynamicObject) newObj).getPkValue().toString())) {
                    this.getModel().setValue("warehouse3", null, e.getChangeSet()[0].getRowIndex());
                }
                break;
            case "isreworkreport":
                if (newObj != null) {
                    boolean isreworkreport = (Boolean) newObj;
                    // Only switching rework on refills quantities; switching it off leaves
                    // completqty and qualifyqty as they are.
                    if (isreworkreport) {
                        String oprentryid = (String) this.getModel().getValue("oprentryid", e.getChangeSet()[0].getRowIndex());
                        Boolean firstinspection = (Boolean) this.getModel().getValue("firstinspection", e.getChangeSet()[0].getRowIndex());
                        String inspectiontype = (String) this.getModel().getValue("inspectiontype", e.getChangeSet()[0].getRowIndex());
                        // Loads the routing that owns the row's operation entry, reading just the
                        // two rework totals. oprentryid must hold a numeric id here, because
                        // Long.valueOf throws NumberFormatException on null or non-numeric text.
                        DynamicObject manuftech = BusinessDataServiceHelper.loadSingle("sfc_manftech", "id,oprentryentity.oprtotalreworkqty,oprentryentity.pushreworkreportqty", new QFilter[]{new QFilter("oprentryentity.id", "=", Long.valueOf(oprentryid))});
                        if (manuftech != null) {
                            DynamicObjectCollection oprentryentitys = manuftech.getDynamicObjectCollection("oprentryentity");
                            for (DynamicObject oprentry : oprentryentitys) {
                                // The loaded routing carries all its operation entries, so the
                                // primary key match picks out the one entry this row reports on.
                                if (oprentryid.equals(oprentry.getPkValue().toString())) {
                                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("sumentry");
                                    String currententryPK = entryEntity.get(e.getChangeSet()[0].getRowIndex()).getPkValue().toString();
                                    BigDecimal qty = getReworkqty(currententryPK, oprentry);
                                    this.getModel().setValue("completqty", qty, e.getChangeSet()[0].getRowIndex());
                                    // qualifyqty is filled as well only when the row is not a
                                    // first inspection and its inspection type is "1011";
                                    // otherwise only completqty gets the rework quantity.
                                    if (!firstinspection && "1011".equals(inspectiontype)) {
                                        this.getModel().setValue("qualifyqty", qty, e.getChangeSet()[0].getRowIndex());
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case "completqty":
                // The eight quantity cases below share one pattern. The entered quantity goes
                // through the operation's unit conversion in calBaseQty, the result is stored in
                // the row's matching base-quantity field, and the same value goes to the header
                // field that getFiledMaps pairs with it. For example, completqty 5 becomes
                // completbaseqty and entrycompletbaseqty.
                if (newObj instanceof BigDecimal) {
                    String oprentryId = (String) this.getModel().getValue("oprentryid", e.getChangeSet()[0].getRowIndex());
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal) newObj);
                    // The row write sits between beginInit and endInit so it is made in the
                    // model's init mode. The header write that follows is made normally, outside
                    // that mode.
                    this.getModel().beginInit();
                    this.getModel().setValue("completbaseqty", value, e.getChangeSet()[0].getRowIndex());
                    this.getModel().endInit();
                    this.getModel().setValue("entrycompletbaseqty", value);
                }
                break;
            case "qualifyqty":
                // Same conversion as completqty, for qualifyqty into qualifybaseqty and
                // entryqualifybaseqty.
                if (newObj instanceof BigDecimal) {
                    String oprentryId = (String) this.getModel().getValue("oprentryid", e.getChangeSet()[0].getRowIndex());
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal) newObj);
                    this.getModel().beginInit();
                    this.getModel().setValue("qualifybaseqty", value, e.getChangeSet()[0].getRowIndex());
                    this.getModel().endInit();
                    this.getModel().setValue("entryqualifybaseqty", value);
                }
                break;
            case "receiveqty":
                // Same conversion pattern, for receiveqty into receivebaseqty and
                // entryreceivebaseqty.
                if (newObj instanceof BigDecimal) {
                    String oprentryId = (String) this.getModel().getValue("oprentryid", e.getChangeSet()[0].getRowIndex());
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal) newObj);
                    this.getModel().beginInit();
                    this.getModel().setValue("receivebaseqty", value, e.getChangeSet()[0].getRowIndex());
                    this.getModel().endInit();
                    this.getModel().setValue("entryreceivebaseqty", value);
                }
                break;
            case "workwasteqty":
                // Same conversion pattern, for workwasteqty into workwastebaseqty and
                // entryworkwastebaseqty.
                if (newObj instanceof BigDecimal) {
                    String oprentryId = (String) this.getModel().getValue("oprentryid", e.getChangeSet()[0].getRowIndex());
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal) newObj);
                    this.getModel().beginInit();
                    this.getModel().setValue("workwastebaseqty", value, e.getChangeSet()[0].getRowIndex());
                    this.getModel().endInit();
                    this.getModel().setValue("entryworkwastebaseqty", value);
                }
                break;
            case "scrapqty":
                // Same conversion pattern, for scrapqty into scrapbaseqty and entryscrapbaseqty.
                if (newObj instanceof BigDecimal) {
                    String oprentryId = (String) this.getModel().getValue("oprentryid", e.getChangeSet()[0].getRowIndex());
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal) newObj);
                    this.getModel().beginInit();
                    this.getModel().setValue("scrapbaseqty", value, e.getChangeSet()[0].getRowIndex());
                    this.getModel().endInit();
                    this.getModel().setValue("entryscrapbaseqty", value);
                }
                break;
            case "junkqty":
                // Same conversion pattern, for junkqty into junkbaseqty and entryjunkbaseqty.
                if (newObj instanceof BigDecimal) {
                    String oprentryId = (String) this.getModel().getValue("oprentryid", e.getChangeSet()[0].getRowIndex());
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal) newObj);
                    this.getModel().beginInit();
                    this.getModel().setValue("junkbaseqty", value, e.getChangeSet()[0].getRowIndex());
                    this.getModel().endInit();
                    this.getModel().setValue("entryjunkbaseqty", value);
                }
                break;
            case "repairqty":
                // Same conversion pattern, for repairqty into repairbaseqty and
                // entryrepairbaseqty.
                if (newObj instanceof BigDecimal) {
                    String oprentryId = (String) this.getModel().getValue("oprentryid", e.getChangeSet()[0].getRowIndex());
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal) newObj);
                    this.getModel().beginInit();
                    this.getModel().setValue("repairbaseqty", value, e.getChangeSet()[0].getRowIndex());
                    this.getModel().endInit();
                    this.getModel().setValue("entryrepairbaseqty", value);
                }
                break;
            case "checkreworkqty":
                // Same conversion pattern, for checkreworkqty into checkreworkbaseqty and
                // entrycheckreworkbaseqty.
                if (newObj instanceof BigDecimal) {
                    String oprentryId = (String) this.getModel().getValue("oprentryid", e.getChangeSet()[0].getRowIndex());
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal) newObj);
                    this.getModel().beginInit();
                    this.getModel().setValue("checkreworkbaseqty", value, e.getChangeSet()[0].getRowIndex());
                    this.getModel().endInit();
                    this.getModel().setValue("entrycheckreworkbaseqty", value);
                }
                break;
            case "starttime": {
                // 工时行开始时间
                DynamicObject repWorkUnit = (DynamicObject) this.getModel().getValue("repworkunit", e.getChangeSet()[0].getRowIndex());
                Date closeTime = (Date) this.getModel().getValue("closetime", e.getChangeSet()[0].getRowIndex());
                // Hours are recomputed only when the close time, the new start time and the row's
                // work unit are all present; otherwise actconsumedhours keeps its old value. For
                // example, 08:00 to 10:30 gives 9000 s, which at unit precision 2 is 2.50.
                if (closeTime != null && newObj != null && repWorkUnit != null) {
                    this.getModel().setValue("actconsumedhours", calDate((Date) newObj, closeTime, repWorkUnit), e.getChangeSet()[0].getRowIndex());
                }
                break;
            }
            case "closetime": {
                // 工时行结束时间
                DynamicObject repWorkUnit = (DynamicObject) this.getModel().getValue("repworkunit", e.getChangeSet()[0].getRowIndex());
                Date startTime = (Date) this.getModel().getValue("starttime", e.getChangeSet()[0].getRowIndex());
                // Mirror of the starttime case: it pairs the stored start time with the new close
                // time, under the same three non-null conditions.
                if (startTime != null && newObj != null && repWorkUnit != null) {
                    this.getModel().setValue("actconsumedhours", calDate(startTime, (Date) newObj, repWorkUnit), e.getChangeSet()[0].getRowIndex());
                }
                break;
            }
            case "actconsumedhours":
                // 实际耗用小时
                calHours(e);
                calTime(this.getModel().getEntryEntity("repsubentryentity"));
                break;
            case "opactivity":
                // 工序活动
                calHours(e);
                calTime(this.getModel().getEntryEntity("repsubentryentity"));
                break;
            case "operator":
                // 操作人
                break;
            default:
                break;
        }

        // Mirroring: when the changed field is a header key in getFiledMaps, its new value is
        // written to the paired field of the selected summary row. For example, editing
        // entryremark sets remarks on that row. Only the edited header field is mirrored; other
        // header keys that share the same row field are not refreshed here.
        if (currentIndex > -1) {
            String entryFieldName = getFiledMaps().get(key);
            if (StringUtils.isNotEmpty(entryFieldName) && currentIndex >= 0) {
                // A multilingual value is reduced to the string stored under the same key in its
                // first element, or "" when the collection is empty, before it is written into the
                // row.
                if (newObj instanceof LocaleDynamicObjectCollection) {
                    LocaleDynamicObjectCollection locales = (LocaleDynamicObjectCollection) newObj;
                    String str = locales.size() > 0 ? locales.get(0).getString(key) : "";
                    this.getModel().setValue(entryFieldName, str, currentIndex);
                } else {
                    this.getModel().setValue(entryFieldName, newObj, currentIndex);
                }

            }
        }
        // After any of these eight quantity fields changes, every activity row's formula is run
        // again, because formulas read the bill's quantities.
        Set<String> fileds = Sets.newHashSet("checkreworkqty", "repairqty", "junkqty", "scrapqty", "workwasteqty", "receiveqty", "qualifyqty", "completqty");
        if (fileds.contains(key)) {
            calRepActualQty(currentIndex);
        }
    }

    /**
     * Runs actstandardformula on each row of "repsubentryentity" and stores the result in
     * repactualqty through runFormula. A row whose formula fails gets a tip that names its seq and
     * the selected summary row's process sequence and operation number. The flag is raised for the
     * whole loop.
     */
    private void calRepActualQty(int currentIndex) {
        DynamicObjectCollection entryEntity1 = this.getModel().getEntryEntity("repsubentryentity");
        if (entryEntity1 != null) {
            isIgnoreChangeListener = Boolean.TRUE;// 是否忽略变更侦听
            DynamicObjectCollection repsubentrys = this.getModel().getEntryEntity("repsubentryentity");
            // String concatenation turns a missing value into the text "null" in the tip, and
            // never throws here.
            String processseq = this.getModel().getValue("processseq", currentIndex) + "";
            String oprno = this.getModel().getValue("oprno", currentIndex) + "";
            if (repsubentrys != null && repsubentrys.size() > 0) {
                for (DynamicObject repentry : repsubentrys) {
                    if (!runFormula(repentry)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("工序活动分录第%1$s行活动公式执行失败,请检查公式语法是否正确（工序序列：%2$s；工序号：%3$s）。", "SFCProcessReportBillEdit_8", "mmc-sfc-formplugin", new Object[0]), repentry.getLong("seq"), processseq, oprno));
                    }
                }
                // runFormula writes repactualqty with set on the data object rather than through
                // the model, so the grid is redrawn explicitly to show the new results.
                this.getView().updateView("repsubentryentity");
            }
            isIgnoreChangeListener = Boolean.FALSE;// 是否忽略变更侦听
        }
    }

    /**
     * Converts a quantity to the base unit of the given operation entry. The id goes into a
     * one-element set, NumberUtils.toLong maps null or non-numeric text to 0, and the filter drops
     * values of 0 or less, so such an id queries an empty set. For example, "123" queries {123},
     * and the routing data found for 123 goes with the quantity to OprUnitHelper.getBaseQty.
     */
    private BigDecimal calBaseQty(String oprentryId, BigDecimal newvalue) {
        Map<Long, Map<String, Object>> manftechByEntryId = QueryOrderUtil.getManftechByEntryId(Sets.newHashSet(oprentryId).stream().map(NumberUtils::toLong).filter(v -> v > 0).collect(Collectors.toSet()));
        Map<String, Object> map = manftechByEntryId.get(NumberUtils.toLong(oprentryId));
        BigDecimal value = OprUnitHelper.getBaseQty(map, newvalue);
        return value;
    }

    //计算开始时间到结束时间的小时数
    private BigDecimal calDate(Date startTime, Date closeTime, DynamicObject repWorkUnit) {
        Duration between = Duration.between(startTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime(), closeTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
        BigDecimal seconds = new BigDecimal(between.getSeconds() + "");
        BigDecimal hours = seconds.divide(new BigDecimal("3600"), repWorkUnit.getInt("precision"), UnitRateConvertUtil.getUnitPrecisionAccount(repWorkUnit.getString("precisionaccount")));
        return hours;
    }

    //汇总实际耗用小时
    private void calHours(PropertyChangedArgs e) {
        DynamicObjectCollection entity = this.getModel().getEntryEntity("childreportentity");
        BigDecimal consumedHours = entity.stream().filter(x -> "A".equals(x.getString("opactivity"))).map(x -> x.getBigDecimal("actconsumedhours")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal inspectionHours = entity.stream().filter(x -> "B".equals(x.getString("opactivity"))).map(x -> x.getBigDecimal("actconsumedhours")).reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue("totalconsumedhours", consumedHours, e.getChangeSet()[0].getParentRowIndex());
        this.getModel().setValue("totalinspectionhours", inspectionHours, e.getChangeSet()[0].getParentRowIndex());
    }

    //计算工时，实际耗费时间
    private void calTime(DynamicObjectCollection entryEntity) {
        BigDecimal decimal = new BigDecimal("1");
        DynamicObjectCollection entity = this.getModel().getEntryEntity("childreportentity");
        BigDecimal consumedHours = entity.stream().filter(x -> "A".equals(x.getString("opactivity"))).map(x -> x.getBigDecimal("actconsumedhours")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal inspectionHours = entity.stream().filter(x -> "B".equals(x.getString("opactivity"))).map(x -> x.getBigDecimal("actconsumedhours")).reduce(BigDecimal.ZERO, BigDecimal::add);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject repActivity = entryEntity.get(i).getDynamicObject("repactivity");
            if (repActivity != null && repActivity.getDynamicObject("unit") != null) {
                DynamicObject unit = repActivity.getDynamicObject("unit");
                // The factor is reset for each row so one row's unit never carries over to the
                // next.
                decimal = new BigDecimal("1");
                if ("minute".equals(unit.getString("number"))) {
                    decimal = new BigDecimal("60");
                } else if ("second".equals(unit.getString("number"))) {
                    decimal = new BigDecimal("3600");
                }
                this.getModel().setValue("actchours", consumedHours.multiply(decimal), i);
                this.getModel().setValue("actihours", inspectionHours.multiply(decimal), i);
            }
        }
    }


    /**
     * The rework quantity still open is the operation's total rework quantity minus the rework
     * already pushed to reports. When the bill is already saved and this same row was saved as a
     * rework report, that row's saved completqty is added back. For example, total 10, pushed 6
     * and a saved rework row of 4 give 10 - 6 + 4 = 8. New bills, and rows not saved as rework,
     * get just the difference.
     */
    private BigDecimal getReworkqty(String currententryPK, DynamicObject oprentry) {
        BigDecimal qty = oprentry.getBigDecimal("oprtotalreworkqty").subtract(oprentry.getBigDecimal("pushreworkreportqty"));
        boolean exists = QueryServiceHelper.exists("sfc_processreportbill", this.getModel().getDataEntity().getPkValue());
        if (exists) {
            DynamicObject reportbill = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(), "sfc_processreportbill");
            DynamicObjectCollection sumentrys = reportbill.getDynamicObjectCollection("sumentry");
            for (DynamicObject sumentry : sumentrys) {
                if (sumentry.getPkValue().toString().equals(currententryPK) && sumentry.getBoolean("isreworkreport")) {
                    qty = qty.add(sumentry.getBigDecimal("completqty"));
                    break;
                }
            }
        }
        return qty;
    }


    /**
     * Runs one activity row's formula in a cut-down scope. A clone of the bill is built that holds
     * only a clone of the row's summary row, which in turn holds only a clone of this activity
     * row. That clone is passed as the single variable "sfc_processreportbill". The sumentry
     * collection is cleared only on the clone, so the live model keeps all its rows. Returns false
     * when there is no formula reference, the formula text is blank, or evaluation throws.
     */
    private boolean runFormula(DynamicObject repentry) {
        boolean success = false;
        DynamicObject actstandardformula = repentry.getDynamicObject("actstandardformula");
        if (actstandardformula != null) {
            String formulaStr = actstandardformula.getString("formula");
            if (StringUtils.isBlank(formulaStr))
                return false;
            Map<String, Object> varValues = new HashMap<>();
            // 公式作用域只包含当前活动行及其所属汇总行
            DynamicObjectCollection repentrys = new DynamicObjectCollection();
            DynamicObject sumentry = (DynamicObject) OrmUtils.clone(((DynamicObject) repentry.getParent()), false, true);
            repentrys.add((DynamicObject) OrmUtils.clone(repentry, false, true));
            sumentry.set("repsubentryentity", repentrys);
            DynamicObject cloneProcessReport = (DynamicObject) OrmUtils.clone((IDataEntityBase) ((DynamicObject) repentry.getParent()).getParent(), false, true);
            DynamicObjectCollection dynamicObjectCollection = cloneProcessReport.getDynamicObjectCollection("sumentry");
            dynamicObjectCollection.clear();
            dynamicObjectCollection.add(sumentry);
            varValues.put("sfc_processreportbill", cloneProcessReport);// 唯一公式首参,工序汇报单作用域
            try {
                // The custom formula functions are registered before every evaluation, so they are
                // available to the formula text.
                FormulaEngine.registerFunctions(new SFCCustFormulaFuntions());
                Object result = FormulaEngine.runFormula(formulaStr, varValues);
                repentry.set("repactualqty", result);
                success = true;
            } catch (Exception exp) {
                logger.error(String.format("公式计算时出现异常 - 参数1 %s  参数2 %s ", formulaStr, varValues.toString()), exp);
            }
        }
        return success;
    }

    /**
     * Returns the first index in the grid's selection array, or -1 when nothing is selected.
     * propertyChanged, afterDoOperation and the mirroring logic all depend on this as "the current
     * summary row".
     */
    public int getSelectEntryRowIndex() {
        int currentEntryIndex = -1;
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("sumentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("sumentry", entryGrid.getKey())) {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("sumentry", evt.getRow());
            showEntryDetial(entryentity);
            setEntryEnable();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        setEntryEnable();
    }

    /**
     * Copies every mapped field of the given summary row into its header field with the change
     * listener muted, so the copies do not write back into the row. entryreporttype and
     * entryremark stay editable only while billstatus is "A". A null row clears every mapped
     * header field instead. Several header keys share one row field, for example the three
     * manufacturenun keys, so they all show the same value.
     */
    protected void showEntryDetial(DynamicObject entryentity) {
        isIgnoreChangeListener = Boolean.TRUE;
        IDataModel model = this.getModel();
        if (entryentity != null) {
            Map<String, String> filedMaps = getFiledMaps();
            for (Map.Entry<String, String> key : filedMaps.entrySet()) {
                model.setValue(key.getKey(), entryentity.get(key.getValue()));
            }
            if (StringUtils.equals(this.getModel().getValue("billstatus").toString(), "A")) {
                setControlState(true);
            } else {
                setControlState(false);
            }
        } else {
            Map<String, String> fieldMaps = getFiledMaps();
            for (String key : fieldMaps.keySet()) {
                model.setValue(key, null);
            }
        }
        isIgnoreChangeListener = Boolean.FALSE;
    }

    /**
     * Switches editing of the two header fields that a user may change for the selected row,
     * entryreporttype and entryremark.
     */
    protected void setControlState(Boolean flag) {
        this.getView().setEnable(flag, "entryreporttype", "entryremark");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // After previousentry or nextentry the grid selection has moved, so the header is refilled
        // from the newly selected row.
        if (StringUtils.equalsIgnoreCase(key, "previousentry") || StringUtils.equalsIgnoreCase(key, "nextentry")) {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("sumentry", getSelectEntryRowIndex());
            showEntryDetial(entryentity);
        } else if ("deleteentryuser".equals(key)) {
            // 删除操作后刷新合计工时可以刷新实际耗费时间
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("childreportentity");
            BigDecimal consumedHours = entryEntity.stream().filter(x -> "A".equals(x.getString("opactivity"))).map(x -> x.getBigDecimal("actconsumedhours")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal inspectionHours = entryEntity.stream().filter(x -> "B".equals(x.getString("opactivity"))).map(x -> x.getBigDecimal("actconsumedhours")).reduce(BigDecimal.ZERO, BigDecimal::add);
            DynamicObject parent = (DynamicObject) entryEntity.getParent();
            parent.set("totalconsumedhours", consumedHours);
            parent.set("totalinspectionhours", inspectionHours);
            calTime(this.getModel().getEntryEntity("repsubentryentity"));
            this.getView().updateView("sumentry");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key) {
            case "save":
                // 判断完工入库列表是否输入批号
                for (DynamicObject sumentry : this.getModel().getEntryEntity("sumentry")) {
                    for (DynamicObject subentry : sumentry.getDynamicObjectCollection("subentryentity1")) {
                        if (subentry.getDynamicObject("material3") != null && subentry.getDynamicObject("material3").getDynamicObject("masterid").getBoolean("enablelot") && subentry.get("batchno3") == null) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("工序汇报单（编号：%1$s）汇总明细第%2$s行的完工入库列表第%3$s行，请填写“批号”。", "SFCProcessReportBillEdit_1", "mmc-sfc-formplugin", new Object[0]), this.getModel().getValue("billno").toString(), sumentry.getString("seq"), subentry.getString("seq")));
                            args.setCancel(true);
                        }
                    }
                }
                break;
            case "audit": {
                // Marks the audit operation with the option variable "processreportaudit" set to
                // "true", so that the operation's later processing can tell this audit came from
                // this form.
                FormOperate source = (FormOperate) args.getSource();
                source.getOption().setVariableValue("processreportaudit", "true");
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Control con = (Control) beforeF7SelectEvent.getSource();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        String source = con.getKey();
        switch (source) {
            case "inwarconsigner3": {
                listShowParameter.setCustomParam("isIncludeAllSub", true);
                listShowParameter.setMultiSelect(false);
                setListShowParameter(beforeF7SelectEvent);
                Object ownertype = this.getModel().getValue("ownertype3");
                // Only when the owner type is the text "bos_org" and an inventory org is set are
                // owners limited to the orgs that OrgUnitServiceHelper.getFromOrgs returns for
                // that org. The caption is then changed to name them as accounting orgs. With any
                // other owner type the list stays unfiltered apart from the single-select
                // settings.
                if (ownertype != null && "bos_org".equals(ownertype.toString()) && this.getModel().getValue("inwarehouseorg3") != null) {
                    DynamicObject inwarehouseorg3 = (DynamicObject) this.getModel().getValue("inwarehouseorg3");
                    List<Long> idList = OrgUnitServiceHelper.getFromOrgs("05", inwarehouseorg3.getLong("id"), "10");
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idList));
                    listShowParameter.setCaption(ResManager.loadKDString("核算组织", "SFCProcessReportBillEdit_5", "mmc-sfc-formplugin", new Object[0]));
                }
                break;
            }
            case "inwarconsigner2": {
                listShowParameter.setCustomParam("isIncludeAllSub", true);
                listShowParameter.setMultiSelect(false);
                Object ownertype2 = this.getModel().getValue("ownertype2");
                // Same owner restriction as inwarconsigner3, based on ownertype2 and
                // inwarehouseorg2, without the caption change.
                if (ownertype2 != null && "bos_org".equals(ownertype2.toString()) && this.getModel().getValue("inwarehouseorg2") != null) {
                    DynamicObject inwarehouseorg2 = (DynamicObject) this.getModel().getValue("inwarehouseorg2");
                    List<Long> idList = OrgUnitServiceHelper.getFromOrgs("05", inwarehouseorg2.getLong("id"), "10");
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idList));
                }
                break;
            }
            case "inwarehouseorg3": {
                // Inventory org choices are limited to the org ids that getInwareOrgFilter derives
                // from the bill's org. Without a bill org no filter is added.
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (org != null) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", getInwareOrgFilter((Long) org.getPkValue())));
                }
            }
            case "inwarehouseorg2": {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (org != null) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", getInwareOrgFilter((Long) org.getPkValue())));
                }
                break;
            }
            case "warehouse2": {
                DynamicObject inOrg2 = (DynamicObject) this.getModel().getValue("inwarehouseorg2");
                if (inOrg2 == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写“入库组织”的值。", "SFCProcessReportBillEdit_6", "mmc-sfc-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Null ids from the warehouse helper are skipped so the "in" filter holds real ids
                // only.
                Long[] warehouseIds = WarehouseHelper.getAllWarehouseIDs(NumberUtils.toLong(inOrg2.getPkValue().toString()));
                List<Long> ids = new ArrayList<>();
                for (Long id : warehouseIds) {
                    if (id == null) {
                        continue;
                    }
                    ids.add(id);
                }
                if (CollectionUtils.isNotEmpty(ids)) {
                    ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    QFilter qfilter = new QFilter("id", "in", ids);
                    parameter.getListFilterParameter().getQFilters().add(qfilter);
                } else {
                    // 无可用仓库时不返回任何仓库
                    ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    QFilter qfilter = new QFilter("id", "=", 0L);
                    parameter.getListFilterParameter().getQFilters().add(qfilter);
                }
                setListShowParameter(beforeF7SelectEvent);
                break;
            }
            case "warehouse3": {
                DynamicObject inOrg3 = (DynamicObject) this.getModel().getValue("inwarehouseorg3");
                if (inOrg3 == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写“入库组织”的值。", "SFCProcessReportBillEdit_6", "mmc-sfc-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                Long[] warehouseIds = WarehouseHelper.getAllWarehouseIDs(NumberUtils.toLong(inOrg3.getPkValue().toString()));
                List<Long> idList = new ArrayList<>();
                for (Long id : warehouseIds) {
                    if (id == null) {
                        continue;
                    }
                    idList.add(id);
                }
                if (CollectionUtils.isNotEmpty(idList)) {
                    ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    QFilter qfilter = new QFilter("id", "in", idList);
                    parameter.getListFilterParameter().getQFilters().add(qfilter);
                } else {
                    // 无可用仓库时不返回任何仓库
                    ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    QFilter qfilter = new QFilter("id", "=", 0L);
                    parameter.getListFilterParameter().getQFilters().add(qfilter);
                }
                setListShowParameter(beforeF7SelectEvent);
                break;
            }
            case "position2": {
                // Locations are limited through positionFilter to those listed on the chosen
                // warehouse2.
                listShowParameter.setCustomParam("isIncludeAllSub", true);
                listShowParameter.setMultiSelect(false);
                DynamicObject warehouse2 = (DynamicObject) this.getModel().getValue("warehouse2");
                positionFilter(listShowParameter, warehouse2, beforeF7SelectEvent);
                break;
            }
            case "position3": {
                // Same as position2, using warehouse3.
                listShowParameter.setCustomParam("isIncludeAllSub", true);
                listShowParameter.setMultiSelect(false);
                DynamicObject warehouse3 = (DynamicObject) this.getModel().getValue("warehouse3");
                positionFilter(listShowParameter, warehouse3, beforeF7SelectEvent);
                break;
            }
            case "qualityorg":
                this.filterQualityOrg(beforeF7SelectEvent);
                break;
            default:
                break;
        }
    }

    // 质检组织过滤
    private void filterQualityOrg(BeforeF7SelectEvent evt) {
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        listShowParameter.setCustomParam("isIncludeAllSub", true);
        listShowParameter.setMultiSelect(false);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("sumentry");
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        DynamicObject mftOrderReportBill = this.getModel().getDataEntity();
        DynamicObject mftOrg = (DynamicObject) mftOrderReportBill.get("org");
        if (null == mftOrg) {
            return;
        }
        Long mftOrgId = mftOrg.getLong("id");
        // 按质检类型查 [库存组织分配关系]
        List<Long> rangeList = OrderQualityOrgService.queryFisqcRangeList(mftOrgId, "fisqc", "06");
        if (CollectionUtils.isNotEmpty(rangeList)) {
            QFilter qfilter = new QFilter("id", "in", rangeList);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

    /**
     * For a warehouse with isopenlocation set, the list is limited to the locations on the
     * warehouse's entry rows; if it has none, no filter is added. A missing warehouse, or one
     * without locations enabled, cancels the lookup with a tip.
     */
    private void positionFilter(ListShowParameter listShowParameter, DynamicObject warehouse, BeforeF7SelectEvent event) {
        if (warehouse != null && warehouse.getBoolean("isopenlocation")) {
            DynamicObjectCollection entryentity = warehouse.getDynamicObjectCollection("entryentity");
            List<Object> locationIds = entryentity.stream().map(x -> x.getDynamicObject("location").getPkValue()).collect(Collectors.toList());
            if (!locationIds.isEmpty()) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", locationIds));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("仓库为空，或此仓库未启用仓位。", "SFCProcessReportBillEdit_7", "mmc-sfc-formplugin", new Object[0]));
            event.setCancel(true);
        }
    }

    /**
     * Turns on subordinate inclusion and single selection for the list being opened. Several cases
     * of beforeF7Select call it.
     */
    private void setListShowParameter(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        listShowParameter.setCustomParam("isIncludeAllSub", true);
        listShowParameter.setMultiSelect(false);
    }

    /**
     * For each completion row that has a material, loads bd_materialinventoryinfo by the
     * material's masterid and enables batchno3 only when enablelot is set; otherwise it is
     * disabled. Rows without a material are left as they are. This makes one query per row each
     * time it runs, from clicks, row clicks, binding and row adds.
     */
    private void setEntryEnable() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObjectCollection subentryentity1 = model.getEntryEntity("subentryentity1");
        if (subentryentity1 == null) {
            return;
        }
        for (int i = 0; i < subentryentity1.size(); i++) {
            Object masterid = subentryentity1.get(i).getDynamicObject("material3") == null ? null : subentryentity1.get(i).getDynamicObject("material3").getDynamicObject("masterid").getPkValue();
            if (masterid != null) {
                DynamicObject bd_materialinventoryinfo = BusinessDataServiceHelper.loadSingle("bd_materialinventoryinfo", "id,enablelot", new QFilter[]{new QFilter("id", "=", masterid)});
                if (bd_materialinventoryinfo != null && bd_materialinventoryinfo.getBoolean("enablelot")) {
                    view.setEnable(Boolean.valueOf(true), i, new String[]{"batchno3"});
                } else {
                    view.setEnable(Boolean.valueOf(false), i, new String[]{"batchno3"});
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("sumentry");
        // When the bill has summary rows, row 0 is selected and shown, so the header detail
        // matches a real row from the start. A bill with no rows leaves the header fields
        // untouched.
        int rowcount = this.getModel().getEntryRowCount("sumentry");
        if (entryGrid != null && rowcount > 0) {
            entryGrid.selectRows(0, true);
            DynamicObject entryentity = this.getModel().getEntryRowEntity("sumentry", 0);
            showEntryDetial(entryentity);
        }
        setEntryEnable();
        // 页面标题处理
        Object isOmSfc = null;
        IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        if (parentView != null && parentView.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter formShowParameter = (ListShowParameter) parentView.getFormShowParameter();
            isOmSfc = formShowParameter.getCustomParam("isOmSfc");
        }
        // The title changes only when the parent list view passed the custom parameter isOmSfc as
        // the String "true"; a Boolean value or any other text keeps the default title.
        if ("true".equals(isOmSfc)) {
            this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("工序委外汇报单", "SFCProcessReportBillEdit_9", "mmc-sfc-formplugin", new Object[0])));
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Every row add re-evaluates lot enablement. New time rows in "childreportentity" also
        // take their work unit from the parent summary row's workunit. Their operator is set to
        // the mpdm_manuperson record whose user is the current user, or null when there is none.
        // Only the first added row's index is used for these two values.
        setEntryEnable();
        String entityName = e.getEntryProp().getName();
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("mpdm_manuperson", "id", new QFilter[]{new QFilter("user", "=", Long.valueOf(RequestContext.get().getCurrUserId()))});
        if ("childreportentity".equals(entityName)) {
            this.getModel().setValue("repworkunit", this.getModel().getValue("workunit", e.getParentRow()), e.getRowDataEntities()[0].getRowIndex());
            this.getModel().setValue("operator", object, e.getRowDataEntities()[0].getRowIndex());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the unsaved-change check, so closing the page never asks whether to keep
        // edits.
        e.setCheckDataChange(false);
    }

    // 获取有效库存组织过滤列表
    private List<Long> getInwareOrgFilter(Long mftOrg) {
        // 过滤返回的组织列表
        List<Long> filterList = new ArrayList<>();
        List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
        if (fromOrgs.isEmpty()) {
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, false, true);
            Object fromOrg = map != null && !map.isEmpty() ? map.get("id") : Long.valueOf(0L);
            Long longFromOrg = (Long) fromOrg;
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", longFromOrg, true);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        } else {
            Long fromOrg = fromOrgs.get(0);
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg, true);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        }
        return filterList;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new bill opened from a list whose custom parameter billFormId is
        // "sfc_mroprocessreport" gets staffreport set to "hours"; any other parent leaves the
        // default.
        if (this.getView().getParentView() != null && this.getView().getParentView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter formShowParameter = (ListShowParameter) this.getView().getParentView().getFormShowParameter();
            String billFormId = (String) formShowParameter.getCustomParam("billFormId");
            if ("sfc_mroprocessreport".equals(billFormId)) {
                this.getModel().setValue("staffreport", "hours");
            }
        }

    }

    /**
     * Maps each header detail field to the summary-row field it shows. The map is built anew on
     * every call, so every propertyChanged call creates a fresh one. Several header keys point at
     * the same row field, such as entrymanufacturenun, entrymanufacturenun1 and
     * entrymanufacturenun2 to manufacturenun, and productid to material. Adding a pair here makes
     * it both filled by showEntryDetial and written back by propertyChanged.
     */
    private Map<String, String> getFiledMaps() {
        Map<String, String> fieldMaps = new HashMap<>(256);
        fieldMaps.put("entrymanufacturenun", "manufacturenun");
        fieldMaps.put("entrymanufacturerow", "manufacturerow");
        fieldMaps.put("entrymanufacturenun1", "manufacturenun");
        fieldMaps.put("entrymanufacturerow1", "manufacturerow");
        fieldMaps.put("entryauxproperty", "auxproperty");
        fieldMaps.put("entryreporttype", "reporttype");
        fieldMaps.put("entryremark", "remarks");
        fieldMaps.put("entrybatchno", "batchno");
        fieldMaps.put("entrylot", "lot");
        fieldMaps.put("entryresource", "resource");
        fieldMaps.put("entrymfttechnics", "mfttechnics");
        fieldMaps.put("entryprocessseq", "processseq");
        fieldMaps.put("entryoprno", "oprno");
        fieldMaps.put("entryopra", "opra");
        fieldMaps.put("entryconfirmoprstatus", "confirmoprstatus");
        fieldMaps.put("entryseqreportctrl", "seqreportctrl");
        fieldMaps.put("productid", "material");
        fieldMaps.put("entrybaseunit", "baseunit");
        fieldMaps.put("entryphinspectionbaseqty", "pushinspectionbaseqty");
        fieldMaps.put("entryinspectionbaseqty", "inspectionbaseqty");
        fieldMaps.put("entrycompletbaseqty", "completbaseqty");
        fieldMaps.put("entryqualifybaseqty", "qualifybaseqty");
        fieldMaps.put("entryreceivebaseqty", "receivebaseqty");
        fieldMaps.put("entryworkwastebaseqty", "workwastebaseqty");
        fieldMaps.put("entryscrapbaseqty", "scrapbaseqty");
        fieldMaps.put("entryjunkbaseqty", "junkbaseqty");
        fieldMaps.put("entryrepairbaseqty", "repairbaseqty");
        fieldMaps.put("entrycheckreworkbaseqty", "checkreworkbaseqty");
        fieldMaps.put("entrytotalcompletqty", "totalcompletqty");
        fieldMaps.put("entrytotalqualifyqty", "totalqualifyqty");
        fieldMaps.put("entrytotalworkwasteqty", "totalworkwasteqty");
        fieldMaps.put("entrytotalscrapqty", "totalscrapqty");
        fieldMaps.put("entryreworkmethod", "reworkmethod");

        fieldMaps.put("entrymanufacturenun2", "manufacturenun");
        fieldMaps.put("entrymanufacturerow2", "manufacturerow");
        fieldMaps.put("entrymfttechnics2", "mfttechnics");
        fieldMaps.put("entryprocessseq2", "processseq");
        fieldMaps.put("entryoprno2", "oprno");
        fieldMaps.put("entryopra2", "opra");
        return fieldMaps;
    }
}
