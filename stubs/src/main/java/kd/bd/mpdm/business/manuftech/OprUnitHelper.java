// Replacement of the mpdm module's operation-unit helper: a routing operation's unit data and base quantities.
package kd.bd.mpdm.business.manuftech;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.standin.Values;

public class OprUnitHelper {
    /**
     * The unit data of an operation row (oprentryentity) of a routing (sfc_manftech): "material" (the header
     * material's master id), "unit" (the row's oprunit, else the header unit), "baseunit" (header), and the row's
     * own rate "numerator"/"denominator" (oprunitnumerator/oprunitdenominator: base qty = qty * n / d).
     */
    public static Map<String, Object> getManftechMap(DynamicObject processplan, DynamicObject process) {
        Map<String, Object> map = new HashMap<>();
        DynamicObject material = processplan.getDynamicObject("material");
        if (material != null) {
            long master = Values.toLong(material.get("masterid"));
            map.put("material", master != 0L ? master : Values.toLong(material.getPkValue()));
        }
        DynamicObject unit = process == null ? null : process.getDynamicObject("oprunit");
        map.put("unit", pk(unit != null ? unit : processplan.getDynamicObject("unit")));
        map.put("baseunit", pk(processplan.getDynamicObject("baseunit")));
        if (process != null) {
            map.put("numerator", process.getBigDecimal("oprunitnumerator"));
            map.put("denominator", process.getBigDecimal("oprunitdenominator"));
        }
        return map;
    }

    /** The quantity in the base unit: by the row's rate when it has one, else by the unit conversion; no map, the qty. */
    public static BigDecimal getBaseQty(Map<String, Object> map, BigDecimal qty) {
        if (map == null || qty == null) {
            return qty;
        }
        BigDecimal n = (BigDecimal) map.get("numerator");
        BigDecimal d = (BigDecimal) map.get("denominator");
        if (n != null && d != null && n.signum() != 0 && d.signum() != 0) {
            BigDecimal base = qty.multiply(n).divide(d, 10, RoundingMode.HALF_UP);
            return base.setScale(Math.max(0, base.stripTrailingZeros().scale()), RoundingMode.HALF_UP);
        }
        return UnitConvertHelper.calculateNewQty(qty, (Long) map.get("baseunit"), (Long) map.get("unit"), (Long) map.get("material"), new StringBuilder());
    }

    private static Long pk(DynamicObject o) {
        return o == null ? null : (Long) o.getPkValue();
    }
}
