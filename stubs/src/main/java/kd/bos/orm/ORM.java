// Stand-in of the platform's ORM: new objects of an entity and new ids.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Meta.entity(entityName));
    }

    public long genLongId(String entityName) {
        return Store.newId();
    }
}
