/*
 * Editing logic for a production technics bill, built on a template edit plugin that gets the
 * order and stock bill form ids from two hooks. After an operation runs, it either opens a new
 * bill seeded with this bill's number and organization, or opens a modal report filled from the
 * selected operation row. On import, bills whose isinitbill flag is false are cancelled, and every
 * operation row of the rest gets its derived quantities recomputed. On initialization bills,
 * editing a header quantity ending in "1" recomputes totals, copies them to the current operation
 * row and converts them to base quantities; a page-cache "flag" blocks re-entry while the
 * recomputation writes fields.
 */
package kd.mmc.sfc.formplugin.manftech;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.manuftech.utils.MftOrderReportTplUtils;
import kd.bd.mpdm.formplugin.manufacturemodel.TechnicsTplEditPlugin;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportShowParameter;
import kd.mmc.sfc.business.manuftech.SfcTechnicsHelper;
import kd.mmc.sfc.common.utils.SfcBigDecimaUtil;

/**
 * @Description 生产技术参数单编辑页插件
 */
public class SFCMftTechnicsEditPlugin extends TechnicsTplEditPlugin{
	/**
	 * Hook read by the template base class; this module always answers with the pom_mftorder form
	 * id.
	 */
	protected String getOrderBillType() {
		return "pom_mftorder";
	}

