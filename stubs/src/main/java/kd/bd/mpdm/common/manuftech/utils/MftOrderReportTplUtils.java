// Replacement of the mpdm module's report-template utilities: the show parameter of a new backflush-picking bill.
package kd.bd.mpdm.common.manuftech.utils;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.standin.Botp;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public class MftOrderReportTplUtils {
    /** A new im_mdc_mftbackflushbill in the org with one billentry row per source bill number (srcbillno). */
    public static BillShowParameter createAddNewBillShowParam(List<String> billnos, Object orgPk) {
        DynamicObject bill = new DynamicObject(Meta.entity("im_mdc_mftbackflushbill"));
        bill.set("org", orgPk);
        for (String billno : billnos) {
            bill.getDynamicObjectCollection("billentry").addNew().set("srcbillno", billno);
        }
        String page = "backflush" + Store.newId();
        Botp.putPushed(page, bill);
        BillShowParameter p = new BillShowParameter();
        p.setFormId("im_mdc_mftbackflushbill");
        p.setStatus(OperationStatus.ADDNEW);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        p.setCustomParam(Botp.PUSH_PAGE, page);
        p.setCustomParam("billnos", billnos);
        p.setCustomParam("org", orgPk);
        return p;
    }
}
