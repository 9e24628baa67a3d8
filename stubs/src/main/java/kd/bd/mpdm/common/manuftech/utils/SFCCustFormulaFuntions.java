// Replacement of the mpdm module's process-report formula functions: values of the reported row.
package kd.bd.mpdm.common.manuftech.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Values;

/**
 * Formulas get the process report (sfc_processreportbill) narrowed to the reported row (sumentry) and the one
 * activity row (repsubentryentity) as their first argument, e.g. ENTRYVALUE(sfc_processreportbill, "completqty") * 2.
 */
public class SFCCustFormulaFuntions {
    /** A numeric field of the reported row (sumentry); 0 when empty. */
    public BigDecimal ENTRYVALUE(DynamicObject bill, String field) {
        DynamicObject row = first(bill.getDynamicObjectCollection("sumentry"));
        return row == null ? BigDecimal.ZERO : num(row.get(field));
    }

    private static DynamicObject first(DynamicObjectCollection rows) {
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    private static BigDecimal num(Object v) {
        BigDecimal d = v instanceof Number || v instanceof String ? Values.decimal(v) : null;
        return d == null ? BigDecimal.ZERO : d;
    }
}
