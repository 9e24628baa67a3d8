// Stand-in of the platform's dynamic property; it converts a value set into the kind it declares.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.standin.Values;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private String alias;
    private String tableGroup;
    private Object defaultValue;
    private DynamicObjectType parent;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The stand-in's field kind: text, multilang, decimal, integer, long, date, boolean, basedata, ... */
    public String getKind() {
        return kind;
    }

    /** The physical column, when the entity is mapped to a table. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** A second table that holds this column (keyed like the entity's own table), or null. */
    public String getTableGroup() {
        return tableGroup;
    }

    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public Class<?> getPropertyType() {
        switch (kind) {
            case "decimal":
                return BigDecimal.class;
            case "integer":
                return Integer.class;
            case "long":
            case "pk":
                return Long.class;
            case "date":
                return Date.class;
            case "boolean":
                return Boolean.class;
            case "multilang":
                return ILocaleString.class;
            default:
                return String.class;
        }
    }

    /** The value a new object starts with. */
    public Object newValue() {
        if (defaultValue != null) {
            return convert(defaultValue);
        }
        switch (kind) {
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
            case "pk":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            case "text":
            case "combo":
                return "";
            case "multilang":
                return new LocaleString("");
            default:
                return null;
        }
    }

    /** Converts a value set on an object into this property's kind. */
    public Object convert(Object v) {
        if (v == null) {
            return null;
        }
        switch (kind) {
            case "text":
            case "combo":
                return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : Values.str(v);
            case "multilang":
                return v instanceof ILocaleString ? v : new LocaleString(Values.str(v));
            case "decimal":
                return Values.decimal(v);
            case "integer":
                return v instanceof String && ((String) v).isEmpty() ? 0 : (int) Values.toLong(v);
            case "long":
            case "pk":
                return v instanceof String && ((String) v).isEmpty() ? 0L : Values.toLong(v);
            case "date":
                return Values.date(v);
            case "boolean":
                return Values.bool(v);
            default:
                return v;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
