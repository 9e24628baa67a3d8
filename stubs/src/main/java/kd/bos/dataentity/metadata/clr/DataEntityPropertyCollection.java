// Stand-in of the platform's property list of an entity type, in declaration order.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    /** The property of that name; a name in column style (a leading capital, e.g. FBasedataId) matches in any case. */
    public IDataEntityProperty get(String name) {
        boolean columnStyle = name != null && !name.isEmpty() && Character.isUpperCase(name.charAt(0));
        for (IDataEntityProperty p : this) {
            if (columnStyle ? p.getName().equalsIgnoreCase(name) : p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }
}
