/*
 * Returns a meeting end time from a small dialog to the form that opened it. After a successful
 * "ok" operation, it reads the meetingendtime field, formats it as a date-time string and returns
 * it under "MeetingEndTime" together with every custom parameter the caller passed in, then
 * closes. If no end time has been entered, nothing is returned and the dialog stays open.
 */
package kd.mmc.sfc.formplugin.manftech;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.sfc.common.utils.SFCUtils;

/**
 * @Description: 日常宣贯完结插件
 */
public class DailyPublicizeEndPlugin extends AbstractFormPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs adoea) {
        super.afterDoOperation(adoea);
        OperationResult or = adoea.getOperationResult();
        // Unlike the content dialog, a null operation result here skips all processing.
        if (or != null && or.isSuccess()) {
            String opKey = adoea.getOperateKey();
            IFormView fv = this.getView();
            IDataModel dm = this.getModel();
            FormShowParameter fsp = fv.getFormShowParameter();
            Map mParam = (fsp == null ? null : fsp.getCustomParams());
            if ("ok".equalsIgnoreCase(opKey)) {
                // A missing end time ends processing early, so the parent never receives a map
                // without "MeetingEndTime".
                Date dMeetingEndTime = SFCUtils.getDataModelDateValue(dm, "meetingendtime", -1);
                if (dMeetingEndTime == null)
                    return;
                String meetingEndTime = SFCUtils.dateToFormatDateTimeString(dMeetingEndTime);
                Map<String, Object> mReturn = new HashMap<>();
                // The value is returned as formatted text rather than a Date object, so the parent
                // must read it as a string.
                mReturn.putAll(mParam);
                mReturn.put("MeetingEndTime", meetingEndTime);
                fv.setReturnData(mReturn);
                fv.returnDataToParent(mReturn);
                fv.close();
            }
        }
    }
}
