/*
 * Writes report-bill results back onto production orders, process-route operations and outsourced
 * orders once the write-back engine has saved the source bills. afterCommitAmount collects each
 * affected report bill into reportBills, keyed by bill id. On delete it reloads the bill from the
 * database instead of using the in-memory row. afterSaveSourceBill then makes three passes over
 * that map. It adjusts order-entry quantities, decides operation status changes and start/finish
 * times, and adds or removes consumed hours on outsourced orders. The operation type selects add
 * versus subtract, and a charge-off bill being audited is handled as an unaudit wherever the code
 * checks ischargeoff.
 */
package kd.mmc.sfc.formplugin.processreport;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.manuftech.bean.ManuFetchEntryBean;
import kd.bd.mpdm.common.manuftech.bean.ManuFetchEntryBeanUtils;
import kd.bd.mpdm.common.manuftech.utils.ChangeEntryStartOrCompletionTimeUtil;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCalcWriteValueEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateArticulationRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExecWriteBackRuleEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeTrackEventArgs;
import kd.bos.entity.botp.plugin.args.FinishWriteBackEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.botp.plugin.args.RollbackSaveEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.utils.QueryOrderUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 报工单清单-反写生产订单
 */
public class SFCProcessReportBackWrite extends AbstractWriteBackPlugIn {
    private static final Log logger = LogFactory.getLog(SFCProcessReportBackWrite.class);
    /**
     * Report bill heads gathered during afterCommitAmount and consumed in afterSaveSourceBill,
     * keyed by the bill id as a string. A second row from the same bill overwrites the same entry,
     * so each bill is processed once per pass.
     */
    private Map<String, DynamicObject> reportBills = new HashMap<>();

    @Override
    public LinkSetItemElement getCurrLinkSetItem() {
        // Pass-through accessor; the op type it returns is what the methods below compare against
        // "save", "draft", "delete", "audit" and "unaudit".
        return super.getCurrLinkSetItem();
    }

    @Override
    public String getOpType() {
        return super.getOpType();
    }

    @Override
    public BillEntityType getTargetSubMainType() {
        return super.getTargetSubMainType();
    }

    @Override
    public void setContext(BillEntityType targetSubMainType, String opType, LinkSetItemElement linkSetItem) {
        // Stores the target type, op type and link item in the base class; getOpType later reads
        // the op type back from there.
        super.setContext(targetSubMainType, opType, linkSetItem);
    }

    /**
     * 读取本级数据，到内存数据中。
     * 可以通过 PreparePropertysEventArgs 扩展需要读取的字段，也可以扩展需要读取的子票据。
     *
     * @param e 事件参数，FieldKeys 不要使用相对字段路径
     */
    @Override
    public void preparePropertys(PreparePropertysEventArgs e) {
        // The base class fills its own keys first; the keys added here make these fields available
        // on the rows read by afterCommitAmount and the write-back helpers.
        super.preparePropertys(e);
        // Reference to the production order entry; rewriteroductInfo matches order entries by its
        // primary key.
        e.getFieldKeys().add("manufactureentryid");
        e.getFieldKeys().add("oprentryid");// 分录工序主键
        e.getFieldKeys().add("completqty2");//完工数量
        e.getFieldKeys().add("srcorderid2");//副产品源单主键
        e.getFieldKeys().add("srcorderentryid2");//副产品源单分录主键

        // Read from the bill head in afterSaveSourceBill to turn an audit into unaudit handling.
        e.getFieldKeys().add("ischargeoff");//是否冲销
        e.getFieldKeys().add("reportdate");//报工日期
        e.getFieldKeys().add("repactualbegintime");//报工实际开始时间
        e.getFieldKeys().add("repactualfinishtime");//报工实际完工时间
        // Boolean on each summary row that decides whether main-product quantities are written
        // back at all.
        e.getFieldKeys().add("warehousepoint");
    }

    /**
     * @param e 事件参数
     */
    @Override
    public void beforeTrack(BeforeTrackEventArgs e) {
        // No extra behaviour; delegates to the base class.
        super.beforeTrack(e);
    }

    /**
     * 创建衔接行
     *
     * @param e 参数
     */
    @Override
    public void beforeCreateArticulationRow(BeforeCreateArticulationRowEventArgs e) {
        // No extra behaviour; delegates to the base class.
        super.beforeCreateArticulationRow(e);
    }

    /**
     * @param e 事件参数
     */
    @Override
    public void beforeExecWriteBackRule(BeforeExecWriteBackRuleEventArgs e) {
        // No extra behaviour; delegates to the base class.
        super.beforeExecWriteBackRule(e);
    }

