/* Stand-in for the host platform: the entity types of the metadata. */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Meta;

public class MetadataServiceHelper {

    /** The type of the entity id, with its fields and entries. */
    public static MainEntityType getDataEntityType(String entityId) {
        return Meta.of(entityId).type();
    }
}