	/**
	 * Hook read by the template base class; this module always answers with the pom_mftstock form
	 * id.
	 */
	protected String getStockBillType() {
		return "pom_mftstock";
	}
	private static final Log logger =  LogFactory.getLog(SFCMftTechnicsEditPlugin.class);

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		// The bill number is wrapped in a one-element list so it fits the same show-parameter
		// builder that the list page feeds with many numbers; the org's primary key is passed
		// alongside it.
		if("beginworkbfop".equals(operateKey)){
			List<String> billnos = new ArrayList<>(1);
			billnos.add(this.getModel().getValue("billno").toString());
			BillShowParameter showParameter = MftOrderReportTplUtils.createAddNewBillShowParam(billnos,
					((DynamicObject) this.getModel().getValue("org")).getPkValue());
			this.getView().showForm(showParameter);
		}else if ("outpurex".equals(operateKey)){
			// "row10" holds the index of the chosen operation row; null means no row is chosen, so
			// the user gets a tip and nothing opens.
			Object rowNo = this.getModel().getValue("row10");
			if(rowNo==null){
				this.getView().showTipNotification(ResManager.loadKDString("缺少工序列表分录行。","SFCMftTechnicsEditPlugin_0","mmc-sfc-formplugin",new Object[0]));
				return;
			}
			// A one-element array, so the loop below runs exactly once; the scalar values it sets
			// (times, oprNo, status) would keep the last row's values if more rows were ever
			// added.
			int[] selectRows ={(Integer)rowNo};
			// Supplier and operation ids go into lists; a row whose supplier or operation
			// reference is null adds nothing, so either list can be empty.
			List<Long> supplier = new ArrayList<>(16);
			List<Long> oprOperation = new ArrayList<>(16);
			Object oprStatus = null;
			Object oprPlanBeginTime = null;
			Object oprPlanFinishTime = null;
			Object oprNo = null;
			IDataModel model = this.getModel();
			DynamicObject orgObj = (DynamicObject) model.getValue("org");
			Long org = orgObj.getLong("id");
			// The manufacturing order passed to the report is taken from the headbillno of the
			// mftentryseq reference, not from a field on this bill.
			DynamicObject mftEntrySeq = (DynamicObject) model.getValue("mftentryseq");
			Object baseDataManufactureOrder = mftEntrySeq.get("headbillno");
			List<Long> billNo = new ArrayList<>(16);
			// Despite its name, this list carries this bill's primary key "id", which the report
			// receives as "manftechno".
			billNo.add((Long) model.getValue("id"));
			List<Long> material = new ArrayList<>(16);
			DynamicObject materialObj = (DynamicObject) model.getValue("material");
			material.add(Long.valueOf(materialObj.getLong("id")));
			DynamicObjectCollection oprEntryEntity = model.getEntryEntity("oprentryentity");
			for(int selectRow:selectRows){
				DynamicObject oprObj = oprEntryEntity.get(selectRow);
				oprPlanBeginTime = oprObj.get("oprplanbegintime");
				oprPlanFinishTime = oprObj.get("oprplanfinishtime");
				DynamicObject supplierObj = (DynamicObject)oprObj.get("supplier");
				if(supplierObj!=null){
					supplier.add(Long.valueOf(supplierObj.getLong("id")));
				}
				DynamicObject oprOperationObj = (DynamicObject)oprObj.get("oproperation");
				if(oprOperationObj!=null){
					oprOperation.add(Long.valueOf(oprOperationObj.getLong("id")));
				}
				oprNo = oprObj.get("oprno");
				oprStatus = oprObj.get("oprstatus");
			}
			ReportShowParameter report = new ReportShowParameter();
			report.setFormId("sfc_outpurex");
			report.getOpenStyle().setShowType(ShowType.Modal);
			report.setCustomParam("org",org);
			report.setCustomParam("planbegintime",oprPlanBeginTime);
			report.setCustomParam("planfinishtime",oprPlanFinishTime);
			report.setCustomParam("supplier",supplier);
			// The report's "oprno" parameter gets the operation id list, while "oprnumber" gets
			// the row's own oprno value.
			report.setCustomParam("oprno",oprOperation);
			report.setCustomParam("oprnumber",oprNo);
			report.setCustomParam("manftechrowstatus",oprStatus);
			report.setCustomParam("order",baseDataManufactureOrder);
			report.setCustomParam("manftechno",billNo);
			report.setCustomParam("material",material);
			report.setCustomParam("isfromSFC","true");
			this.getView().showForm(report);
		}
	}

	/**
	 * 导入后重新计算
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		IDataModel model = this.getModel();
		StringBuilder err = new StringBuilder();
		DynamicObject dataEntity = model.getDataEntity();
		// Import is allowed only for initialization bills; a false flag cancels the import with
		// one message and skips the recomputation below.
		boolean isinitbill = dataEntity.getBoolean("isinitbill");
		if(!isinitbill){
			err.append(ResManager.loadKDString("不允许导入“初始化”为“否”的单据。","SFCMftTechnicsEditPlugin_1","mmc-sfc-formplugin",new Object[0]));
			e.setCancel(true);
			List<String> errors = new ArrayList<>(2);
			errors.add(err.toString());
			e.setCancelMessages(0,0, errors);
			return;
		}
		// Rows are recomputed on the data entity itself, through calculateQtyAfterImport, instead
		// of through model setValue calls.
		DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("oprentryentity");
		//明细数量,累计数量计算
		for(DynamicObject entry:entryColl){
			calculateQtyAfterImport(entry);
		}
	}
	/**
	 * 属性值改变
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		super.propertyChanged(e);
		// The value is parsed from its string form, so null or any text other than "true"
		// (ignoring case) leaves the edit without recomputation.
		Object isinitbill = this.getModel().getValue("isinitbill");
		if(isinitbill!=null && Boolean.parseBoolean(isinitbill.toString())){
			intiBillPropertyChanged(e);
		}
	}
	/**
	 * 初始化单据属性变更事件处理
	 *
	 * @param e
	 */
	private void intiBillPropertyChanged( PropertyChangedArgs e) {

		IDataEntityProperty property = e.getProperty();
		String name = property.getName();
		// Only these eight header fields trigger recomputation; edits to pushreworkreportqty1 or
		// reworkreportqty1 do not, although calculateQty reads and converts both.
		switch (name){
			case "oprtotalinqty1":
			case "oprtotaloutqty1":
			case "oprtotalqualifiedqty1":
			case "oprtotalreceiveqty1":
			case "oprtotalwasteqty1":
			case "oprtotalmaterialqty1":
			case "oprtotalreworkqty1":
			case "oprrepairedqty1": calculateQty();break;
			default: break;
		}
	}
	/**
	 * 计算 明细数量字段，同时要根据单位换算到库存单元位下的数量
	 */
	private void calculateQty() {

		// "row2" holds the index of the operation row the header fields mirror; a negative index
		// means there is no row, so nothing is written.
		int entryIndex = (Integer) this.getModel().getValue("row2");
		if (entryIndex < 0) {
			return;
		}
		// Each setValue below fires propertyChanged again, and the triggering fields are among
		// those written; while the flag is "1" those nested calls return here at once.
		String flag = this.getPageCache().get("flag");
		if("1".equals(flag)){
			return;
		}
		BigDecimal oprtotalinqty1 = SfcBigDecimaUtil.toBigDecimal(this.getModel().getValue("oprtotalinqty1"));
		BigDecimal oprtotaloutqty1 = SfcBigDecimaUtil.toBigDecimal(this.getModel().getValue("oprtotaloutqty1"));
		BigDecimal oprtotalqualifiedqty1 = SfcBigDecimaUtil.toBigDecimal(this.getModel().getValue("oprtotalqualifiedqty1"));
		BigDecimal oprtotalreceiveqty1 = SfcBigDecimaUtil.toBigDecimal(this.getModel().getValue("oprtotalreceiveqty1"));
		BigDecimal oprtotalwasteqty1 = SfcBigDecimaUtil.toBigDecimal(this.getModel().getValue("oprtotalwasteqty1"));
		BigDecimal oprtotalmaterialqty1 = SfcBigDecimaUtil.toBigDecimal(this.getModel().getValue("oprtotalmaterialqty1"));
		BigDecimal oprtotalreworkqty1 = SfcBigDecimaUtil.toBigDecimal(this.getModel().getValue("oprtotalreworkqty1"));
		BigDecimal oprrepairedqty1 = SfcBigDecimaUtil.toBigDecimal(this.getModel().getValue("oprrepairedqty1"));
		BigDecimal pushreworkreportqty1 = SfcBigDecimaUtil.toBigDecimal(this.getModel().getValue("pushreworkreportqty1"));
		BigDecimal reworkreportqty1 = SfcBigDecimaUtil.toBigDecimal(this.getModel().getValue("reworkreportqty1"));

		// The flag is raised after all inputs are read and before the first write, so every nested
		// change event during the writes is ignored.
		this.getPageCache().put("flag","1");
		//倒冲报工数：QUALIFIEDQTY+RECEIVEQTY+WASTEQTY+MATERIALQTY++REWORKQTY+REPAIREDQTY
		BigDecimal pushreportqty1 = ((oprtotalqualifiedqty1.add(oprtotalreceiveqty1)).add(oprtotalwasteqty1)).add(oprtotalmaterialqty1)
				.add(oprtotalreworkqty1)
				.add(oprrepairedqty1);
		// Example: qualified 8, receive 1, waste 0.5, material 0.5, rework 0, repaired 0 give 10
		// for this backflush report quantity and the same 10 for the report quantity below, since
		// both use the same six-term sum.
		this.getModel().setValue("pushreportqty1", pushreportqty1);// 倒冲报工数1（实时）

		//报工数：QUALIFIEDQTY+RECEIVEQTY+WASTEQTY+MATERIALQTY++REWORKQTY+REPAIREDQTY
		BigDecimal oprtotalreportqty1 = (oprtotalqualifiedqty1
				.add(oprtotalreceiveqty1)
				.add(oprtotalwasteqty1)
				.add(oprtotalmaterialqty1)
				.add(oprtotalreworkqty1)
				.add(oprrepairedqty1));
		this.getModel().setValue("oprtotalreportqty1", oprtotalreportqty1);// 计算工序报工数(实时）
		//废料数：WASTEQTY+MATERIALQTY
		BigDecimal oprtotaljunkqty1 = oprtotalmaterialqty1.add(oprtotalwasteqty1);
		// Junk is waste plus material only; with the numbers above, 0.5 + 0.5 gives 1.
		this.getModel().setValue("oprtotaljunkqty1", oprtotaljunkqty1);

		// Each header "1" value is copied into the matching field, without the suffix, on the row
		// at entryIndex, so the header and the row stay equal.
		this.getModel().setValue("oprtotalinqty",oprtotalinqty1, entryIndex);
		this.getModel().setValue("oprtotaloutqty",oprtotaloutqty1, entryIndex);
		this.getModel().setValue("oprtotalqualifiedqty",oprtotalqualifiedqty1, entryIndex);
		this.getModel().setValue("oprtotalreceiveqty",oprtotalreceiveqty1, entryIndex);
		this.getModel().setValue("oprtotalwasteqty",oprtotalwasteqty1, entryIndex);
		this.getModel().setValue("oprtotalmaterialqty",oprtotalmaterialqty1, entryIndex);
		this.getModel().setValue("oprtotalreworkqty",oprtotalreworkqty1, entryIndex);
		this.getModel().setValue("oprrepairedqty",oprrepairedqty1, entryIndex);
		this.getModel().setValue("pushreportqty", pushreportqty1, entryIndex);
		this.getModel().setValue("oprtotalreportqty",oprtotalreportqty1, entryIndex);
		this.getModel().setValue("oprtotaljunkqty",oprtotaljunkqty1, entryIndex);

		// 计算其它单位数量。
		DynamicObject manTechicsInfo= this.getModel().getDataEntity();

		// The header entity and this operation row together feed SfcTechnicsHelper.getManftechMap,
		// which builds the map that each getBaseQty call below uses to convert a quantity.
		DynamicObject techisInfo = this.getModel().getEntryRowEntity("oprentryentity", entryIndex);

		Map<String,Object> manftechMap = SfcTechnicsHelper.getManftechMap(manTechicsInfo, techisInfo);

		//计入数量  时刻保持更新
		BigDecimal oprtotalinbaseqty1 = SfcTechnicsHelper.getBaseQty(manftechMap, oprtotalinqty1);
		// Each converted quantity is written twice: to the header field ending in "baseqty1" and
		// to the row's field ending in "baseqty" at entryIndex.
		this.getModel().setValue("oprtotalinbaseqty1", oprtotalinbaseqty1);
		this.getModel().setValue("oprtotalinbaseqty", oprtotalinbaseqty1, entryIndex);
		//转出数量
		BigDecimal oprtotaloutbaseqty1 = SfcTechnicsHelper.getBaseQty(manftechMap, oprtotaloutqty1);
		this.getModel().setValue("oprtotaloutbaseqty1", oprtotaloutbaseqty1);
		this.getModel().setValue("oprtotaloutbaseqty", oprtotaloutbaseqty1,entryIndex);
		//倒冲报工数
		BigDecimal pushreportbaseqty1 = SfcTechnicsHelper.getBaseQty(manftechMap, pushreportqty1);
		this.getModel().setValue("pushreportbaseqty1", pushreportbaseqty1);
		this.getModel().setValue("pushreportbaseqty", pushreportbaseqty1,entryIndex);
		//倒冲返工报工数
		BigDecimal pushreworkreportbaseqty1 = SfcTechnicsHelper.getBaseQty(manftechMap, pushreworkreportqty1);
		this.getModel().setValue("pushreworkreportbaseqty1", pushreworkreportbaseqty1);
		this.getModel().setValue("pushreworkreportbaseqty", pushreworkreportbaseqty1,entryIndex);
		//报工数
		BigDecimal oprtotalreportbaseqty1 = SfcTechnicsHelper.getBaseQty(manftechMap, oprtotalreportqty1);
		this.getModel().setValue("oprtotalreportbaseqty1", oprtotalreportbaseqty1);
		this.getModel().setValue("oprtotalreportbaseqty", oprtotalreportbaseqty1,entryIndex);
		//返工报工数
		BigDecimal reworkreportbaseqty1 = SfcTechnicsHelper.getBaseQty(manftechMap, reworkreportqty1);
		this.getModel().setValue("reworkreportbaseqty1", reworkreportbaseqty1);
		this.getModel().setValue("reworkreportbaseqty", reworkreportbaseqty1,entryIndex);
		//合格数
		BigDecimal oprtotalqualifiedbaseqty1 = SfcTechnicsHelper.getBaseQty(manftechMap, oprtotalqualifiedqty1);
		this.getModel().setValue("oprtotalqualifiedbaseqty1", oprtotalqualifiedbaseqty1);
		this.getModel().setValue("oprtotalqualifiedbaseqty", oprtotalqualifiedbaseqty1,entryIndex);
		//收废数
		BigDecimal oprtotalreceivebaseqty1 = SfcTechnicsHelper.getBaseQty(manftechMap, oprtotalreceiveqty1);
		this.getModel().setValue("oprtotalreceivebaseqty1", oprtotalreceivebaseqty1);
		this.getModel().setValue("oprtotalreceivebaseqty", oprtotalreceivebaseqty1,entryIndex);
		//废料数
		BigDecimal oprtotalwastebaseqty1 = SfcTechnicsHelper.getBaseQty(manftechMap, oprtotalwasteqty1);
		this.getModel().setValue("oprtotalwastebaseqty1", oprtotalwastebaseqty1);
		this.getModel().setValue("oprtotalwastebaseqty", oprtotalwastebaseqty1,entryIndex);
		//废品数
		BigDecimal oprtotalmaterialbaseqty1 = SfcTechnicsHelper.getBaseQty(manftechMap, oprtotalmaterialqty1);
		this.getModel().setValue("oprtotalmaterialbaseqty1", oprtotalmaterialbaseqty1);
		this.getModel().setValue("oprtotalmaterialbaseqty", oprtotalmaterialbaseqty1,entryIndex);
		//废料数
		BigDecimal oprtotaljunkbaseqty1 = SfcTechnicsHelper.getBaseQty(manftechMap, oprtotaljunkqty1);
		this.getModel().setValue("oprtotaljunkbaseqty1", oprtotaljunkbaseqty1);
		this.getModel().setValue("oprtotaljunkbaseqty", oprtotaljunkbaseqty1,entryIndex);
		//返工数
		BigDecimal oprtotalreworkbaseqty1 = SfcTechnicsHelper.getBaseQty(manftechMap, oprtotalreworkqty1);
		this.getModel().setValue("oprtotalreworkbaseqty1", oprtotalreworkbaseqty1);
		this.getModel().setValue("oprtotalreworkbaseqty", oprtotalreworkbaseqty1,entryIndex);

		// Resetting the flag lets the next user edit recompute again.
		this.getPageCache().put("flag","0");
	}
	/**
	 * Applies the same formulas as calculateQty to one imported row, but reads and writes that row
	 * object directly; there are no header "1" fields here, and the results stay on the row.
	 */
	private void calculateQtyAfterImport(DynamicObject entry) {

		String flag = this.getPageCache().get("flag");
		if("1".equals(flag)){
			return;
		}
		// Values are read with getBigDecimal from the row and then passed through the same
		// conversion helper used by calculateQty.
		BigDecimal oprtotalinqty = SfcBigDecimaUtil.toBigDecimal(entry.getBigDecimal("oprtotalinqty"));
		BigDecimal oprtotaloutqty = SfcBigDecimaUtil.toBigDecimal(entry.getBigDecimal("oprtotaloutqty"));
		BigDecimal oprtotalqualifiedqty = SfcBigDecimaUtil.toBigDecimal(entry.getBigDecimal("oprtotalqualifiedqty"));
		BigDecimal oprtotalreceiveqty = SfcBigDecimaUtil.toBigDecimal(entry.getBigDecimal("oprtotalreceiveqty"));
		BigDecimal oprtotalwasteqty = SfcBigDecimaUtil.toBigDecimal(entry.getBigDecimal("oprtotalwasteqty"));
		BigDecimal oprtotalmaterialqty = SfcBigDecimaUtil.toBigDecimal(entry.getBigDecimal("oprtotalmaterialqty"));
		BigDecimal oprtotalreworkqty = SfcBigDecimaUtil.toBigDecimal(entry.getBigDecimal("oprtotalreworkqty"));
		BigDecimal oprrepairedqty = SfcBigDecimaUtil.toBigDecimal(entry.getBigDecimal("oprrepairedqty"));
		BigDecimal pushreworkreportqty = SfcBigDecimaUtil.toBigDecimal(entry.getBigDecimal("pushreworkreportqty"));
		BigDecimal reworkreportqty = SfcBigDecimaUtil.toBigDecimal(entry.getBigDecimal("reworkreportqty"));

		this.getPageCache().put("flag","1");
		//倒冲报工数：QUALIFIEDQTY+RECEIVEQTY+WASTEQTY+MATERIALQTY++REWORKQTY+REPAIREDQTY
		BigDecimal pushreportqty = ((oprtotalqualifiedqty.add(oprtotalreceiveqty)).add(oprtotalwasteqty)).add(oprtotalmaterialqty)
				.add(oprtotalreworkqty)
				.add(oprrepairedqty);
		// Same six-term sum as the report quantity below; for example 8 + 1 + 0.5 + 0.5 + 0 + 0
		// gives 10 for both.
		entry.set("pushreportqty", pushreportqty);// 倒冲报工数1（实时）

		//报工数：QUALIFIEDQTY+RECEIVEQTY+WASTEQTY+MATERIALQTY++REWORKQTY+REPAIREDQTY
		BigDecimal oprtotalreportqty = (oprtotalqualifiedqty
				.add(oprtotalreceiveqty)
				.add(oprtotalwasteqty)
				.add(oprtotalmaterialqty)
				.add(oprtotalreworkqty)
				.add(oprrepairedqty));
		entry.set("oprtotalreportqty", oprtotalreportqty);// 计算工序报工数(实时）
		//废料数：WASTEQTY+MATERIALQTY
		BigDecimal oprtotaljunkqty = oprtotalmaterialqty.add(oprtotalwasteqty);
		entry.set("oprtotaljunkqty", oprtotaljunkqty);


		// 计算其它单位数量。
		DynamicObject manTechicsInfo= this.getModel().getDataEntity();

		// The conversion map is built from the bill header and this row, so each row converts with
		// its own data.
		Map<String,Object> manftechMap = SfcTechnicsHelper.getManftechMap(manTechicsInfo, entry);

		//计入数量  时刻保持更新
		BigDecimal oprtotalinbaseqty = SfcTechnicsHelper.getBaseQty(manftechMap, oprtotalinqty);
		entry.set("oprtotalinbaseqty",oprtotalinbaseqty);
		//转出数量
		BigDecimal oprtotaloutbaseqty = SfcTechnicsHelper.getBaseQty(manftechMap, oprtotaloutqty);
		entry.set("oprtotaloutbaseqty",oprtotaloutbaseqty);
		//倒冲报工数
		BigDecimal pushreportbaseqty = SfcTechnicsHelper.getBaseQty(manftechMap, pushreportqty);
		entry.set("pushreportbaseqty",pushreportbaseqty);
		//倒冲返工报工数
		BigDecimal pushreworkreportbaseqty = SfcTechnicsHelper.getBaseQty(manftechMap, pushreworkreportqty);
		entry.set("pushreworkreportbaseqty",pushreworkreportbaseqty);
		//报工数
		BigDecimal oprtotalreportbaseqty = SfcTechnicsHelper.getBaseQty(manftechMap, oprtotalreportqty);
		entry.set("oprtotalreportbaseqty",oprtotalreportbaseqty);
		//返工报工数
		BigDecimal reworkreportbaseqty = SfcTechnicsHelper.getBaseQty(manftechMap, reworkreportqty);
		entry.set("reworkreportbaseqty",reworkreportbaseqty);
		//合格数
		BigDecimal oprtotalqualifiedbaseqty = SfcTechnicsHelper.getBaseQty(manftechMap, oprtotalqualifiedqty);
		entry.set("oprtotalqualifiedbaseqty",oprtotalqualifiedbaseqty);
		//收废数
		BigDecimal oprtotalreceivebaseqty = SfcTechnicsHelper.getBaseQty(manftechMap, oprtotalreceiveqty);
		entry.set("oprtotalreceivebaseqty",oprtotalreceivebaseqty);
		//废料数
		BigDecimal oprtotalwastebaseqty = SfcTechnicsHelper.getBaseQty(manftechMap, oprtotalwasteqty);
		entry.set("oprtotalwastebaseqty",oprtotalwastebaseqty);
		//废品数
		BigDecimal oprtotalmaterialbaseqty = SfcTechnicsHelper.getBaseQty(manftechMap, oprtotalmaterialqty);
		entry.set("oprtotalmaterialbaseqty",oprtotalmaterialbaseqty);
		//废料数
		BigDecimal oprtotaljunkbaseqty = SfcTechnicsHelper.getBaseQty(manftechMap, oprtotaljunkqty);
		entry.set("oprtotaljunkbaseqty",oprtotaljunkbaseqty);
		//返工数
		BigDecimal oprtotalreworkbaseqty = SfcTechnicsHelper.getBaseQty(manftechMap, oprtotalreworkqty);
		entry.set("oprtotalreworkbaseqty",oprtotalreworkbaseqty);

		// Lowered again so the next row in the afterImportData loop is not skipped by the check at
		// the top.
		this.getPageCache().put("flag","0");
	}
}
