// Replacement of the mpdm module's common utilities: the emptiness test.
package kd.bd.mpdm.common.utils;

import java.util.Collection;
import java.util.Map;

public class CommonUtils {
    /** True for null, a blank text, an empty collection or map, and an object without a primary key. */
    public static boolean isNull(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence) {
            return o.toString().trim().isEmpty();
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        if (o instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) o).getPkValue() == null;
        }
        return false;
    }
}
