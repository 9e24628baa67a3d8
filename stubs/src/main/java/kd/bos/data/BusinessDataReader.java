// Stand-in of the platform's data reader, on the stand-in's store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

public class BusinessDataReader {
    /** Loads the referenced objects of the data entities' basedata fields (the stand-in loads them on first read too). */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object o : dataEntities) {
            if (o instanceof DynamicObject) {
                for (IDataEntityProperty p : ((DynamicObject) o).getDataEntityType().getProperties()) {
                    if (p instanceof BasedataProp) {
                        ((DynamicObject) o).get(p.getName());
                    }
                }
            }
        }
    }
}
