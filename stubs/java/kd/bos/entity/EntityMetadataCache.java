// Stand-in for the platform (see README): entity types by name.
package kd.bos.entity;

import kd.bos.standin.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Store.type(entityName);
    }
}
