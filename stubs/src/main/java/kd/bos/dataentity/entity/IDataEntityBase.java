// Stand-in of the platform's data entity base interface.
package kd.bos.dataentity.entity;

public interface IDataEntityBase {
}
