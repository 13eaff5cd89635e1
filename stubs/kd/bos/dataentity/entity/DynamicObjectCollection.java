// Stands in for the host platform: the entry rows (or multi-select rows) of one field of a row.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    DynamicObject parent;
    String name;

    public DynamicObjectCollection() {
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(name);
        row.parent = parent;
        add(row);
        return row;
    }

    void adopt(DynamicObject parent, String name) {
        this.parent = parent;
        this.name = name;
        for (DynamicObject row : this) {
            row.parent = parent;
            if (row.entity == null) {
                row.entity = name;
            }
        }
    }
}
