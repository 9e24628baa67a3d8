/*
 * After the changelog operation on an sfc_manftech bill, opens the sfc_xmanftechlog list in a new
 * main tab, passing the current bill's primary key as a one-element srcbillids list.
 */
package kd.mmc.sfc.formplugin.manftech;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;

public class SFCManftechChangeLogEdit extends AbstractBillPlugIn {

    /**
     * Unlike the list plugin, this does not check the operation result, so the log opens even when
     * changelog reports failure.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        String name = this.getModel().getDataEntityType().getName();
        if("changelog".equals(operateKey) && "sfc_manftech".equals(name)) {
            List<Object> scrBillIds = new ArrayList<Object>();
            scrBillIds.add(this.getModel().getDataEntity().getPkValue());
            ListShowParameter param = new ListShowParameter();
            param.setBillFormId("sfc_xmanftechlog");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setCustomParam("srcbillids", scrBillIds);
            this.getView().showForm(param);
        }
    }
}
