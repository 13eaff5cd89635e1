// Stands in for the host platform: an entity type, known by its name.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Fields come from the given row, not from entity metadata; name-only types have none.
 */
public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DynamicObject row;

    public DynamicObjectType(String name) {
        this(name, null);
    }

    public DynamicObjectType(String name, DynamicObject row) {
        this.name = name;
        this.row = row;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(row);
    }
}
