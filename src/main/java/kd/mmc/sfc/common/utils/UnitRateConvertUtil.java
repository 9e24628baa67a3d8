/*
 * Maps a unit's precision-handling code to a RoundingMode: "2" rounds away from zero, "3"
 * truncates toward zero, and any other code, including null, rounds half up.
 */
package kd.mmc.sfc.common.utils;

import java.math.RoundingMode;

/**
 * 计量单位换算工具类
 */
public class UnitRateConvertUtil {

    /**
     * <p>计量单位精度处理方式对应的舍入模式</p>
     * @param precisionAccount 精度处理方式：1 四舍五入，2 进位，3 舍位
     * @return 舍入模式，其他值按四舍五入
     */
    public static RoundingMode getUnitPrecisionAccount(String precisionAccount) {
        if ("2".equals(precisionAccount)) {
            return RoundingMode.UP;
        }
        if ("3".equals(precisionAccount)) {
            return RoundingMode.DOWN;
        }
        return RoundingMode.HALF_UP;
    }
}
