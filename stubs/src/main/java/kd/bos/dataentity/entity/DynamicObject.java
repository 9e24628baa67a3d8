// Stand-in of the platform's data entity: values by property name, converted by the kinds its type declares.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.standin.Values;

public class DynamicObject implements IDataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    /** On the roots loaded together: the referenced objects by entity and pk, so one reference is one object. */
    private Map<String, DynamicObject> references;
    /** After a load with a field list: the properties loaded, the only ones that may be read or set (null: all). */
    private java.util.Set<String> loaded;

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = ((DynamicProperty) p).newValue();
            if (v != null) {
                values.put(p.getName(), v);
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    public void setLoaded(java.util.Set<String> loaded) {
        this.loaded = loaded;
    }

    private void checkLoaded(IDataEntityProperty p) {
        if (p != null && loaded != null && !loaded.contains(p.getName())) {
            throw new IllegalStateException(type.getName() + ": property " + p.getName() + " is not loaded");
        }
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        checkLoaded(p);
        if (p == null) {
            if (!values.containsKey(name) && name.endsWith("_id")) {
                IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
                if (ref instanceof BasedataProp) {
                    Object v = get(ref.getName());
                    return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : 0L;
                }
            }
            int dot = name.indexOf('.');
            if (!values.containsKey(name) && dot > 0 && type.getProperty(name.substring(0, dot)) instanceof BasedataProp) {
                // "ref.field" reads the field of the referenced object (e.g. "projcet.id")
                Object v = get(name.substring(0, dot));
                return v instanceof DynamicObject ? ((DynamicObject) v).get(name.substring(dot + 1)) : null;
            }
            return values.get(name);
        }
        Object v = values.get(p.getName());
        if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
            v = reference((BasedataProp) p, v);
            values.put(p.getName(), v);
        } else if (p instanceof DynamicCollectionProperty && v == null) {
            v = new DynamicObjectCollection(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), this);
            values.put(p.getName(), v);
        }
        return v;
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        checkLoaded(p);
        if (p == null) {
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                set(name.substring(0, name.length() - 3), value);
                return;
            }
            values.put(name, value);
            return;
        }
        if (p instanceof DynamicCollectionProperty && value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                row.setParent(this);
            }
        }
        values.put(p.getName(), p instanceof BasedataProp && !(value instanceof DynamicObject) && value != null
            ? reference((BasedataProp) p, value) : ((DynamicProperty) p).convert(value));
    }

    /** The referenced object of that pk, shared within the root's graph as the platform's loading does. */
    private Object reference(BasedataProp p, Object pk) {
        DynamicObject root = this;
        while (root.parent instanceof DynamicObject) {
            root = (DynamicObject) root.parent;
        }
        if (root.references == null) {
            root.references = new java.util.HashMap<>();
        }
        String key = p.getBaseEntityId() + "#" + Values.toLong(pk);
        Object v = root.references.get(key);
        if (v == null) {
            v = p.convert(pk);
            if (v != null) {
                root.references.put(key, (DynamicObject) v);
            }
        }
        return v;
    }

    /** Objects loaded together share their referenced objects: one object per (entity, pk) across the rows. */
    public static void shareReferences(Iterable<DynamicObject> loaded) {
        Map<String, DynamicObject> shared = new java.util.HashMap<>();
        loaded.forEach(o -> o.references = shared);
    }

    /** The raw value, without loading a reference that is held by its id. */
    public Object getRaw(String name) {
        IDataEntityProperty p = type.getProperty(name);
        return values.get(p == null ? name : p.getName());
    }

    public Map<String, Object> rawValues() {
        return values;
    }

    public String getString(String name) {
        return Values.str(get(name));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.decimal(get(name));
    }

    public boolean getBoolean(String name) {
        Boolean b = Values.bool(get(name));
        return b != null && b;
    }

    public Date getDate(String name) {
        return Values.date(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            v = new DynamicObjectCollection(new DynamicObjectType(name), this);
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(Values.str(v));
    }

    /**
     * The pk is always read from the property named id here, whereas the platform reads the value
     * of the entity type's primary-key property, whatever that property is called.
     */
    public Object getPkValue() {
        return get("id");
    }

    @Override
    public String toString() {
        Object label = values.get("number");
        if (label == null) {
            label = values.get("billno");
        }
        if (label == null) {
            label = values.get("name");
        }
        return type.getName() + "#" + values.get("id") + (label == null ? "" : "(" + Values.str(label) + ")");
    }
}
