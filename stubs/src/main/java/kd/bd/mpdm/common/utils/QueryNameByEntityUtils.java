// Replacement of the mpdm module's operation-name lookup: the shown name of an entity's operation (its metadata).
package kd.bd.mpdm.common.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.Meta;

public class QueryNameByEntityUtils {
    /** The "name" of the operation in the entity's "operations" metadata; the key itself when it has none. */
    public static String getButtonName(String operateKey, String entity) {
        JSONObject meta = Meta.json(entity);
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        Object op = ops == null ? null : ops.get(operateKey);
        String name = op instanceof JSONObject ? ((JSONObject) op).getString("name") : null;
        return name == null || name.isEmpty() ? operateKey : name;
    }
}
