/*
 * On the changelog operation of this list, gathers the primary keys of the selected rows and opens
 * the sfc_xmanftechlog list in a new main tab, passing the keys as the xbillids parameter.
 */
package kd.mmc.sfc.formplugin.manftech;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public class SFCXManftechChangeLogList extends AbstractListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("changelog".equals(e.getOperateKey())) {
            BillList billList = (BillList)this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Nothing opens when no rows are selected.
            if (selectedRows != null && selectedRows.size() > 0) {
                // 收集所有选中行去重后的单据id
                List<Object> xBillIds = new ArrayList<>();
                for (ListSelectedRow listSelectedRow : selectedRows) {
                    // Several selected entry rows can belong to the same bill and share its
                    // primary key, so each key is added once, in selection order; rows without a
                    // key are skipped.
                    if (listSelectedRow != null && listSelectedRow.getPrimaryKeyValue() != null) {
                        Object xBillId = listSelectedRow.getPrimaryKeyValue();
                        if (!xBillIds.contains(xBillId)) {
                            xBillIds.add(xBillId);
                        }
                    }
                }
                ListShowParameter param = new ListShowParameter();
                param.setBillFormId("sfc_xmanftechlog");
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setCustomParam("xbillids", xBillIds);
                this.getView().showForm(param);
            }
        }
    }
}
