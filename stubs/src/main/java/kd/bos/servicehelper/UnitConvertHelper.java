// Stand-in of the platform's unit conversion service: rates from the stored bd_measureunitconv rows.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class UnitConvertHelper {
    /**
     * The base-unit quantity expressed in the unit: a rate row of the material is used before a general one
     * (no material), either way round (qty in desunit = qty in srcunit * numerator / denominator). The result
     * keeps the unit's precision when it has one. No rate: 0 and a message in msg. A missing unit: the qty as it is.
     */
    public static BigDecimal calculateNewQty(BigDecimal baseQty, Long unitId, Long baseUnitId, Long materialId, StringBuilder msg) {
        if (baseQty == null) {
            return BigDecimal.ZERO;
        }
        if (unitId == null || baseUnitId == null || unitId.equals(baseUnitId)) {
            return baseQty;
        }
        BigDecimal[] rate = rate(baseUnitId, unitId, materialId);
        if (rate == null) {
            rate = rate(baseUnitId, unitId, null);
        }
        if (rate == null) {
            if (msg != null) {
                msg.append("no conversion rate from unit ").append(baseUnitId).append(" to unit ").append(unitId);
            }
            return BigDecimal.ZERO;
        }
        BigDecimal qty = baseQty.multiply(rate[0]).divide(rate[1], 10, RoundingMode.HALF_UP);
        qty = qty.setScale(Math.max(0, qty.stripTrailingZeros().scale()), RoundingMode.HALF_UP);
        DynamicObject unit = Store.load("bd_measureunit", unitId);
        int precision = unit == null ? 0 : unit.getInt("precision");
        return precision > 0 ? qty.setScale(precision, RoundingMode.HALF_UP) : qty;
    }

    /** {numerator, denominator} turning a quantity of unit from into unit to, or null. */
    private static BigDecimal[] rate(Long from, Long to, Long materialId) {
        QFilter material = materialId == null ? new QFilter("material", "is null", null) : new QFilter("material", "=", materialId);
        List<DynamicObject> rows = Store.find("bd_measureunitconv", new QFilter[]{material});
        for (DynamicObject r : rows) {
            long src = r.getLong("srcunit_id");
            long des = r.getLong("desunit_id");
            BigDecimal num = r.getBigDecimal("numerator");
            BigDecimal den = r.getBigDecimal("denominator");
            if (num == null || den == null || num.signum() == 0 || den.signum() == 0) {
                continue;
            }
            if (src == from && des == to) {
                return new BigDecimal[]{num, den};
            }
            if (src == to && des == from) {
                return new BigDecimal[]{den, num};
            }
        }
        return null;
    }
}
