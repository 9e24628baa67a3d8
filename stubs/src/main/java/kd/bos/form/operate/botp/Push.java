// Stand-in of the platform's push UI: opens the pushed targets (from their cache pages) or shows the push report.
package kd.bos.form.operate.botp;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.standin.Botp;

public class Push {
    /** Opens the first target as a new bill on the target's cache page (the form takes the pushed data). */
    public static void showTargetBill(IFormView view, PushArgs args, ConvertOperationResult result, boolean inCurrentForm) {
        if (!result.getCachePageIds().isEmpty()) {
            show(view, result, result.getCachePageIds().get(0));
        }
    }

    /** Opens every target, each as a new bill on its cache page. */
    public static void showMultiTargetBills(IFormView view, PushArgs args, ConvertOperationResult result, boolean inCurrentForm) {
        result.getCachePageIds().forEach(pageId -> show(view, result, pageId));
    }

    /** Shows why the push made nothing (or that it succeeded). */
    public static void showReport(IFormView view, PushArgs args, ConvertOperationResult result) {
        if (result.isSuccess()) {
            view.showSuccessNotification(result.getMessage());
        } else {
            view.showErrorNotification(result.getMessage());
        }
    }

    private static void show(IFormView view, ConvertOperationResult result, String pageId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(result.getTargetEntityNumber());
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam(Botp.PUSH_PAGE, pageId);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(p);
    }
}
