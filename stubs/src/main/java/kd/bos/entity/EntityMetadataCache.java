// Stand-in of the platform's metadata cache: entity types built from the metadata files.
package kd.bos.entity;

import kd.bos.standin.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.entity(entityName);
    }
}
