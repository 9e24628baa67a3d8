// Replacement of the mpdm module's serial-number helper: the process report's serial-number buttons open the SN form.
package kd.bd.mpdm.business.mftorder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SerialNumberHelper {
    /**
     * checksnnumber / entersnnumber / importsnnumber: opens mpdm_serialnumber (modal) in mode check / enter / import
     * for the current report row (sumentry), with its material, quantity, the bill and the row.
     */
    public static void handleSNNumber(AbstractFormPlugin plugin, ItemClickEvent evt) {
        String key = evt.getItemKey();
        String mode = key.substring(0, key.length() - "snnumber".length());
        IDataModel model = plugin.getModel();
        int row = model.getEntryCurrentRowIndex("sumentry");
        DynamicObject entry = row < 0 ? null : model.getEntryRowEntity("sumentry", row);
        if (entry == null || entry.getDynamicObject("material") == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择有物料的汇报行。", "SerialNumberHelper_0", "bd-mpdm-business"));
            return;
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("mpdm_serialnumber");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("mode", mode);
        p.setCustomParam("material", entry.getDynamicObject("material").getPkValue());
        p.setCustomParam("qty", entry.getBigDecimal("completqty"));
        p.setCustomParam("srcbillentity", model.getDataEntityType().getName());
        p.setCustomParam("srcbillid", model.getDataEntity().getPkValue());
        p.setCustomParam("srcbillno", model.getDataEntity().getString("billno"));
        p.setCustomParam("srcentryid", entry.getPkValue());
        plugin.getView().showForm(p);
    }
}
