/* Stand-in for the host platform: the entity types of the metadata, by entity id. */
package kd.bos.entity;

import standin.Meta;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.of(entityNumber).type();
    }
}