    /**
     * 数量转换后，可以对数据进行处理
     *
     * @param e 事件参数
     */
    @Override
    public void afterCalcWriteValue(AfterCalcWriteValueEventArgs e) {
        // No extra behaviour; delegates to the base class.
        super.afterCalcWriteValue(e);
    }

    /**
     * 读取源单据
     *
     * @param e 读取前参数
     */
    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        // No extra behaviour; delegates to the base class.
        super.beforeReadSourceBill(e);
    }

    /**
     * 源单据读取后执行
     *
     * @param e 事件参数
     */
    @Override
    public void afterReadSourceBill(AfterReadSourceBillEventArgs e) {
        // No extra behaviour; delegates to the base class.
        super.afterReadSourceBill(e);
    }

    /**
     * 源单据累计值计算后执行
     * 收集报工单，删除操作时从数据库重新加载报工单。
     *
     * @param e 事件参数
     */
    @Override
    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
        super.afterCommitAmount(e);
        // The active target row is an entry row; its parent is the report bill head whose
        // collections afterSaveSourceBill walks.
        DynamicObject activeRow = e.getTargetActiveRow();
        String opType = getOpType();
        // Op type is compared case-insensitively here, while the helper methods receive a
        // lowercased copy and compare exactly.
        if (!"delete".equalsIgnoreCase(opType)) {
            // When there is no active row, nothing is recorded for this event.
            if (activeRow != null) {
                DynamicObject parent = (DynamicObject) activeRow.getParent();
                reportBills.put(parent.getString("id"), parent);
            }
        } else {
            // For delete, only the target row id is used, and the bill is loaded fresh by its bill
            // id.
            Long billId = e.getTargetRowId().getBillId();
            QFilter billqf = new QFilter("id", "in", billId);
            // Column list for the reload; these are the head and entry fields read by the later
            // passes for a deleted bill.
            String selectColumn = "id,reportdate,manufactureentryid,mroorderentryid,oprentryid,completbaseqty,ischargeoff,srcorderid2,warehousepoint,srcorderentryid2,completqty2,qualifyqty2,receiveqty2,workwasteqty2,scrapqty2,junkqty2,repairqty2,reworkqty2,repactualbegintime,repactualfinishtime";
            // Keyed by billId.toString() so a bill recorded by both branches maps to one entry.
            reportBills.put(billId.toString(), BusinessDataServiceHelper.loadSingle("sfc_processreportbill", selectColumn, new QFilter[]{billqf}));
        }
    }

    /**
     * 超出检查前处理
     *
     * @param e 事件参数
     */
    @Override
    public void beforeExcessCheck(BeforeExcessCheckEventArgs e) {
        // No extra behaviour; delegates to the base class.
        super.beforeExcessCheck(e);
    }

    /**
     * 超出检査后处理
     *
     * @param e 事件参数
     */
    @Override
    public void afterExcessCheck(AfterExcessCheckEventArgs e) {
        // No extra behaviour; delegates to the base class.
        super.afterExcessCheck(e);
    }

    /**
     * 关闭行之前。
     *
     * @param e 事件参数
     */
    @Override
    public void beforeCloseRow(BeforeCloseRowEventArgs e) {
        // No extra behaviour; delegates to the base class.
        super.beforeCloseRow(e);
    }

    /**
     * 关闭行后。
     * 后续处理
     *
     * @param e 事件参数
     */
    @Override
    public void afterCloseRow(AfterCloseRowEventArgs e) {
        // No extra behaviour; delegates to the base class.
        super.afterCloseRow(e);
    }

    /**
     * 源单据保存之前
     *
     * @param e 事件参数
     */
    @Override
    public void beforeSaveSourceBill(BeforeSaveSourceBillEventArgs e) {
        // No extra behaviour; delegates to the base class.
        super.beforeSaveSourceBill(e);
    }

    /**
     * 源单据更新完毕后执行
     *
     * @param e 事件参数。
     */
    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        // Runs after the source bills are saved. The order is: gather ids and dates, load orders
        // and routes, apply quantity changes, save orders, run operation status operations, then
        // update outsourced order hours.
        super.afterSaveSourceBill(e);
        // Sets de-duplicate ids across all collected bills so each load below queries each entry
        // once.
        Set<Object> orderEntryIds = new HashSet<>(16);//订单分录ID
        Set<Object> oprEntryIds = new HashSet<>(16);//工序分录ID
        Set<Long> mroOrderEntryIds = new HashSet<>(16);//外协订单分录ID
        List<ManuFetchEntryBean> list = new ArrayList<>(10);
        // First pass over every summary row of every collected bill, gathering ids to load and one
        // date bean per row that names an operation.
        reportBills.forEach((k, v) -> {
            DynamicObjectCollection sumentitys = v.getDynamicObjectCollection("sumentry");
            for (DynamicObject obj : sumentitys) {
                if (obj.getDynamicObject("manufactureentryid") != null) {
                    orderEntryIds.add(obj.getDynamicObject("manufactureentryid").getLong("id"));
                }
                // oprentryid is held as text; Long.valueOf throws NumberFormatException if it is
                // not a plain number.
                if (StringUtils.isNotBlank(obj.getString("oprentryid"))) {
                    oprEntryIds.add(Long.valueOf(obj.getString("oprentryid")));
                }
                if (obj.getDynamicObject("mroorderentryid") != null) {
                    mroOrderEntryIds.add(obj.getDynamicObject("mroorderentryid").getLong("id"));
                }
                if (StringUtils.isNotBlank(obj.getString("oprentryid"))) {
                    DynamicObjectCollection dynamicObjectCollection = obj.getDynamicObjectCollection("repsubentryentity");
                    // Earliest non-null actual begin time among the row's sub-entries; the
                    // Optional is empty when none has a begin time.
                    Optional<DynamicObject> min = dynamicObjectCollection.stream().filter(x -> x.getDate("repactualbegintime") != null).min(Comparator.comparing(x -> x.getDate("repactualbegintime")));
                    // Latest non-null actual finish time among the same sub-entries, again empty
                    // when none is set.
                    Optional<DynamicObject> max = dynamicObjectCollection.stream().filter(x -> x.getDate("repactualfinishtime") != null).max(Comparator.comparing(x -> x.getDate("repactualfinishtime")));
                    // One bean per summary row, carrying the operation id, both optional times and
                    // the bill head's report date.
                    list.add(ManuFetchEntryBeanUtils.buildBean(Long.valueOf(obj.getLong("oprentryid")), min, max, v.getDate("reportdate")));
                }
            }
        });
        // 工序分录id,报工里面最大最小日期
        Map<Long, List<ManuFetchEntryBean>> map = list.stream().collect(Collectors.groupingBy(ManuFetchEntryBean::getOprEntry));
        // Merges the per-row beans into one per operation: the earliest min and the latest max
        // across all collected bills. For example, two rows for one operation with mins 08:00 and
        // 09:00 and maxes 17:00 and 18:00 give min 08:00 and max 18:00. The orElseGet fallbacks
        // are not reached, because groupingBy produces only non-empty lists.
        Map<Long, ManuFetchEntryBean> dateMap = new HashMap<>(16);
        map.forEach((k, v) -> {
            ManuFetchEntryBean max = v.stream().max(Comparator.comparing(ManuFetchEntryBean::getMax)).orElseGet(ManuFetchEntryBean::new);
            ManuFetchEntryBean min = v.stream().min(Comparator.comparing(ManuFetchEntryBean::getMin)).orElseGet(ManuFetchEntryBean::new);
            ManuFetchEntryBean bean = new ManuFetchEntryBean();
            bean.setOprEntry(k);
            bean.setMin(min.getMin());
            bean.setMax(max.getMax());
            dateMap.put(k, bean);
        });
        //查询字段
        String selectProperties = QueryOrderUtil.selectProperties("sfc_manftech");
        // Extends the standard route columns with pushreportbaseqty, which rewriteroductInfo reads
        // for save, draft and delete, plus modifier and modifytime.
        StringBuilder stringBuilder = new StringBuilder(selectProperties);
        stringBuilder.append(',');
        stringBuilder.append("oprentryentity").append('.').append("pushreportbaseqty").append(',');
        stringBuilder.append("modifier").append(',');
        stringBuilder.append("modifytime");
        // 生产订单
        DynamicObject[] mftOrders = CollectionUtils.isNotEmpty(orderEntryIds) ? BusinessDataServiceHelper.load("pom_mftorder", "unit,baseunit,materielmasterid,qualifiedqty,rptqty,workwasteqty,reworkqty,mtlcostqty,acceptqty,scrapqty,repairqty,reportqty,unreportqty,qty", new QFilter[]{new QFilter("treeentryentity.id", "in", orderEntryIds)}) : new DynamicObject[0];
        // 工艺路线
        DynamicObject[] manftechs = BusinessDataServiceHelper.load("sfc_manftech", stringBuilder.toString(), new QFilter[]{new QFilter("oprentryentity.id", "in", oprEntryIds)});
        // Index from operation entry id to the loaded route operation entry, so each summary row
        // can hand its operation to rewriteroductInfo without a search.
        Map<Long, DynamicObject> oprDynamicObjectMap = new HashMap<>(16);
        for (int i = 0; i < manftechs.length; i++) {
            DynamicObjectCollection collection = manftechs[i].getDynamicObjectCollection("oprentryentity");
            for (DynamicObject object : collection) {
                oprDynamicObjectMap.put(object.getLong("id"), object);
            }
        }
        // Row key is the operation entry id, column is the action (row_start, row_finish,
        // row_unstart), and value is the target status. A repeated put for the same pair
        // overwrites, so each operation appears at most once per action.
        Table<Long, String, String> statusChanges = HashBasedTable.create();
        // Second pass: applies quantity changes to the loaded orders in memory and decides status
        // and time changes for each matching route operation.
        reportBills.forEach((k, v) -> {
            DynamicObjectCollection sumentitys = v.getDynamicObjectCollection("sumentry");
            for (DynamicObject obj : sumentitys) {
                // 存在主产品退库,修改 订单入库数
                if (obj.getBoolean("warehousepoint")) {
                    // Main-product quantities are only written when warehousepoint is set; the op
                    // type is lowercased because the helper compares with equals.
                    rewriteroductInfo(obj, getOpType().toLowerCase(), mftOrders, oprDynamicObjectMap.get(obj.getLong("oprentryid")));
                }
                // 副产品品源单分录主键有值,修改订单上的 副产品入库数
                DynamicObjectCollection otherProductEntity = obj.getDynamicObjectCollection("otherproductentity");
                for (DynamicObject otherEntry : otherProductEntity) {
                    // Every by-product row is passed. The helper skips rows without a source order
                    // and applies the raw op type, so the charge-off flip below does not reach it.
                    rewriteOrtherProductInfo(otherEntry, getOpType().toLowerCase(), mftOrders);

                }
                //获取分录工序主键 oprentryid
                Long entryPkvalue = StringUtils.isNotBlank(obj.getString("oprentryid")) ? Long.valueOf(obj.getString("oprentryid")) : null;
                if (entryPkvalue != null) {
                    // Linear search of every loaded route for the operation entry whose key, as
                    // text, equals this row's operation id.
                    for (DynamicObject object : manftechs) {
                        DynamicObjectCollection manftechEntrys = object.getDynamicObjectCollection("oprentryentity");
                        for (DynamicObject manftechentry : manftechEntrys) {
                            if (manftechentry.getPkValue().toString().equals(entryPkvalue.toString())) {
                                String option = getOpType();
                                // A charge-off bill being audited takes the unaudit path for
                                // status and times; other op types pass through unchanged.
                                if (v.getBoolean("ischargeoff")) {
                                    // 是否冲销并且是审核,修改开始完工时间时,调用未审核的逻辑
                                    if ("audit".equalsIgnoreCase(option)) {
                                        option = "unaudit";
                                    }
                                }
                                // Merged earliest and latest times for this operation, built from
                                // all collected bills rather than only this one.
                                ManuFetchEntryBean manuFetchEntryBean = dateMap.get(entryPkvalue);
                                // Audit handling branches on the row's confirmoprstatus code.
                                // Unaudit only reopens an operation that is in status F and whose
                                // floorqty now exceeds qualified plus received totals, recording
                                // row_unstart with E without touching times.
                                if ("audit".equalsIgnoreCase(option)) {
                                    // For the "10070" code, the operation counts as finished once
                                    // floorqty is at most qualified plus received. For example,
                                    // floorqty 100 with 60 qualified and 40 received compares 100
                                    // to 100, which gives 0, so the finish path runs.
                                    if (kd.bos.dataentity.utils.StringUtils.equals("10070", obj.getString("confirmoprstatus"))) {
                                        if (manftechentry.getBigDecimal("floorqty").compareTo(manftechentry.getBigDecimal("oprtotalqualifiedqty").add(manftechentry.getBigDecimal("oprtotalreceiveqty"))) <= 0) {
                                            // 修改状态为完工
                                            if ("E".equals(manftechentry.getString("oprstatus"))) {
                                                statusChanges.put(entryPkvalue, "row_finish", "F");
                                            }
                                            // 修改状态为开工,完工
                                            if ("D".equals(manftechentry.getString("oprstatus"))) {
                                                // An operation still in D is both started and
                                                // finished in one step; start runs before finish
                                                // further down.
                                                statusChanges.put(entryPkvalue, "row_start", "E");
                                                statusChanges.put(entryPkvalue, "row_finish", "F");
                                            }
                                            // 当开始、当前行状态,是未开工或者未完工,修改开始完工时间
                                            ChangeEntryStartOrCompletionTimeUtil.changeEntryStartOrCompletionTimeToFinish(manftechentry, manuFetchEntryBean.getMin(), manuFetchEntryBean.getMax());
                                        } else {
                                            // The quantity is not yet reached, so a D operation is
                                            // only started and only the start time is set.
                                            if ("D".equals(manftechentry.getString("oprstatus"))) {
                                                statusChanges.put(entryPkvalue, "row_start", "E");
                                            }
                                            ChangeEntryStartOrCompletionTimeUtil.changeEntryStartOrCompletionTimeToStart(manftechentry, manuFetchEntryBean.getMin());
                                        }
                                    } else if (kd.bos.dataentity.utils.StringUtils.equals("10080", obj.getString("confirmoprstatus"))) {
                                        //修改状态为完工
                                        if ("E".equals(manftechentry.getString("oprstatus"))) {
                                            // The "10080" code finishes an E operation regardless
                                            // of quantities.
                                            statusChanges.put(entryPkvalue, "row_finish", "F");
                                        }
                                        // 修改状态为开工
                                        if ("D".equals(manftechentry.getString("oprstatus"))) {
                                            // Under the "10080" code, a D operation is only
                                            // recorded for start here, although finish times are
                                            // still applied just below.
                                            statusChanges.put(entryPkvalue, "row_start", "E");
                                        }
                                        //当开始、当前行状态,是未开工或者未完工,修改开始完工时间
                                        ChangeEntryStartOrCompletionTimeUtil.changeEntryStartOrCompletionTimeToFinish(manftechentry, manuFetchEntryBean.getMin(), manuFetchEntryBean.getMax());
                                    }
                                    // 反审核，这个工序实际完工数，合格+接收，小于工单主产品下达数量.此工序下工序状态为已完工，反写状态为未完工
                                } else if ("unaudit".equalsIgnoreCase(option) && manftechentry.getBigDecimal("floorqty").compareTo(manftechentry.getBigDecimal("oprtotalqualifiedqty").add(manftechentry.getBigDecimal("oprtotalreceiveqty"))) > 0 && "F".equals(manftechentry.getString("oprstatus"))) {
                                    // 只修改状态
                                    statusChanges.put(entryPkvalue, "row_unstart", "E");
                                }
                            }
                        }

                    }

                }
            }
        });
        // Persists every in-memory quantity change on the production orders in one call, before
        // any route operation runs.
        SaveServiceHelper.save(mftOrders);
        // 批量调用操作
        OperateOption operateOption = OperateOption.create();
        // The options are shared by all three operations below; only the "operateOption" variable
        // changes between calls.
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("strictvalidation", String.valueOf(true));
        // 工艺路线保存不校验
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
        // Passes "false" for the WF variable on these operations.
        operateOption.setVariableValue("WF", "false");
        // column() yields operation id to target status; only the id set is serialised to JSON and
        // handed to the operation, which receives all loaded routes.
        Map<Long, String> rowStart = statusChanges.column("row_start");
        if (CollectionUtils.isNotEmpty(rowStart.keySet())) {
            operateOption.setVariableValue("operateOption", JSON.toJSONString(rowStart.keySet()));
            // Start runs first so that an operation that moves from D straight to finished is
            // started before donothing_finish is called.
            OperationServiceHelper.executeOperate("donothing_start", "sfc_manftech", manftechs, operateOption);
        }
        Map<Long, String> rowFinish = statusChanges.column("row_finish");
        if (CollectionUtils.isNotEmpty(rowFinish.keySet())) {
            // Overwrites the previous id list on the same option object before running the finish
            // operation.
            operateOption.setVariableValue("operateOption", JSON.toJSONString(rowFinish.keySet()));
            OperationServiceHelper.executeOperate("donothing_finish", "sfc_manftech", manftechs, operateOption);
        }
        Map<Long, String> rowUnstart = statusChanges.column("row_unstart");
        if (CollectionUtils.isNotEmpty(rowUnstart.keySet())) {
            // Reopen runs last, and only when some unaudit case was recorded.
            operateOption.setVariableValue("operateOption", JSON.toJSONString(rowUnstart.keySet()));
            OperationServiceHelper.executeOperate("donothing_unstart", "sfc_manftech", manftechs, operateOption);
        }


        //外协订单服务单
        DynamicObject[] mroOrders = CollectionUtils.isNotEmpty(mroOrderEntryIds) ? BusinessDataServiceHelper.load("pom_mroorder", "planhours,actualhours", new QFilter[]{new QFilter("treeentryentity.id", "in", mroOrderEntryIds)}) : new DynamicObject[0];
        // Third pass, run only when outsourced order entries were referenced and loaded; otherwise
        // nothing is saved.
        if (mroOrders.length > 0) {
            reportBills.forEach((k, v) -> {
                DynamicObjectCollection sumentitys = v.getDynamicObjectCollection("sumentry");
                for (DynamicObject obj : sumentitys) {
                    DynamicObject mroorderentryid = obj.getDynamicObject("mroorderentryid");
                    if (mroorderentryid != null) {
                        for (DynamicObject object : mroOrders) {
                            DynamicObjectCollection ooderEntrys = object.getDynamicObjectCollection("treeentryentity");
                            for (DynamicObject orderEntry : ooderEntrys) {
                                // Matches the outsourced order entry to the summary row by primary
                                // key compared as text.
                                if (orderEntry.getPkValue().toString().equals(mroorderentryid.getPkValue().toString())) {
                                    String option = getOpType();
                                    // The same charge-off rule as for operations: an audit of a
                                    // charge-off bill subtracts hours instead of adding them.
                                    if (v.getBoolean("ischargeoff")) {
                                        // 是否冲销并且是审核,修改实际工时时,调用未审核的逻辑
                                        if ("audit".equalsIgnoreCase(option)) {
                                            option = "unaudit";
                                        }
                                    }
                                    if ("audit".equalsIgnoreCase(option)) {
                                        // For example, actual hours 10 with 2.5 consumed become
                                        // 12.5 on audit and 7.5 on unaudit; save, draft and delete
                                        // leave hours unchanged.
                                        orderEntry.set("actualhours", orderEntry.getBigDecimal("actualhours").add(obj.getBigDecimal("totalconsumedhours")));
                                    } else if ("unaudit".equalsIgnoreCase(option)) {
                                        orderEntry.set("actualhours", orderEntry.getBigDecimal("actualhours").subtract(obj.getBigDecimal("totalconsumedhours")));
                                    }
                                }
                            }
                        }
                    }
                }
            });
            // Saved only inside this branch, after all bills have been applied.
            SaveServiceHelper.save(mroOrders);
        }


    }

    /**
     * 结束反写
     *
     * @param e 事件参数
     */
    @Override
    public void finishWriteBack(FinishWriteBackEventArgs e) {
        // No extra behaviour; delegates to the base class.
        super.finishWriteBack(e);
    }

    /**
     * 回滚事件
     *
     * @param e 事件参数
     */
    @Override
    public void rollbackSave(RollbackSaveEventArgs e) {
        // No extra behaviour; delegates to the base class.
        super.rollbackSave(e);
    }

    /**
     * 改订单上的副产品入库数
     */
    private void rewriteOrtherProductInfo(DynamicObject otherentry, String option, DynamicObject[] mftOrders) {
        // Both keys are read as text. A null or blank source order id, or a null entry id, skips
        // the row entirely.
        String srcorderid = otherentry.getString("srcorderid2");                //源单主键
        String srcorderentryid = otherentry.getString("srcorderentryid2");    //源单分录主键
        if (null != srcorderid && null != srcorderentryid && !"".equals(srcorderid.trim())) {
            for (int i = 0; i < mftOrders.length; i++) {
                DynamicObjectCollection orderentrys = mftOrders[i].getDynamicObjectCollection("treeentryentity");
                for (DynamicObject ordentry : orderentrys) {
                    // The order entry key is compared as text against the by-product's source
                    // entry id.
                    if (ordentry.getPkValue().toString().equals(srcorderentryid)) {
                        if ("audit".equals(option)) { // 审核
                            // Audit adds each by-product quantity to its order counterpart. The
                            // pairings are not one-to-one by name: scrapqty2 goes to mtlcostqty,
                            // junkqty2 to scrapqty, receiveqty2 to acceptqty and completqty2 to
                            // reportqty.
                            ordentry.set("qualifiedqty", ordentry.getBigDecimal("qualifiedqty").add(otherentry.getBigDecimal("qualifyqty2")));
                            ordentry.set("workwasteqty", ordentry.getBigDecimal("workwasteqty").add(otherentry.getBigDecimal("workwasteqty2")));
                            ordentry.set("mtlcostqty", ordentry.getBigDecimal("mtlcostqty").add(otherentry.getBigDecimal("scrapqty2")));
                            ordentry.set("acceptqty", ordentry.getBigDecimal("acceptqty").add(otherentry.getBigDecimal("receiveqty2")));
                            ordentry.set("scrapqty", ordentry.getBigDecimal("scrapqty").add(otherentry.getBigDecimal("junkqty2")));
                            ordentry.set("repairqty", ordentry.getBigDecimal("repairqty").add(otherentry.getBigDecimal("repairqty2")));
                            ordentry.set("reworkqty", ordentry.getBigDecimal("reworkqty").add(otherentry.getBigDecimal("reworkqty2")));
                            ordentry.set("reportqty", ordentry.getBigDecimal("reportqty").add(otherentry.getBigDecimal("completqty2")));
                            // reportqty and repairqty have just changed, so the not-yet-reported
                            // quantity is recomputed from them.
                            updateUnReportQty(ordentry);
                        } else if ("unaudit".equals(option)) { //反审核
                            // Unaudit subtracts the same quantities with the same pairings,
                            // mirroring the audit branch.
                            ordentry.set("qualifiedqty", ordentry.getBigDecimal("qualifiedqty").subtract(otherentry.getBigDecimal("qualifyqty2")));
                            ordentry.set("workwasteqty", ordentry.getBigDecimal("workwasteqty").subtract(otherentry.getBigDecimal("workwasteqty2")));
                            ordentry.set("mtlcostqty", ordentry.getBigDecimal("mtlcostqty").subtract(otherentry.getBigDecimal("scrapqty2")));
                            ordentry.set("acceptqty", ordentry.getBigDecimal("acceptqty").subtract(otherentry.getBigDecimal("receiveqty2")));
                            ordentry.set("scrapqty", ordentry.getBigDecimal("scrapqty").subtract(otherentry.getBigDecimal("junkqty2")));
                            ordentry.set("repairqty", ordentry.getBigDecimal("repairqty").subtract(otherentry.getBigDecimal("repairqty2")));
                            ordentry.set("reworkqty", ordentry.getBigDecimal("reworkqty").subtract(otherentry.getBigDecimal("reworkqty2")));
                            ordentry.set("reportqty", ordentry.getBigDecimal("reportqty").subtract(otherentry.getBigDecimal("completqty2")));
                            updateUnReportQty(ordentry);
                        } else if ("save".equals(option) || "draft".equals(option)) { //保存，暂存
                            // Save and draft only add the completed quantity to rptqty; delete
                            // removes it. Any other op type changes nothing.
                            ordentry.set("rptqty", ordentry.getBigDecimal("rptqty").add(otherentry.getBigDecimal("completqty2")));
                        } else if ("delete".equals(option)) { //删除
                            ordentry.set("rptqty", ordentry.getBigDecimal("rptqty").subtract(otherentry.getBigDecimal("completqty2")));
                        }
                    }
                }
            }
        }
    }

    /**
     * 改订单上的主产品入库数
     */
    private void rewriteroductInfo(DynamicObject object, String option, DynamicObject[] mftOrders, DynamicObject oprDynamicObject) {
        // Every loaded order is scanned; each entry whose key equals the summary row's order entry
        // reference is updated.
        for (int i = 0; i < mftOrders.length; i++) {
            DynamicObjectCollection orderentrys = mftOrders[i].getDynamicObjectCollection("treeentryentity");
            for (DynamicObject dynamicObject : orderentrys) {
                // Objects.equals compares the keys as objects, unlike the text comparison used for
                // by-products.
                if (Objects.equals(dynamicObject.getPkValue(), object.getDynamicObject("manufactureentryid").getPkValue())) {
                    DynamicObject unit = dynamicObject.getDynamicObject("unit");
                    DynamicObject baseUnit = dynamicObject.getDynamicObject("baseunit");
                    DynamicObject materielmaster = dynamicObject.getDynamicObject("materielmasterid");
                    if ("save".equals(option) || "draft".equals(option)) { //保存，暂存
                        // For save and draft, rptqty is overwritten, not incremented, with the
                        // operation's pushreportbaseqty converted out of the base unit.
                        dynamicObject.set("rptqty", getQtyByBaseQty(oprDynamicObject.getBigDecimal("pushreportbaseqty"), unit, baseUnit, materielmaster));
                    } else if ("delete".equals(option)) { //删除
                        // Delete uses the same assignment as save, so rptqty follows whatever
                        // pushreportbaseqty the loaded route operation now holds.
                        dynamicObject.set("rptqty", getQtyByBaseQty(oprDynamicObject.getBigDecimal("pushreportbaseqty"), unit, baseUnit, materielmaster));
                    } else if ("audit".equals(option)) { // 审核
                        // Audit converts each base quantity and adds it: scrapbaseqty goes to
                        // mtlcostqty, junkbaseqty to scrapqty, receivebaseqty to acceptqty,
                        // checkreworkbaseqty to reworkqty and completbaseqty to reportqty.
                        dynamicObject.set("qualifiedqty", dynamicObject.getBigDecimal("qualifiedqty").add(getQtyByBaseQty(object.getBigDecimal("qualifybaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("workwasteqty", dynamicObject.getBigDecimal("workwasteqty").add(getQtyByBaseQty(object.getBigDecimal("workwastebaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("mtlcostqty", dynamicObject.getBigDecimal("mtlcostqty").add(getQtyByBaseQty(object.getBigDecimal("scrapbaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("acceptqty", dynamicObject.getBigDecimal("acceptqty").add(getQtyByBaseQty(object.getBigDecimal("receivebaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("scrapqty", dynamicObject.getBigDecimal("scrapqty").add(getQtyByBaseQty(object.getBigDecimal("junkbaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("repairqty", dynamicObject.getBigDecimal("repairqty").add(getQtyByBaseQty(object.getBigDecimal("repairbaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("reworkqty", dynamicObject.getBigDecimal("reworkqty").add(getQtyByBaseQty(object.getBigDecimal("checkreworkbaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("reportqty", dynamicObject.getBigDecimal("reportqty").add(getQtyByBaseQty(object.getBigDecimal("completbaseqty"), unit, baseUnit, materielmaster)));
                        // The not-yet-reported quantity is recomputed after reportqty and
                        // repairqty change.
                        updateUnReportQty(dynamicObject);
                    } else if ("unaudit".equals(option)) {//反审核
                        // Unaudit subtracts the same converted quantities, mirroring the audit
                        // branch field for field.
                        dynamicObject.set("qualifiedqty", dynamicObject.getBigDecimal("qualifiedqty").subtract(getQtyByBaseQty(object.getBigDecimal("qualifybaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("workwasteqty", dynamicObject.getBigDecimal("workwasteqty").subtract(getQtyByBaseQty(object.getBigDecimal("workwastebaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("mtlcostqty", dynamicObject.getBigDecimal("mtlcostqty").subtract(getQtyByBaseQty(object.getBigDecimal("scrapbaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("acceptqty", dynamicObject.getBigDecimal("acceptqty").subtract(getQtyByBaseQty(object.getBigDecimal("receivebaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("scrapqty", dynamicObject.getBigDecimal("scrapqty").subtract(getQtyByBaseQty(object.getBigDecimal("junkbaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("repairqty", dynamicObject.getBigDecimal("repairqty").subtract(getQtyByBaseQty(object.getBigDecimal("repairbaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("reworkqty", dynamicObject.getBigDecimal("reworkqty").subtract(getQtyByBaseQty(object.getBigDecimal("checkreworkbaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("reportqty", dynamicObject.getBigDecimal("reportqty").subtract(getQtyByBaseQty(object.getBigDecimal("completbaseqty"), unit, baseUnit, materielmaster)));
                        updateUnReportQty(dynamicObject);
                    }
                }
            }
        }

    }

    /**
     * 未入库数 = 主产品下达数 - 入库数 + 返修数，小于零时取零
     *
     * @param dynamicObject 订单分录
     */
    private void updateUnReportQty(DynamicObject dynamicObject) {
        BigDecimal reportqty = dynamicObject.getBigDecimal("reportqty");
        BigDecimal qty = dynamicObject.getBigDecimal("qty");
        BigDecimal repairqty = dynamicObject.getBigDecimal("repairqty");
        // For example, qty 100, reportqty 80 and repairqty 5 give 25, while qty 100, reportqty 120
        // and repairqty 0 give -20.
        BigDecimal unreportqty = qty.subtract(reportqty).add(repairqty);
        // A negative result is clamped to zero, so the -20 case stores 0.
        if (BigDecimal.ZERO.compareTo(unreportqty) > 0) {
            dynamicObject.set("unreportqty", BigDecimal.ZERO);
        } else {
            dynamicObject.set("unreportqty", unreportqty);
        }
    }

    /**
     * Converts a quantity using the order entry's unit, base unit and material ids, passing null
     * for any reference that is missing. A fresh StringBuilder is handed over on each call and its
     * contents are not read afterwards.
     */
    private BigDecimal getQtyByBaseQty(BigDecimal baseQty, DynamicObject unit, DynamicObject baseUnit, DynamicObject materielmaster) {
        return UnitConvertHelper.calculateNewQty(baseQty
                , unit == null ? null : unit.getLong("id")
                , baseUnit == null ? null : baseUnit.getLong("id")
                , materielmaster == null ? null : materielmaster.getLong("id")
                , new StringBuilder());
    }
}
