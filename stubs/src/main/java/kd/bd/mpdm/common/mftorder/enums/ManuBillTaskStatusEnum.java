// Replacement of the mpdm module's order-entry task status codes and their names.
package kd.bd.mpdm.common.mftorder.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ManuBillTaskStatusEnum {
    A("未开工", "ManuBillTaskStatusEnum_0"),
    B("已开工", "ManuBillTaskStatusEnum_1"),
    C("已完工", "ManuBillTaskStatusEnum_2");

    private final String text;
    private final String resId;

    ManuBillTaskStatusEnum(String text, String resId) {
        this.text = text;
        this.resId = resId;
    }

    public String getName() {
        return ResManager.loadKDString(text, resId, "bd-mpdm-common");
    }

    /** The name of the code; an unknown or empty code gives "". */
    public static String getName(String code) {
        for (ManuBillTaskStatusEnum s : values()) {
            if (s.name().equals(code)) {
                return s.getName();
            }
        }
        return "";
    }
}
