// Stands in for the host platform: deletes rows directly, without an operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** The number of rows deleted. */
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject row : Store.all(entity)) {
            if (QFilter.matchesAll(filters, row) && Store.delete(entity, row.getPkValue())) {
                n++;
            }
        }
        return n;
    }
}
