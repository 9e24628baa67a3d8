// Stand-in of the platform's basedata (reference) property: holds the referenced object, loaded by its id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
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
        return pk == 0L ? null : Store.load(baseEntityId, pk);
    }
}
