// Stand-in of the platform's id service.
package kd.bos.servicehelper;

import kd.bos.standin.Store;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Store.newId();
    }
}
