// Stand-in of the platform's delete service, on the stand-in's store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : Store.find(entityName, filters)) {
            n += Store.delete(entityName, o.getPkValue()) ? 1 : 0;
        }
        return n;
    }
}
