// Stand-in of the platform's data loading service, on the stand-in's store (load by filters gives only the listed fields).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Meta.entity(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = Store.find(entityName, filters);
        Query.sort(found, orderBy);
        Map<DynamicObjectType, Set<String>> loaded = new HashMap<>();
        for (String path : selectProperties.split(",")) {
            select(Meta.entity(entityName), path.trim(), loaded);
        }
        for (DynamicObject o : found) {
            only(o, loaded);
        }
        return found.toArray(new DynamicObject[0]);
    }

    /**
     * Marks a listed field of the type as loaded: "field", "entry.field" or an entry's field by its own key (keys are
     * unique in an entity); an entry on the way is loaded with its rows' ids.
     */
    private static boolean select(DynamicObjectType t, String path, Map<DynamicObjectType, Set<String>> loaded) {
        String[] parts = path.split("\\.", 2);
        IDataEntityProperty p = t.getProperty(parts[0]);
        if (p == null) {
            for (IDataEntityProperty e : t.getProperties()) {
                if (e instanceof EntryProp && select(((EntryProp) e).getDynamicCollectionItemPropertyType(), path, loaded)) {
                    p = e;
                    break;
                }
            }
        } else if (p instanceof EntryProp) {
            DynamicObjectType row = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            names(row, loaded);
            if (parts.length > 1) {
                select(row, parts[1], loaded);
            }
        }
        if (p != null) {
            names(t, loaded).add(p.getName());
        }
        return p != null;
    }

    /** What a load always gives: the ids (and seq) of the object and of the rows of its loaded entries. */
    private static Set<String> names(DynamicObjectType t, Map<DynamicObjectType, Set<String>> loaded) {
        return loaded.computeIfAbsent(t, k -> new HashSet<>(Arrays.asList("id", "seq")));
    }

    /** Lets the object and the rows of its loaded entries read and set only what was loaded. */
    private static void only(DynamicObject o, Map<DynamicObjectType, Set<String>> loaded) {
        Set<String> names = names(o.getDataEntityType(), loaded);
        o.setLoaded(names);
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && names.contains(p.getName())) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    only(row, loaded);
                }
            }
        }
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.load(type.getName(), pk);
            if (o != null) {
                found.add(o);
            }
        }
        DynamicObject.shareReferences(found);
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        // selectProperties is ignored in this stub, so the whole stored object comes back with
        // every field readable, whereas the platform loads only the listed fields.
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = Store.find(entityName, filters);
        // selectProperties is ignored here too, so the first stored match comes back whole, unlike
        // the platform, which loads only the listed fields.
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(load(pks, Meta.entity(entityName)));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return byPk(load(entityName, selectProperties, filters, orderBy));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objects) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
