// Stand-in helper: evaluates filters and flat queries over stored objects along dotted property paths.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** True when the object passes every filter; rows maps an entry name to the row a flat query stands on. */
    public static boolean matches(DynamicObject o, QFilter[] filters, Map<String, DynamicObject> rows) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !f.test(path -> resolve(o, path, rows))) {
                return false;
            }
        }
        return true;
    }

    /** Every value that a dotted path reaches from the object: through references, and through each entry row. */
    public static List<Object> resolve(DynamicObject o, String path, Map<String, DynamicObject> rows) {
        List<Object> out = new ArrayList<>();
        walk(o, path.trim().split("\\."), 0, rows, out);
        return out;
    }

    private static void walk(Object cur, String[] segs, int i, Map<String, DynamicObject> rows, List<Object> out) {
        if (i == segs.length) {
            out.add(cur);
            return;
        }
        if (cur instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) cur) {
                walk(row, segs, i, rows, out);
            }
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject d = (DynamicObject) cur;
        String seg = segs[i];
        IDataEntityProperty p = d.getDataEntityType().getProperty(seg);
        if (p instanceof EntryProp && rows.containsKey(p.getName())) {
            DynamicObject row = rows.get(p.getName());
            if (row == null) {
                out.add(null);
            } else {
                walk(row, segs, i + 1, rows, out);
            }
            return;
        }
        Object raw = d.getRaw(seg);
        if (p instanceof BasedataProp && raw != null && !(raw instanceof DynamicObject)
            && (i + 1 == segs.length || i + 2 == segs.length && "id".equals(segs[i + 1]))) {
            out.add(raw);
            return;
        }
        Object v = d.containsProperty(seg) || seg.endsWith("_id") ? d.get(seg) : null;
        if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty()) {
            out.add(null);
            return;
        }
        walk(v, segs, i + 1, rows, out);
    }

    /**
     * A flat query: one row per object, or per row of the deepest entry that the fields or filters name.
     * A reference selected whole gives its id. Each row holds the selected paths (or their aliases).
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType t = Meta.entity(entity);
        List<String[]> fields = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            f = f.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] parts = f.split("(?i)\\s+as\\s+|\\s+");
            fields.add(new String[] {parts[0], parts.length > 1 ? parts[1] : parts[0]});
        }
        List<String> paths = new ArrayList<>();
        fields.forEach(f -> paths.add(f[0]));
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(f.properties());
                }
            }
        }
        List<List<String>> chains = entryChains(t, paths);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        // Every stored object of the entity is scanned; no index narrows the search.
        for (DynamicObject o : Store.all(entity)) {
            List<Map<String, DynamicObject>> combos = new ArrayList<>();
            combos.add(new LinkedHashMap<>());
            for (List<String> chain : chains) {
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> rows : combos) {
                    next.addAll(expand(o, chain, 0, rows));
                }
                combos = next;
            }
            for (Map<String, DynamicObject> rows : combos) {
                if (!matches(o, filters, rows)) {
                    continue;
                }
                DynamicObject r = new DynamicObject(rowType);
                for (String[] f : fields) {
                    List<Object> vals = resolve(o, f[0], rows);
                    Object v = vals.isEmpty() ? null : vals.get(0);
                    // A flat row holds plain values: a reference's pk, a multi-language text in the current language.
                    r.set(f[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                        : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v);
                }
                result.add(r);
            }
        }
        sort(result, orderBy);
        // top trims only after all matching rows are sorted; zero or less keeps every row.
        while (top > 0 && result.size() > top) {
            result.remove(result.size() - 1);
        }
        return result;
    }

    /** The entry chains that the paths name, the deepest of each branch; sibling entries give one row per combination. */
    private static List<List<String>> entryChains(DynamicObjectType t, List<String> paths) {
        List<List<String>> chains = new ArrayList<>();
        for (String path : paths) {
            List<String> chain = new ArrayList<>();
            DynamicObjectType cur = t;
            for (String seg : path.trim().split("\\.")) {
                IDataEntityProperty p = cur.getProperty(seg);
                if (!(p instanceof EntryProp)) {
                    break;
                }
                chain.add(p.getName());
                cur = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            }
            if (chain.isEmpty() || chains.stream().anyMatch(c -> c.size() >= chain.size() && c.subList(0, chain.size()).equals(chain))) {
                continue;
            }
            chains.removeIf(c -> c.size() <= chain.size() && chain.subList(0, c.size()).equals(c));
            chains.add(chain);
        }
        return chains;
    }

    private static List<Map<String, DynamicObject>> expand(DynamicObject o, List<String> chain, int i, Map<String, DynamicObject> rows) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        if (i == chain.size()) {
            out.add(rows);
            return out;
        }
        DynamicObjectCollection coll = o.getDynamicObjectCollection(chain.get(i));
        // An empty entry still gives one row, with null for it and every deeper entry of the
        // chain, so the object is kept as in an outer join.
        if (coll.isEmpty()) {
            Map<String, DynamicObject> r = new HashMap<>(rows);
            for (int k = i; k < chain.size(); k++) {
                r.put(chain.get(k), null);
            }
            out.add(r);
            return out;
        }
        for (DynamicObject row : coll) {
            Map<String, DynamicObject> r = new HashMap<>(rows);
            r.put(chain.get(i), row);
            out.addAll(expand(row, chain, i + 1, r));
        }
        return out;
    }

    /** Sorts rows by an order-by text such as "a asc, b desc". */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> Values.compare(first(a, w[0]), first(b, w[0]));
            if (w.length > 1 && "desc".equalsIgnoreCase(w[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    private static Object first(DynamicObject o, String path) {
        if (o.rawValues().containsKey(path)) {
            return o.get(path);
        }
        List<Object> v = resolve(o, path, new HashMap<>());
        return v.isEmpty() ? null : v.get(0);
    }
}
