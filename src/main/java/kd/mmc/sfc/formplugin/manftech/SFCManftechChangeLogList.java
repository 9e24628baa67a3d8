/*
 * From the bill list, opens the sfc_xmanftechlog list in a new main tab after a successful
 * changelog operation, passing the selected rows' distinct primary keys as srcbillids.
 */
package kd.mmc.sfc.formplugin.manftech;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public class SFCManftechChangeLogList extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperationResult operationResult = e.getOperationResult();
        // A missing or failed result ends here, so the log opens only after a successful
        // operation.
        if(operationResult == null) {
            return;
        }
        if(!operationResult.isSuccess()) {
            return;
        }
        if("changelog".equals(e.getOperateKey())) {
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With no selected rows nothing opens.
            if(selectedRows != null && selectedRows.size() > 0) {
                List<Object> scrBillIds = new ArrayList<Object>();
                for(ListSelectedRow listSelectedRow : selectedRows) {
                    // Null rows and rows without a primary key are skipped.
                    if(listSelectedRow == null || listSelectedRow.getPrimaryKeyValue() == null) {
                        continue;
                    }
                    Object srcBillId = listSelectedRow.getPrimaryKeyValue();
                    // Keys are deduplicated with contains, e.g. rows with keys 5, 5, 7 give [5,
                    // 7].
                    if(!scrBillIds.contains(srcBillId)) {
                        scrBillIds.add(srcBillId);
                    }
                }
                // If every selected row was skipped, the log still opens, with an empty id list.
                ListShowParameter param = new ListShowParameter();
                param.setBillFormId("sfc_xmanftechlog");
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setCustomParam("srcbillids", scrBillIds);
                this.getView().showForm(param);
            }
        }
    }
	
}
