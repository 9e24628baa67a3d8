// Replacement of the mpdm module's multi-basedata utilities: the referenced primary keys.
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MulBaseDataUtils {
    /** The pks of the referenced objects (fbasedataid) of a multi-basedata value; null gives an empty list. */
    public static List<Long> getPkValuesByMulData(DynamicObjectCollection rows) {
        List<Long> pks = new ArrayList<>();
        if (rows == null) {
            return pks;
        }
        for (DynamicObject row : rows) {
            long pk = row.getLong("fbasedataid_id");
            if (pk == 0L && row.getDynamicObject("fbasedataid") != null) {
                pk = row.getDynamicObject("fbasedataid").getLong("id");
            }
            if (pk != 0L) {
                pks.add(pk);
            }
        }
        return pks;
    }
}
