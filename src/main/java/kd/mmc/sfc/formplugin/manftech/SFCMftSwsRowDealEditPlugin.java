/*
 * Fills the entryentity grid of a bill form with work instruction entries loaded from pom_mrosws
 * for the order held in manufactureorderid, and runs row operations on the rows a user picks
 * there. Row clicks on oprentryentity1 or groentryentity, and each data bind, build a set of
 * "processgroup-profession" keys. Only instruction entries whose own pair is in that set become
 * grid rows, each tagged with its order status from pom_mroorder and its operation status from
 * sfc_mromanuftech. Before a row operation, the selected rows' instruction and entry ids are
 * passed as operation variables. The pom_mrosws field caches the loaded headers between clicks
 * until a bind, row operation or refresh clears it.
 */
package kd.mmc.sfc.formplugin.manftech;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.enums.ManuBillBizStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPickStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillTaskStatusEnum;
import kd.bd.mpdm.common.utils.QueryNameByEntityUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 制造工艺工作指令行操作插件
 */
public class SFCMftSwsRowDealEditPlugin extends AbstractBillPlugIn implements RowClickEventListener {

    /**
     * Instruction headers loaded by queryMroSwsDataBuild and kept between row clicks. Each data
     * bind, row operation and refresh resets it to null.
     */
    private DynamicObject[] pom_mrosws = null;

    /**
     * Subscribes to row clicks on both the oprentryentity1 and groentryentity grids, so
     * entryRowClick gets events from each and tells them apart by grid key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("oprentryentity1");
        entryGrid.addRowClickListener(this);
        EntryGrid groentryentity = this.getControl("groentryentity");
        groentryentity.addRowClickListener(this);
    }

    /**
     * 赋值后事件中控制【丢弃】按钮的可见性并展示工作指令
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showDetailToolAbandonButton();
        // Runs after the button state is set, on every data bind, with the instructions reloaded.
        pom_mrosws = null;
        // Refills the grid only when manufactureorderid is not blank and groentryentity has no
        // selected row; otherwise entryentity keeps its current rows.
        showAllSwsItem();
    }

    /**
     * 控制【丢弃】按钮的可见性
     */
    public void showDetailToolAbandonButton() {
        // 关联的工作指令id为0时隐藏丢弃按钮,否则显示
        Long mroswsid = (Long) this.getModel().getValue("mroswsid");
        // The comparison unboxes the Long, so this method expects the model to hold a value for
        // mroswsid; both button keys are toggled together.
        if (mroswsid == 0L) {
            this.getView().setVisible(false, "detailtoolabandon", "btn_abandon");
        } else {
            this.getView().setVisible(true, "detailtoolabandon", "btn_abandon");
        }
    }

