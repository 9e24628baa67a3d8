/*
 * After a successful save, hands true back to the parent form and closes itself; a failed save or
 * any other operation leaves the form open.
 */
package kd.mmc.sfc.formplugin.dailyplan;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DailyPlanCoFilterEdit extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        if (operationResult.isSuccess() && "save".equals(operateKey)) {
            boolean isquery = true;
            this.getView().returnDataToParent(isquery);
            this.getView().close();
        }
    }
}
