// Stands in for the host platform: stores rows directly, without an operation (new rows get ids).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            Store.save(row.getDynamicObjectType().getName(), row);
        }
        return rows;
    }

    public static void update(DynamicObject[] rows) {
        save(rows);
    }
}
