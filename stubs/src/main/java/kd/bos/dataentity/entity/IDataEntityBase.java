// Stand-in of the platform's data entity base interface.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityBase {
    DynamicObjectType getDataEntityType();
}
