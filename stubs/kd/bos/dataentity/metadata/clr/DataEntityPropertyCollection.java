// Stands in for the host platform: the fields of an entity, taken from the row the type was read from.
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection {
    private final DynamicObject row;

    public DataEntityPropertyCollection(DynamicObject row) {
        this.row = row;
    }

    /** The property when the row has that field (even if empty), else null. */
    public IDataEntityProperty get(String name) {
        if (row == null || !row.containsProperty(name)) {
            return null;
        }
        return new IDataEntityProperty() {
            public LocaleString getDisplayName() {
                return new LocaleString(name);
            }
        };
    }
}
