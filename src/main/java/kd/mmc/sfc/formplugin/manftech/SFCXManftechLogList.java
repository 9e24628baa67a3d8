/*
 * Restricts a log list to the rows requested by whoever opened it, and on the changedetail
 * operation opens the selected log's stored JSON in a modal display form. Filtering happens in
 * setFilter from optional custom parameters, and the detail popup depends on the list control
 * billlistap having a current row.
 */
package kd.mmc.sfc.formplugin.manftech;

import java.util.List;

import kd.bd.mpdm.common.utils.CommonUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SFCXManftechLogList extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e){
        // Each custom parameter is optional: when one is absent no filter is added for it, and
        // each one present adds its own in-filter on its matching field.
        List<Object> srcBillIds =(List)getView().getFormShowParameter().getCustomParam("srcbillids");
        if (srcBillIds != null){
            QFilter filter = new QFilter("srcbillid","in",srcBillIds);
            e.getQFilters().add(filter);
        }
        List<Object> xBillIds =(List)getView().getFormShowParameter().getCustomParam("xbillids");
        if (xBillIds != null){
            QFilter filter = new QFilter("xbillid","in",xBillIds);
            e.getQFilters().add(filter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // This runs after the base handling and reacts only to changedetail.
        if ("changedetail".equals(afterDoOperationEventArgs.getOperateKey())){
            BillList billList = (BillList) this.getView().getControl("billlistap");
            ListSelectedRow lsr = billList.getCurrentSelectedRowInfo();
            if(lsr != null && lsr.getPrimaryKeyValue() != null){
                // The primary key is cast to Long, so the list's key value must be a Long.
                Long xBillID = (Long) lsr.getPrimaryKeyValue();

                //先按缓存加载
                DynamicObject xManftechLog = BusinessDataServiceHelper.loadSingleFromCache(xBillID,"sfc_xmanftechlog");
                // A missing log shows a tip, while a log with an empty JSON tag opens nothing and
                // shows no message.
                if (!CommonUtils.isNull(xManftechLog)){
                    String xMDJson = xManftechLog.getString("xmdjson_tag");
                    if (!CommonUtils.isNull(xMDJson)){
                        FormShowParameter fsp = new FormShowParameter();
                        fsp.setFormId("sfc_mdlogshow");
                        fsp.getOpenStyle().setShowType(ShowType.Modal);//弹窗模式显示表单
                        fsp.setCaption("");
                        fsp.setShowTitle(false);
                        // The JSON text reaches the popup form only through the custom parameter
                        // mdlog.
                        fsp.setCustomParam("mdlog", xMDJson);
                        //弹窗
                        this.getView().showForm(fsp);
                    }
                }else {
                    this.getView().showTipNotification(ResManager.loadKDString("无变更日志可查看。", "SFCXManftechLogList_0", "mmc-sfc-formplugin", new Object[0]));
                }

            }
        }
    }
}
