// Replacement of the mpdm module's order-entry business status codes and their names.
package kd.bd.mpdm.common.mftorder.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ManuBillBizStatusEnum {
    A("正常", "ManuBillBizStatusEnum_0"),
    B("暂停", "ManuBillBizStatusEnum_1"),
    C("关闭", "ManuBillBizStatusEnum_2");

    private final String text;
    private final String resId;

    ManuBillBizStatusEnum(String text, String resId) {
        this.text = text;
        this.resId = resId;
    }

    public String getName() {
        return ResManager.loadKDString(text, resId, "bd-mpdm-common");
    }

    /** The name of the code; an unknown or empty code gives "". */
    public static String getName(String code) {
        for (ManuBillBizStatusEnum s : values()) {
            if (s.name().equals(code)) {
                return s.getName();
            }
        }
        return "";
    }
}
