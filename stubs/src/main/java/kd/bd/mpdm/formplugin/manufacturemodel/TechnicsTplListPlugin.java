// Replacement of the mpdm module's routing-template list plug-in: order/stock views of the focused routing.
package kd.bd.mpdm.formplugin.manufacturemodel;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TechnicsTplListPlugin extends AbstractListPlugin {
    /** The entity of the orders the routings come from. */
    protected String getOrderBillType() {
        return null;
    }

    /** The entity of the stock bills of those orders. */
    protected String getStockBillType() {
        return null;
    }

    /** vieworder / viewstock as in the bill (TechnicsTplEditPlugin), for the list's focused routing. */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRow focus = list == null ? null : list.getCurrentSelectedRowInfo();
        if (focus != null) {
            TechnicsTplEditPlugin.showOrderOrStock(this.getView(), e.getOperateKey(),
                BusinessDataServiceHelper.loadSingle(focus.getPrimaryKeyValue(), this.getView().getEntityId()), getOrderBillType(), getStockBillType());
        }
    }
}
