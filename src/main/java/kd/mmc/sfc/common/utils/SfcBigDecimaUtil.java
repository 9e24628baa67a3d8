/*
 * Converts any value to a non-null BigDecimal: existing BigDecimals are returned unchanged, and
 * null, blank or non-numeric text gives zero.
 */
package kd.mmc.sfc.common.utils;

import java.math.BigDecimal;

/**
 * 车间管理数值工具类
 */
public class SfcBigDecimaUtil {

    /**
     * <p>转换为 BigDecimal，空值或不是数字时为 0</p>
     * @param value 数值、数字文本或 BigDecimal
     * @return BigDecimal，不为 null
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Text is trimmed before parsing, so " 3.50 " gives 3.50.
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
