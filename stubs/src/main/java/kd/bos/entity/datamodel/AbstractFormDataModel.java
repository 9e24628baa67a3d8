// Stand-in of the platform's form model over one data object of the form's entity: fields, entries, change events.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject data;
    private int init;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();

    public AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    /** Replaces the data object (a loaded bill); current rows start at the first row. */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        dataChanged = false;
    }

    public void createNewData() {
        setDataEntity(new DynamicObject(type));
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry argument is ignored here, so the same whole object, entry rows included,
     * always comes back; the platform's model uses it to say whether entry rows are loaded into
     * the returned object.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        DynamicObjectType owner = owner(type, key);
        return owner == null ? null : owner.getProperty(key);
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }

    /** Whether the person changed a field since the data was loaded or created (or the flag was cleared). */
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    // ---- fields

    @Override
    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    private Object getValue(String key, int row, int parentRow) {
        DynamicObject entryRow = dottedRow(key, row);
        if (entryRow != null) {
            return entryRow.get(key.substring(key.indexOf('.') + 1));
        }
        DynamicObject o = holder(key, row, parentRow);
        return o == null ? null : o.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    private void setValue(String key, Object value, int row, int parentRow) {
        DynamicObject entryRow = dottedRow(key, row);
        if (entryRow != null) {
            entryRow.set(key.substring(key.indexOf('.') + 1), value);
            return;
        }
        DynamicObject o = holder(key, row, parentRow);
        if (o == null) {
            return;
        }
        IDataEntityProperty p = o.getDataEntityType().getProperty(key);
        Object old = o.get(key);
        if (p instanceof MulBasedataProp) {
            setMulBasedata(o, (MulBasedataProp) p, value);
        } else {
            o.set(key, value);
        }
        Object now = o.get(key);
        if (same(old, now) && !(p instanceof MulBasedataProp)) {
            return;
        }
        if (init == 0) {
            dataChanged = true;
            int index = entryOf(key) == null ? -1 : rowIndex(key, row, parentRow);
            ChangeData cd = new ChangeData(index, parentRow, old, now);
            PropertyChangedArgs e = new PropertyChangedArgs(p == null ? new kd.bos.entity.property.FieldProp(key, "text") : p, new ChangeData[] {cd});
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.propertyChanged(e);
            }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b) == 0;
        }
        if (a instanceof kd.bos.dataentity.entity.ILocaleString && b instanceof kd.bos.dataentity.entity.ILocaleString) {
            return Objects.equals(((kd.bos.dataentity.entity.ILocaleString) a).getLocaleValue(),
                ((kd.bos.dataentity.entity.ILocaleString) b).getLocaleValue());
        }
        return Objects.equals(a, b);
    }

    private static void setMulBasedata(DynamicObject o, MulBasedataProp p, Object value) {
        DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
        if (value == rows) {
            return;
        }
        List<Object> items = new ArrayList<>();
        if (value instanceof Object[]) {
            items.addAll(Arrays.asList((Object[]) value));
        } else if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null) {
            items.add(value);
        }
        rows.clear();
        for (Object item : items) {
            DynamicObject row = rows.addNew();
            if (item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType().getProperty("fbasedataid") != null) {
                row.set("fbasedataid", ((DynamicObject) item).get("fbasedataid"));
            } else {
                row.set("fbasedataid", item);
            }
        }
    }

    // ---- entries

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey, -1);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey, -1).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryRowEntity(entryKey, row, -1);
    }

    private DynamicObject getEntryRowEntity(String entryKey, int row, int parentRow) {
        DynamicObjectCollection rows = rows(entryKey, parentRow);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer i = currentRows.get(entryKey);
        if (i == null) {
            return rows(entryKey, -1).isEmpty() ? -1 : 0;
        }
        return i;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return createNewEntryRow(entryKey, (DynamicObject) null);
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        DynamicObject r = row == null ? new DynamicObject(rows.getDynamicObjectType()) : row;
        rows.add(r);
        int index = rows.size() - 1;
        afterAdd(entryKey, new int[] {index}, rows);
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return batchCreateNewEntryRow(entryKey, count, null);
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        return batchCreateNewEntryRow(entryKey, setter.getCount(), setter);
    }

    private int[] batchCreateNewEntryRow(String entryKey, int count, TableValueSetter setter) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        int[] added = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject r = new DynamicObject(rows.getDynamicObjectType());
            if (setter != null) {
                for (String f : setter.getFields()) {
                    IDataEntityProperty p = r.getDataEntityType().getProperty(f);
                    if (p instanceof MulBasedataProp) {
                        setMulBasedata(r, (MulBasedataProp) p, setter.getValue(f, i));
                    } else {
                        r.set(f, setter.getValue(f, i));
                    }
                }
            }
            rows.add(r);
            added[i] = rows.size() - 1;
        }
        afterAdd(entryKey, added, rows);
        return added;
    }

    private void afterAdd(String entryKey, int[] indexes, DynamicObjectCollection rows) {
        renumber(rows);
        if (indexes.length > 0) {
            currentRows.put(entryKey, indexes[indexes.length - 1]);
        }
        RowDataEntity[] added = new RowDataEntity[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            added[i] = new RowDataEntity(indexes[i]);
        }
        String parentEntry = entryOf(entryKey);
        int parentRow = parentEntry == null ? -1 : getEntryCurrentRowIndex(parentEntry);
        AfterAddRowEventArgs e = new AfterAddRowEventArgs(this, entryProp(entryKey), added, parentRow);
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.afterAddRow(e);
        }
    }

    /** Entry rows keep seq = their position from 1, as the platform's grid numbers them. */
    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDataEntityType().getProperty("seq") != null) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        EntryProp prop = entryProp(entryKey);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(this, prop, rowIndexes);
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.beforeDeleteRow(before);
        }
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection rows = rows(entryKey, -1);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        currentRows.put(entryKey, rows.isEmpty() ? -1 : Math.min(Math.max(sorted.length == 0 ? 0 : sorted[0], 0), rows.size() - 1));
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(this, prop);
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.afterDeleteRow(after);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey, -1).clear();
        currentRows.put(entryKey, -1);
    }

    // ---- where a field or an entry lives

    /** The entry that holds the field, or null for a header field. */
    public String entryOf(String key) {
        DynamicObjectType owner = owner(type, key);
        return owner == null || owner == type ? null : owner.getName();
    }

    private EntryProp entryProp(String entryKey) {
        DynamicObjectType owner = owner(type, entryKey);
        IDataEntityProperty p = owner == null ? null : owner.getProperty(entryKey);
        return p instanceof EntryProp ? (EntryProp) p : new EntryProp(entryKey, new DynamicObjectType(entryKey));
    }

    /** The type that declares the property: the entity, an entry or a sub-entry (null when undeclared). */
    private static DynamicObjectType owner(DynamicObjectType t, String key) {
        if (t.getProperty(key) != null) {
            return t;
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType found = owner(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The rows of an entry; a sub-entry's are those of its parent entry's row (the current one when parentRow < 0). */
    private DynamicObjectCollection rows(String entryKey, int parentRow) {
        DynamicObjectType owner = owner(type, entryKey);
        if (owner == null || owner == type) {
            return data.getDynamicObjectCollection(entryKey);
        }
        String parentEntry = owner.getName();
        int pr = parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(parentEntry);
        DynamicObject parent = getEntryRowEntity(parentEntry, pr);
        return parent == null ? new DynamicObjectCollection(((DynamicCollectionProperty) owner.getProperty(entryKey))
            .getDynamicCollectionItemPropertyType(), null) : parent.getDynamicObjectCollection(entryKey);
    }

    private int rowIndex(String key, int row, int parentRow) {
        String entry = entryOf(key);
        return row >= 0 ? row : getEntryCurrentRowIndex(entry);
    }

    /** For "entry.field" (e.g. "oprentryentity.id", the row's pk): that entry's row; else null. */
    private DynamicObject dottedRow(String key, int row) {
        int dot = key.indexOf('.');
        DynamicObjectType owner = dot > 0 ? owner(type, key.substring(0, dot)) : null;
        if (owner == null || !(owner.getProperty(key.substring(0, dot)) instanceof EntryProp)) {
            return null;
        }
        return getEntryRowEntity(key.substring(0, dot), row >= 0 ? row : getEntryCurrentRowIndex(key.substring(0, dot)));
    }

    /** The object that holds the field at that row: the header, or an entry row (the current one when row < 0). */
    private DynamicObject holder(String key, int row, int parentRow) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        int r = rowIndex(key, row, parentRow);
        return getEntryRowEntity(entry, r, parentRow);
    }
}
