// Replacement of the mpdm module's order-entry plan status codes and their names.
package kd.bd.mpdm.common.mftorder.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ManuBillPlanStatusEnum {
    A("计划", "ManuBillPlanStatusEnum_0"),
    B("确认", "ManuBillPlanStatusEnum_1"),
    C("下达", "ManuBillPlanStatusEnum_2");

    private final String text;
    private final String resId;

    ManuBillPlanStatusEnum(String text, String resId) {
        this.text = text;
        this.resId = resId;
    }

    public String getName() {
        return ResManager.loadKDString(text, resId, "bd-mpdm-common");
    }

    /** The name of the code; an unknown or empty code gives "". */
    public static String getName(String code) {
        for (ManuBillPlanStatusEnum s : values()) {
            if (s.name().equals(code)) {
                return s.getName();
            }
        }
        return "";
    }
}
