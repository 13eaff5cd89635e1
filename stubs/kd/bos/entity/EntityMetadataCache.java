// Stands in for the host platform: entity types by name.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    public static DynamicObjectType getDataEntityType(String name) {
        return name == null ? new DynamicObjectType(null) : TYPES.computeIfAbsent(name, DynamicObjectType::new);
    }
}
