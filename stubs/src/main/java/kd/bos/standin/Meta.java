// Stand-in helper: reads the metadata files (metadata/<id>.json on the class path) of entities and forms.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

/**
 * A metadata file: {"kind": "bill|basedata|form", "table": "t_x", "fields": {name: kind or {"type": kind,
 * "entity": target, "column": c, "table": extra table, "default": v, "fields": {...} of an entry}}, ...form keys}.
 * Kinds: text, combo, multilang, decimal, integer, long, date, boolean, basedata, mulbasedata, entry.
 * Every entity has the primary key id; a bill also billno and billstatus (default A); a basedata number and name.
 * {"base": "<entity>"} makes the id a view of that entity's data (a list of the same bills, say).
 */
public final class Meta {
    private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final JSONObject NONE = new JSONObject();

    private Meta() {
    }

    /** The metadata file of an entity or form, or null when there is none. */
    public static JSONObject json(String id) {
        JSONObject j = FILES.computeIfAbsent(id, k -> {
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + k + ".json")) {
                return in == null ? NONE : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        return j == NONE ? null : j;
    }

    /** The entity type; a view of another entity's data (key "base") is that entity. */
    public static MainEntityType entity(String id) {
        JSONObject j = json(id);
        String base = j == null ? null : j.getString("base");
        return base != null ? entity(base) : TYPES.computeIfAbsent(id, Meta::build);
    }

    private static MainEntityType build(String id) {
        JSONObject j = json(id);
        JSONObject fields = j == null ? new JSONObject() : j.getJSONObject("fields");
        String kind = j == null ? "form" : j.getString("kind");
        MainEntityType t = "bill".equals(kind) ? new BillEntityType(id) : new MainEntityType(id);
        if (j != null) {
            t.setAlias(j.getString("table"));
        }
        t.addProperty(prop("id", "pk", "fid"));
        if (fields == null) {
            fields = new JSONObject();
        }
        if ("bill".equals(kind)) {
            implicit(t, fields, "billno", "text", "fbillno", null);
            implicit(t, fields, "billstatus", "combo", "fbillstatus", "A");
        } else if ("basedata".equals(kind)) {
            implicit(t, fields, "number", "text", "fnumber", null);
            implicit(t, fields, "name", "multilang", "fname", null);
        }
        addFields(t, fields);
        return t;
    }

    private static void implicit(DynamicObjectType t, JSONObject fields, String name, String kind, String column, Object def) {
        if (!fields.containsKey(name)) {
            DynamicProperty p = prop(name, kind, column);
            p.setDefaultValue(def);
            t.addProperty(p);
        }
    }

    private static void addFields(DynamicObjectType t, JSONObject fields) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String name = e.getKey();
            JSONObject spec = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : new JSONObject();
            String kind = e.getValue() instanceof String ? (String) e.getValue() : spec.getString("type");
            DynamicProperty p;
            if ("entry".equals(kind)) {
                DynamicObjectType item = new DynamicObjectType(name);
                item.setParent(t);
                item.setAlias(spec.getString("table"));
                boolean sub = t.getParent() != null;
                item.addProperty(prop("id", "pk", sub ? "fdetailid" : "fentryid"));
                item.addProperty(prop("seq", "integer", "fseq"));
                addFields(item, spec.getJSONObject("fields") == null ? new JSONObject() : spec.getJSONObject("fields"));
                p = new EntryProp(name, item);
            } else if ("mulbasedata".equals(kind)) {
                DynamicObjectType item = new DynamicObjectType(name);
                item.setParent(t);
                item.addProperty(prop("pkid", "pk", null));
                item.addProperty(new BasedataProp("fbasedataid", spec.getString("entity")));
                p = new MulBasedataProp(name, spec.getString("entity"), item);
            } else if ("basedata".equals(kind)) {
                p = new BasedataProp(name, spec.getString("entity"));
            } else {
                p = prop(name, kind == null ? "text" : kind, null);
            }
            p.setAlias(spec.getString("column"));
            p.setTableGroup(spec.getString("table") != null && !"entry".equals(kind) ? spec.getString("table") : null);
            p.setDefaultValue(spec.get("default"));
            t.addProperty(p);
        }
    }

    private static DynamicProperty prop(String name, String kind, String column) {
        DynamicProperty p = "text".equals(kind) || "combo".equals(kind) || "multilang".equals(kind)
            ? new TextProp(name, kind) : new FieldProp(name, kind);
        p.setAlias(column);
        return p;
    }
}
