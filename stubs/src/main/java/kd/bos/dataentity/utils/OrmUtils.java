// Stand-in of the platform's data entity helpers: a deep copy of an object (optionally without its pks).
package kd.bos.dataentity.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.standin.Store;

public class OrmUtils {
    /**
     * onlyDbProperty is ignored in this stub, while the platform's clone copies only the
     * database-backed properties when it is true.
     */
    public static Object clone(IDataEntityBase entity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject o = (DynamicObject) entity;
        Map<String, Object> snap = Store.snapshot(o);
        if (clearPrimaryKeyValue) {
            clearPks(snap);
        }
        return Store.restore(o.getDataEntityType(), snap);
    }

    @SuppressWarnings("unchecked")
    private static void clearPks(Map<String, Object> snap) {
        snap.remove("id");
        snap.remove("pkid");
        for (Object v : snap.values()) {
            if (v instanceof List) {
                for (Object row : (List<Object>) v) {
                    if (row instanceof Map) {
                        clearPks((Map<String, Object>) row);
                    }
                }
            }
        }
    }
}
