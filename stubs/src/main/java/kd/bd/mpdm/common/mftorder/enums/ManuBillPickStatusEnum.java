// Replacement of the mpdm module's order-entry picking status codes and their names.
package kd.bd.mpdm.common.mftorder.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ManuBillPickStatusEnum {
    A("未领料", "ManuBillPickStatusEnum_0"),
    B("部分领料", "ManuBillPickStatusEnum_1"),
    C("全部领料", "ManuBillPickStatusEnum_2");

    private final String text;
    private final String resId;

    ManuBillPickStatusEnum(String text, String resId) {
        this.text = text;
        this.resId = resId;
    }

    public String getName() {
        return ResManager.loadKDString(text, resId, "bd-mpdm-common");
    }

    /** The name of the code; an unknown or empty code gives "". */
    public static String getName(String code) {
        for (ManuBillPickStatusEnum s : values()) {
            if (s.name().equals(code)) {
                return s.getName();
            }
        }
        return "";
    }
}
