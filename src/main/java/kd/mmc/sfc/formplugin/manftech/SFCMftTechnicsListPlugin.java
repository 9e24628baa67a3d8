/*
 * List-page logic for production technics bills. After the beginworkbfop operation it loads the
 * number and production organization of each selected bill from sfc_manftech. Bills from more than
 * one organization stop the action with a tip; otherwise a single new bill form opens, seeded with
 * all the numbers and that one organization.
 */
package kd.mmc.sfc.formplugin.manftech;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.manuftech.utils.MftOrderReportTplUtils;
import kd.bd.mpdm.formplugin.manufacturemodel.TechnicsTplListPlugin;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 生产技术参数单单据列表插件
 */
public class SFCMftTechnicsListPlugin extends TechnicsTplListPlugin{
	protected String getOrderBillType() {
		return "pom_mftorder";
	}
	protected String getStockBillType() {
		return "pom_mftstock";
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		if("beginworkbfop".equals(operateKey)){
			BillList billList = this.getView().getControl("billlistap");
			ListSelectedRowCollection selects = billList.getSelectedRows();
			Object[] primaryKeyValues = selects.getPrimaryKeyValues();
			QFilter qFilter = new QFilter("id","in",primaryKeyValues);
			//核心业务单据编号billno,状态billstatus,生产组织org
			DataSet dataSet = null;
			DataSet dataSetTemp = null;
			try {
				// One query covers every selected primary key; the result is read through a copy,
				// and both data sets are closed in the finally block.
				dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sfc_manftech", "billno,billstatus,org", new QFilter[]{qFilter}, null);
				if (null != dataSet) {
					dataSetTemp = dataSet.copy();
					List<String> billnos = new ArrayList<>(10);
					Set<Long> proOrgSet = new HashSet<>(1);
					while(dataSetTemp.hasNext()) {
						Row row = dataSetTemp.next();
						String billNo = row.getString("billno");
						billnos.add(billNo);
						long orgPkValue =  row.getLong("org");
						proOrgSet.add(orgPkValue);
						// The check runs inside the loop, so the first bill with a second
						// organization stops the reading and the return skips opening the form.
						if(proOrgSet.size()>1){
							this.getView().showTipNotification(ResManager.loadKDString("生产组织不同时，不支持批量执行倒冲领料。","SFCMftTechnicsListPlugin_0","mmc-sfc-formplugin",new Object[0]));
							return;
						}
					}
					// The non-empty test covers a query that returns no rows, which would leave
					// both collections empty and nothing to open.
					if (!billnos.isEmpty() && proOrgSet.size() == 1) {
						BillShowParameter showParameter = MftOrderReportTplUtils.createAddNewBillShowParam(billnos,
								proOrgSet.toArray()[0]);
						this.getView().showForm(showParameter);
					}
				}
			}finally {
				if(null != dataSet){
					dataSet.close();
				}
				if(null != dataSetTemp){
					dataSetTemp.close();
				}
			}
		}
	}
}
