/*
 * On the changelog operation of a bill, loads the sfc_xmanftechlog record whose xbillid equals the
 * current bill's key and reads its JSON text. That text is shown in a modal sfc_mdlogshow form
 * with no title, passed as the mdlog parameter; when no log record exists, a tip is shown instead.
 */
package kd.mmc.sfc.formplugin.manftech;

import kd.bd.mpdm.common.utils.CommonUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SFCXManftechChangeLogEdit extends AbstractBillPlugIn {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("changelog".equals(operateKey)) {
            Object xBillId = this.getModel().getDataEntity().getPkValue();
            QFilter[] qf = new QFilter[] {new QFilter("xbillid", "=", xBillId)};
            String selects = "xmdjson_tag";
            // Only the JSON field is selected because it is the only value passed on.
            DynamicObject xManftechLog = BusinessDataServiceHelper.loadSingle("sfc_xmanftechlog", selects, qf);
            if (xManftechLog != null) {
                String xMDJson = xManftechLog.getString("xmdjson_tag");
                // If a log record exists but its JSON is empty, nothing opens and no tip is shown.
                if (!CommonUtils.isNull(xMDJson)) {
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId("sfc_mdlogshow");
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    fsp.setCaption("");
                    fsp.setShowTitle(false);
                    fsp.setCustomParam("mdlog", xMDJson);
                    this.getView().showForm(fsp);
                }
            } else {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("无变更日志可查看。", "SFCXManftechChangeLogEdit_0", "mmc-sfc-formplugin"));
            }
        }
    }
}
