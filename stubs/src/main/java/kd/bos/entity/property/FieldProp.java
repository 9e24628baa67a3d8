// Stand-in of the platform's field property of entity metadata.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    private boolean mustInput;

    public FieldProp(String name, String kind) {
        super(name, kind);
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
