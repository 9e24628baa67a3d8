// Stand-in of the platform's property interface.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    IDataEntityType getParent();
}
