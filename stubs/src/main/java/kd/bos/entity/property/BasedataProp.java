// Stand-in of the platform's basedata (reference) property: holds the referenced object, loaded by its id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata");
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object newValue() {
        return getDefaultValue() == null ? null : convert(getDefaultValue());
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof DynamicObject) {
            return v;
        }
        if (v instanceof String && ((String) v).trim().isEmpty()) {
            return null;
        }
        long pk = Values.toLong(v);
        if (pk != 0L && baseEntityId.indexOf('.') > 0) {
            return entryRow(pk);
        }
        return pk == 0L ? null : Store.load(baseEntityId, pk);
    }

    /** A reference to an entry row ("entity.entry", e.g. an order's row): the stored row with that id, its bill as parent. */
    private DynamicObject entryRow(long pk) {
        String entity = baseEntityId.substring(0, baseEntityId.indexOf('.'));
        String entry = baseEntityId.substring(baseEntityId.indexOf('.') + 1);
        for (DynamicObject bill : Store.find(entity, new QFilter[] {new QFilter(entry + ".id", "=", pk)})) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                if (Values.toLong(row.getPkValue()) == pk) {
                    return row;
                }
            }
        }
        return null;
    }
}
