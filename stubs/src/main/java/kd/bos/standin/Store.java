// Stand-in helper: the in-memory data store of every entity, seeded from JSON data files.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Each stored object is kept as a snapshot (a map): references by their id, entries as lists of maps.
 * Loading builds a new object from the snapshot; references are loaded when first read.
 */
public final class Store {
    private static final Map<String, Map<Long, Map<String, Object>>> DATA = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    private Store() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Empties the store; generated ids start again, so that runs print the same ids. */
    public static synchronized void reset() {
        DATA.clear();
        IDS.set(1_000_000L);
        Sql.reset();
    }

    /** Loads a data file's text: {"entity": [{field: value, entry: [{...}]}, ...], ...}; references by id. */
    public static synchronized void loadData(String json) {
        JSONObject all = JSON.parseObject(json, Feature.OrderedField);
        for (Map.Entry<String, Object> e : all.entrySet()) {
            DynamicObjectType t = Meta.entity(e.getKey());
            for (Object row : (JSONArray) e.getValue()) {
                save(restore(t, (JSONObject) row));
            }
        }
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<String, Object> snap = table(entity).get(Values.toLong(pk));
        return snap == null ? null : restore(Meta.entity(entity), snap);
    }

    public static synchronized boolean exists(String entity, Object pk) {
        return table(entity).containsKey(Values.toLong(pk));
    }

    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        DynamicObjectType t = Meta.entity(entity);
        for (Map<String, Object> snap : table(entity).values()) {
            list.add(restore(t, snap));
        }
        DynamicObject.shareReferences(list);
        return list;
    }

    /** The stored objects that pass all the filters. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject o : all(entity)) {
            if (Query.matches(o, filters, new HashMap<>())) {
                found.add(o);
            }
        }
        return found;
    }

    /** Saves the object: new ids for the object and its rows where they have none, entry seq set. */
    public static synchronized Object save(DynamicObject o) {
        DynamicObjectType t = o.getDataEntityType();
        assignIds(o);
        Map<String, Object> snap = snapshot(o);
        Map<String, Object> old = table(t.getName()).put(Values.toLong(o.getPkValue()), snap);
        Sql.write(Meta.entity(t.getName()), old, snap);
        return o.getPkValue();
    }

    public static synchronized boolean delete(String entity, Object pk) {
        Map<String, Object> snap = table(entity).remove(Values.toLong(pk));
        if (snap != null) {
            Sql.delete(Meta.entity(entity), snap);
        }
        return snap != null;
    }

    /** A copy of the whole store, for a transaction's rollback. */
    public static synchronized Object checkpoint() {
        Map<String, Map<Long, Map<String, Object>>> copy = new LinkedHashMap<>();
        DATA.forEach((k, v) -> copy.put(k, new LinkedHashMap<>(v)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void rollback(Object checkpoint) {
        DATA.clear();
        DATA.putAll((Map<String, Map<Long, Map<String, Object>>>) checkpoint);
        Sql.reset();
        DATA.forEach((k, v) -> v.values().forEach(snap -> Sql.write(Meta.entity(k), null, snap)));
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(DATA.keySet());
    }

    /** The stored snapshot, for the raw-SQL table sync. */
    static synchronized Map<Long, Map<String, Object>> table(String entity) {
        return DATA.computeIfAbsent(Meta.entity(entity).getName(), k -> new LinkedHashMap<>());
    }

    private static void assignIds(DynamicObject o) {
        DynamicObjectType t = o.getDataEntityType();
        if (t.getProperty("id") != null && Values.toLong(o.getPkValue()) == 0L) {
            o.set("id", newId());
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (o.getRaw(p.getName()) instanceof DynamicObjectCollection) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) o.getRaw(p.getName())) {
                    seq++;
                    if (row.getDataEntityType().getProperty("pkid") != null) {
                        if (Values.toLong(row.get("pkid")) == 0L) {
                            row.set("pkid", newId());
                        }
                        continue;
                    }
                    if (row.getDataEntityType().getProperty("seq") != null && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    assignIds(row);
                }
            }
        }
    }

    /** The plain-data copy of an object: references by id, entries as lists. */
    public static Map<String, Object> snapshot(DynamicObject o) {
        Map<String, Object> snap = new LinkedHashMap<>();
        DynamicObjectType t = o.getDataEntityType();
        for (Map.Entry<String, Object> e : o.rawValues().entrySet()) {
            IDataEntityProperty p = t.getProperty(e.getKey());
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(snapshot(row));
                }
                v = rows;
            } else if (p instanceof BasedataProp || v instanceof DynamicObject) {
                v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            } else if (v instanceof ILocaleString) {
                LocaleString copy = new LocaleString();
                copy.putAll((ILocaleString) v);
                v = copy;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            snap.put(e.getKey(), v);
        }
        return snap;
    }

    /** Builds a new object of the type from a snapshot or a data-file row. */
    @SuppressWarnings("unchecked")
    public static DynamicObject restore(DynamicObjectType t, Map<String, Object> snap) {
        DynamicObject o = new DynamicObject(t);
        for (Map.Entry<String, Object> e : snap.entrySet()) {
            IDataEntityProperty p = t.getProperty(e.getKey());
            Object v = e.getValue();
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                for (Object row : (List<Object>) v) {
                    if (!(row instanceof Map)) {
                        Map<String, Object> ref = new HashMap<>();
                        ref.put("fbasedataid", row);
                        row = ref;
                    }
                    rows.add(restore(item, (Map<String, Object>) row));
                }
            } else if (p instanceof BasedataProp) {
                o.rawValues().put(p.getName(), v instanceof Map ? (Object) Values.toLong(((Map<?, ?>) v).get("id")) : v == null ? null : (Object) Values.toLong(v));
            } else if (p != null) {
                o.set(p.getName(), v instanceof Map && !(v instanceof ILocaleString) ? new LocaleString(String.valueOf(((Map<?, ?>) v).get(LocaleString.LANG))) : v instanceof ILocaleString ? copy((ILocaleString) v) : v);
            } else if (v instanceof List && ((List<?>) v).stream().allMatch(r -> r instanceof Map)) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(e.getKey());
                for (Object row : (List<Object>) v) {
                    rows.add(restore(rows.getDynamicObjectType(), (Map<String, Object>) row));
                }
            } else {
                o.rawValues().put(e.getKey(), v);
            }
        }
        return o;
    }

    private static LocaleString copy(ILocaleString v) {
        LocaleString c = new LocaleString();
        c.putAll(v);
        return c;
    }
}