    /**
     * 行操作事件设置参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The set is rebuilt on every call; an operation key outside it passes through with no
        // variables set and no cancel.
        Set<String> rowOpKeyAll = getRowOpKeyAll();
        // 获取当前操作的opKey
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (rowOpKeyAll.contains(operateKey)) {
            // The selection is read from entryentity, the grid this plugin fills, not from the
            // grids that drive the filter.
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
            // 获取选中的单据体行
            int[] selectRows = entryGrid.getSelectRows();
            // With no selected row the operation is cancelled before any variable is set, so a row
            // operation does not go ahead without ids.
            if (selectRows.length < 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择工作内容分录行。", "SFCMftSwsRowDealEditPlugin_0", "mmc-sfc-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The sets drop duplicates: several selected rows of one instruction give its id once
            // in selectmroswsids, while each distinct entry id goes into selectmroswsentryids.
            Set<Long> mroswsIdSet = new HashSet<>(16);
            Set<Long> swsentryidSet = new HashSet<>(16);
            // 取每一选中行的工作指令id及分录id
            for (int selectRow : selectRows) {
                // Values come from the mrosws and swsentryid columns, which buildTableData fills
                // with the parent header id and the entry's own id.
                Long mrosws = (Long) this.getModel().getValue("mrosws", selectRow);
                Long swsentryid = (Long) this.getModel().getValue("swsentryid", selectRow);
                mroswsIdSet.add(mrosws);
                swsentryidSet.add(swsentryid);
            }
            // Ids are joined with commas in HashSet order, so entry ids 11 and 12 become "11,12"
            // or "12,11"; the order is not defined.
            String selectEntryIdStrs = StringUtils.join(swsentryidSet.toArray(), ",");
            String mroswsIdStrs = StringUtils.join(mroswsIdSet.toArray(), ",");

            // These option variables carry the selection to the operation as plain comma-separated
            // strings.
            source.getOption().setVariableValue("selectmroswsentryids", selectEntryIdStrs);
            source.getOption().setVariableValue("selectmroswsids", mroswsIdStrs);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        Set<String> rowOpKeyAll = getRowOpKeyAll();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 判断当前操作是否为行操作
        if (rowOpKeyAll.contains(operateKey)) {
            // The success tip is shown only for a row operation that succeeded; failures get no
            // message from this plugin.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // The button caption is looked up by operation key on the sfc_mromanuftech form
                // and put in place of %1$s, giving "<caption>操作成功。".
                String buttonName = QueryNameByEntityUtils.getButtonName(operateKey, "sfc_mromanuftech");
                this.getView().showSuccessNotification(
                        String.format(ResManager.loadKDString("%1$s操作成功。", "SFCMftSwsRowDealEditPlugin_1", "mmc-sfc-formplugin", new Object[0]), buttonName));
            }
        }
        // Checked separately from the success tip, whatever the operation result.
        if (StringUtils.equals("refresh", operateKey) || rowOpKeyAll.contains(operateKey)) {
            // Runs for any refresh or row operation, successful or not, so the next display
            // reloads the instructions from the database.
            pom_mrosws = null;
        }
    }

    /**
     * 维护工作指令行操作的集合
     *
     * @return rowSwsOpKewSet
     */
    public Set<String> getRowOpKeyAll() {
        // Thirteen row operation keys; beforeDoOperation and afterDoOperation both test membership
        // here, so a new row operation needs its key added to receive the selection variables and
        // the cache reset.
        Set<String> rowSwsOpKewSet = new HashSet<>(16);
        // 确认
        rowSwsOpKewSet.add("donothing_confirm_sws");
        // 修理完工
        rowSwsOpKewSet.add("donothing_repairfinish_sws");
        // 下达
        rowSwsOpKewSet.add("donothing_release_sws");
        // 开工
        rowSwsOpKewSet.add("donothing_start_sws");
        // 完工
        rowSwsOpKewSet.add("donothing_finish_sws");
        // 取消
        rowSwsOpKewSet.add("donothing_tocancel_sws");
        // 关闭
        rowSwsOpKewSet.add("donothing_closed_sws");
        // 丢弃
        rowSwsOpKewSet.add("donothing_abandon_sws");
        // 反确认
        rowSwsOpKewSet.add("donothing_unconfirm_sws");
        // 反下达
        rowSwsOpKewSet.add("donothing_unrelease_sws");
        // 反开工
        rowSwsOpKewSet.add("donothing_unstart_sws");
        // 反修理完工
        rowSwsOpKewSet.add("donothing_unrepairfinish_sws");
        // 反完工
        rowSwsOpKewSet.add("donothing_unfinish_sws");
        return rowSwsOpKewSet;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Both grids registered in registerListener reach this method; the grid key picks the
        // branch, and a click on any other grid does nothing.
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("oprentryentity1", entryGrid.getKey())) {
            // Clicking oprentryentity1 uses its selected rows, or falls back to every
            // oprentryentity row when none are selected.
            Set<String> uniqueKeySet = getSelectProcessAndProfessSet(entryGrid);
            String manufactureorder = (String) this.getModel().getValue("manufactureorderid");
            // Without a manufactureorderid value nothing is queried and the grid stays as it is.
            if (StringUtils.isNotBlank(manufactureorder)) {
                showSwsItem(uniqueKeySet, manufactureorder);
            }
        } else if (StringUtils.equals("groentryentity", entryGrid.getKey())) {
            // Clicking groentryentity builds keys from every oprentryentity1 row, selected or not,
            // so the grid shows instructions for all pairs in that entry.
            Set<String> uniqueKeySet = new HashSet<>(16);
            DynamicObjectCollection oprentryentity = this.getModel().getEntryEntity("oprentryentity1");
            for (DynamicObject entry : oprentryentity) {
                DynamicObject oprprocessgroup4 = entry.getDynamicObject("oprprocessgroup4");
                DynamicObject oprprofessiona4 = entry.getDynamicObject("oprprofessiona4");
                // A row missing either the process group or the profession adds no key, so
                // instructions of that pair never match.
                if (null != oprprocessgroup4 && null != oprprofessiona4) {
                    Long processgroupId = (Long) oprprocessgroup4.getPkValue();
                    Long professionaId = (Long) oprprofessiona4.getPkValue();
                    // Key format: group id 101 and profession id 7 give "101-7"; buildTableData
                    // builds the same string from each instruction entry, so the two formats must
                    // stay identical.
                    String uniqueKey = processgroupId.toString() + "-" + professionaId.toString();
                    uniqueKeySet.add(uniqueKey);
                }
            }
            String manufactureorder = (String) this.getModel().getValue("manufactureorderid");
            if (StringUtils.isNotBlank(manufactureorder)) {
                showSwsItem(uniqueKeySet, manufactureorder);
            }
        }
    }

    /**
     * 按工序组和工种展示工作指令
     *
     * @param uniqueKeySet      工序工种key
     * @param manufactureorder 生产订单id
     */
    private void showSwsItem(Set<String> uniqueKeySet, String manufactureorder) {
        Set<String> entryIdSet = new HashSet<>(16);
        Set<Long> entryLongIdSet = new HashSet<>(16);
        List<DynamicObject> workInfoList = new ArrayList<>(16);
        // Fills the three out-parameters; the id sets hold only entries with an order number,
        // while workInfoList holds every entry kept.
        queryMroSwsDataBuild(manufactureorder, entryIdSet, entryLongIdSet, workInfoList);
        Map<String, String> entryIdStatusMap = new HashMap<>(16);
        Map<Long, String> workstatusMap = new HashMap<>(16);
        // Two lookups: order status keyed by entry id as a String, operation status keyed by entry
        // id as a Long.
        getOrderOrPlanStatusSet(entryIdSet, entryLongIdSet, entryIdStatusMap, workstatusMap);
        // When no instruction entry is found the existing grid rows are left in place rather than
        // cleared.
        if (!workInfoList.isEmpty()) {
            // 删除列表中的数据
            this.getModel().deleteEntryData("entryentity");
            // 允许批量创建行
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // beginInit and endInit bracket the batch creation of rows; endInit runs before
            // updateView pushes the rebuilt entry to the view.
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            // Columns declared here must line up one to one with the 26 values each row array gets
            // in buildTableData.
            buildTableField(vs);
            // Rows are filtered by key here, so when instructions exist but none match, the grid
            // ends up empty after the delete above.
            buildTableData(uniqueKeySet, workInfoList, entryIdStatusMap, workstatusMap, vs);
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 展示所有工作指令数据
     */
    public void showAllSwsItem() {
        // The filter keys come from the current oprentryentity1 selection, or from all
        // oprentryentity rows when nothing is selected.
        EntryGrid entryGrid = this.getView().getControl("oprentryentity1");
        Set<String> uniqueKeySet = getSelectProcessAndProfessSet(entryGrid);
        String manufactureorder = (String) this.getModel().getValue("manufactureorderid");
        EntryGrid groentryentity = this.getView().getControl("groentryentity");
        int[] selectRows = groentryentity.getSelectRows();
        // A null selection array is treated the same as an empty one.
        if (StringUtils.isNotBlank(manufactureorder) && (null == selectRows || selectRows.length <= 0)) {
            showSwsItem(uniqueKeySet, manufactureorder);
        }
    }

    /**
     * Field order here is the column order of each row array: the last two positions, mrosws and
     * swsentryid, carry the header id and entry id that beforeDoOperation reads back.
     */
    private void buildTableField(TableValueSetter vs) {
        // 单号
        vs.addField("orderno", new Object[0]);
        // 订单状态
        vs.addField("orderstatus", new Object[0]);
        // 工序状态
        vs.addField("workstatus", new Object[0]);
        // 是否存在订单
        vs.addField("isexistorder", new Object[0]);
        // 工序组
        vs.addField("progroup", new Object[0]);
        // 工种
        vs.addField("professiona", new Object[0]);
        // 工作内容
        vs.addField("workdesc", new Object[0]);
        // 单据类型
        vs.addField("doctype", new Object[0]);
        // 作业指导书编号
        vs.addField("manualcode", new Object[0]);
        // 作业指导书版本
        vs.addField("manualversion", new Object[0]);
        // 工时
        vs.addField("workhours", new Object[0]);
        // 工时单位
        vs.addField("enworkhourunit", new Object[0]);
        // 打印格式
        vs.addField("entryprintformat", new Object[0]);
        // 复检标识
        vs.addField("recheck", new Object[0]);
        // 协作标识
        vs.addField("ishelp", new Object[0]);
        // 协作人
        vs.addField("helpuser", new Object[0]);
        // 是否填写协作工作指导书
        vs.addField("ishelpmanual", new Object[0]);
        // 协作工时
        vs.addField("ishelphours", new Object[0]);
        // 附件
        vs.addField("attachment", new Object[0]);
        // 工作指令状态
        vs.addField("entrystatus", new Object[0]);
        // 创建人
        vs.addField("entrycreator", new Object[0]);
        // 创建时间
        vs.addField("entrycreatedate", new Object[0]);
        // 修改人
        vs.addField("entrymodifier", new Object[0]);
        // 修改时间
        vs.addField("entrymodifydate", new Object[0]);
        // 工作指令id
        vs.addField("mrosws", new Object[0]);
        // 工作指令分录id
        vs.addField("swsentryid", new Object[0]);
    }

    /**
     * 取工序组选中行(可多选)的工序和工种set,未选中行时取工序分录全部行
     *
     * @param entryGrid 工序组分录
     * @return uniqueKeySet
     */
    private Set<String> getSelectProcessAndProfessSet(EntryGrid entryGrid) {
        Set<String> uniqueKeySet = new HashSet<>(16);
        // Selected row indexes of the passed grid are read as row indexes of oprentryentity1, so
        // the passed grid is expected to be oprentryentity1, as it is for both callers.
        int length = entryGrid.getSelectRows().length;
        for (int i = 0; i < length; i++) {
            DynamicObject entry = this.getModel().getEntryRowEntity("oprentryentity1", entryGrid.getSelectRows()[i]);
            DynamicObject oprprocessgroup4 = entry.getDynamicObject("oprprocessgroup4");
            DynamicObject oprprofessiona4 = entry.getDynamicObject("oprprofessiona4");
            if (null != oprprocessgroup4 && null != oprprofessiona4) {
                Long processgroupId = (Long) oprprocessgroup4.getPkValue();
                Long professionaId = (Long) oprprofessiona4.getPkValue();
                String uniqueKey = processgroupId.toString() + "-" + professionaId.toString();
                uniqueKeySet.add(uniqueKey);
            }
        }
        // With no selection, keys come from every row of the oprentryentity entry, through its own
        // oprprocessgroup and oprprofessiona fields.
        if (length == 0) {
            DynamicObjectCollection oprentryentity = this.getModel().getEntryEntity("oprentryentity");
            for (DynamicObject entry : oprentryentity) {
                DynamicObject oprprocessgroup = entry.getDynamicObject("oprprocessgroup");
                DynamicObject oprprofessiona = entry.getDynamicObject("oprprofessiona");
                if (null != oprprocessgroup && null != oprprofessiona) {
                    Long processgroupId = (Long) oprprocessgroup.getPkValue();
                    Long professionaId = (Long) oprprofessiona.getPkValue();
                    String uniqueKey = processgroupId.toString() + "-" + professionaId.toString();
                    uniqueKeySet.add(uniqueKey);
                }
            }
        }
        // The set can be empty when no row has both values; buildTableData then adds no rows.
        return uniqueKeySet;
    }

    /**
     * 取关联订单状态及工序状态
     *
     * @param entryIdSet          工作指令分录id集合
     * @param entryLongIdSet      工作指令分录id的long集合
     * @param entryIdStatusMap    订单状态
     * @param workstatusMap 工序状态
     */
    private void getOrderOrPlanStatusSet(Set<String> entryIdSet, Set<Long> entryLongIdSet, Map<String, String> entryIdStatusMap, Map<Long, String> workstatusMap) {
        // 查询订单
        QFilter q = new QFilter("treeentryentity.sourceentryseq", "in", entryIdSet);
        // Finds pom_mroorder tree entries whose sourceentryseq equals one of the instruction entry
        // ids in string form; that string is the key used in entryIdStatusMap.
        DynamicObjectCollection querys = QueryServiceHelper.query("pom_mroorder",
                "treeentryentity.sourceentryseq,treeentryentity.id,treeentryentity.bizstatus,treeentryentity.planstatus,treeentryentity.taskstatus,treeentryentity.pickstatus",
                new QFilter[]{q});
        for (DynamicObject query : querys) {
            String planstatus = query.getString("treeentryentity.planstatus");
            String taskstatus = query.getString("treeentryentity.taskstatus");
            String bizstatus = query.getString("treeentryentity.bizstatus");
            String pickstatus = query.getString("treeentryentity.pickstatus");
            // 状态枚举转换
            planstatus = ManuBillPlanStatusEnum.getName(planstatus);
            taskstatus = ManuBillTaskStatusEnum.getName(taskstatus);
            bizstatus = ManuBillBizStatusEnum.getName(bizstatus);
            pickstatus = ManuBillPickStatusEnum.getName(pickstatus);
            // If two order entries share one sourceentryseq, the later one in the query result
            // overwrites the earlier.
            entryIdStatusMap.put(query.getString("treeentryentity.sourceentryseq"), planstatus + "/" + taskstatus + "/" + bizstatus + "/" + pickstatus);
        }

        // 查询制造工艺工序表
        QFilter mromanuftechFilter = new QFilter("oprentryentity.oprswsentryid", "in", entryLongIdSet);
        // Loads sfc_mromanuftech documents that have an operation entry linked to one of the
        // instruction entry ids, with only oprstatus and oprswsentryid fetched.
        DynamicObject[] load = BusinessDataServiceHelper.load("sfc_mromanuftech", "oprstatus,oprswsentryid",
                mromanuftechFilter.toArray());
        for (DynamicObject dynamicObject : load) {
            DynamicObjectCollection oprentryentity = dynamicObject.getDynamicObjectCollection("oprentryentity");
            // Every operation entry of each loaded document is mapped, including ones linked to
            // other instruction entries; lookups use instruction entry ids only, so extra keys are
            // not read.
            for (DynamicObject entry : oprentryentity) {
                // 取出工序状态
                String oprstatus = entry.getString("oprstatus");
                long oprswsentryid = entry.getLong("oprswsentryid");
                workstatusMap.put(oprswsentryid, oprstatus);
            }
        }
    }

    /**
     * 填充待展示的分录内容
     *
     * @param uniqueKeySet      工序工种key
     * @param workInfoList 工作指令对象
     * @param entryIdStatusMap    订单状态
     * @param workstatusMap 工序状态
     * @param vs           表格数据
     */
    private void buildTableData(Set<String> uniqueKeySet, List<DynamicObject> workInfoList, Map<String, String> entryIdStatusMap, Map<Long, String> workstatusMap, TableValueSetter vs) {
        // Each instruction entry becomes a row only when it has both a process group and a
        // profession and their key is in uniqueKeySet.
        for (DynamicObject workinfo : workInfoList) {
            Long workinfoid = (Long) workinfo.getPkValue();
            String orderno = workinfo.getString("orderno");
            DynamicObject progroup = workinfo.getDynamicObject("progroup");
            DynamicObject professiona = workinfo.getDynamicObject("professiona");
            if (null != professiona && null != progroup) {
                Long professionaid = (Long) professiona.getPkValue();
                Long progroupid = (Long) progroup.getPkValue();
                String uniqueKey = progroupid.toString() + "-" + professionaid.toString();
                if (uniqueKeySet.contains(uniqueKey)) {
                    String orderstatus = "";
                    String workstatus = "";
                    // 有单号时取出关联订单的状态
                    if (StringUtils.isNotBlank(orderno)) {
                        // Without an order number both status cells stay empty strings; with one,
                        // a lookup that finds nothing leaves the cell null.
                        orderstatus = entryIdStatusMap.get(workinfoid.toString());
                        // 根据工作指令分录id取出工序状态
                        workstatus = workstatusMap.get(workinfoid);
                    }
                    // The entry's parent is its pom_mrosws header, whose id fills the mrosws
                    // column; the column gets 0 when there is no parent.
                    Object parent = workinfo.getParent();
                    Long parentid = 0L;
                    if (null != parent) {
                        DynamicObject mrosws = (DynamicObject) parent;
                        parentid = (Long) mrosws.getPkValue();
                    }
                    // Values follow the buildTableField order; reference fields are reduced to
                    // primary keys through getDynamicObjectId, so the grid receives ids rather
                    // than objects.
                    vs.addRow(new Object[]{
                            orderno, orderstatus, workstatus,
                            workinfo.get("isexistorder"),
                            getDynamicObjectId(workinfo.getDynamicObject("progroup")),
                            getDynamicObjectId(workinfo.getDynamicObject("professiona")),
                            workinfo.get("workdesc"),
                            getDynamicObjectId(workinfo.getDynamicObject("doctype")),
                            workinfo.get("manualcode"), workinfo.get("manualversion"), workinfo.get("workhours"),
                            getDynamicObjectId(workinfo.getDynamicObject("enworkhourunit")),
                            workinfo.get("entryprintformat"), workinfo.get("recheck"),
                            workinfo.get("ishelp"),
                            getDynamicObjectId(workinfo.getDynamicObject("helpuser")),
                            workinfo.get("ishelpmanual"), workinfo.get("ishelphours"),
                            workinfo.get("attachment"), workinfo.get("entrystatus"),
                            getDynamicObjectId(workinfo.getDynamicObject("entrycreator")),
                            workinfo.get("entrycreatedate"),
                            getDynamicObjectId(workinfo.getDynamicObject("entrymodifier")),
                            workinfo.get("entrymodifydate"), parentid, workinfoid});
                }
            }
        }
    }

    /**
     * Returns the primary key of DO, or null when DO is null, so an empty reference gives an empty
     * cell.
     */
    public Object getDynamicObjectId(DynamicObject DO) {
        Object result = null;
        if (null != DO) {
            result = DO.getPkValue();
        }
        return result;
    }

    /**
     * 根据生产订单查询关联的工作指令
     *
     * @param manufactureorder 生产订单id
     * @param entryIdSet            工作指令分录id
     * @param entryLongIdSet        工作指令分录id的long集合
     * @param workInfoList     工作指令分录
     */
    private void queryMroSwsDataBuild(String manufactureorder, Set<String> entryIdSet,
                                      Set<Long> entryLongIdSet, List<DynamicObject> workInfoList) {
        // Callers only check that the value is not blank; a non-numeric value makes parseLong
        // throw NumberFormatException.
        Long pkValue = Long.parseLong(manufactureorder);
        // Headers are matched on srcbillid equal to the parsed order id.
        QFilter qFilter = new QFilter("srcbillid", "=", pkValue);
        // 排除状态为A、B的分录
        List<String> techStatus = new ArrayList<>(2);
        techStatus.add("A");
        techStatus.add("B");
        qFilter.and(new QFilter("billentry.entrystatus", "not in", techStatus));
        // The load runs only while pom_mrosws is null. Later clicks reuse the same array until a
        // data bind, a row operation or the refresh operation clears it.
        if (pom_mrosws == null) {
            // The loaded field list covers every entry field read in buildTableData plus
            // billentry.seq.
            pom_mrosws = BusinessDataServiceHelper.load("pom_mrosws", "orderno,isexistorder,progroup,professiona,workdesc,doctype,manualcode,manualversion,workhours,enworkhourunit,entryprintformat,recheck,ishelp,helpuser,ishelpmanual,ishelphours,attachment,entrystatus,entrycreator,entrycreatedate,entrymodifier,entrymodifydate,entryauditor,entryauditdate,billentry.seq",
                    qFilter.toArray());
        }

        // Every cached header and each of its billentry rows is walked on each call, even when the
        // array came from an earlier click.
        for (DynamicObject pom_mrosw : pom_mrosws) {
            DynamicObjectCollection billentry = pom_mrosw.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : billentry) {
                // The filter selects headers only, so their entries of status A or B are skipped here.
                if (techStatus.contains(entry.getString("entrystatus"))) {
                    continue;
                }
                // The entry id is kept both as a String, to match sourceentryseq in pom_mroorder,
                // and as a Long, to match oprswsentryid in sfc_mromanuftech.
                Long entryPkValue = (Long) entry.getPkValue();
                String orderno = entry.getString("orderno");
                // Only entries with an order number go into the id sets used for the order and
                // operation status queries. Every entry kept is still added to workInfoList.
                if (StringUtils.isNotBlank(orderno)) {
                    entryIdSet.add(entryPkValue.toString());
                    entryLongIdSet.add(entryPkValue);
                }
                // workInfoList holds entries, not headers; buildTableData reaches the header again
                // through getParent.
                workInfoList.add(entry);
            }
        }
    }
}
