/*
 * Thin static pass-throughs to the host's BusinessDataServiceHelper and QueryServiceHelper, so the
 * module reads, checks and creates rows through one class. Each method forwards its arguments
 * unchanged, with three exceptions: load by type casts the type, isFromDatabase builds its own id
 * filter, and generateMultiPropValue rebuilds an entry collection in place. No state is kept
 * between calls.
 */
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Reads and creates rows through the host's data services. */
public final class TmcDataServiceHelper {

    private TmcDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String props, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, props, filters);
    }

    public static DynamicObject[] load(String entity, String props, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entity, props, filters, orderBy);
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        // The cast throws ClassCastException for an IDataEntityType that is not a
        // DynamicObjectType, so callers must pass the row type of a dynamic entity.
        return BusinessDataServiceHelper.load(pks, (DynamicObjectType) type);
    }

    /** The first matching row, or null. */
    public static DynamicObject loadSingle(String entity, String props, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, props, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String props) {
        return BusinessDataServiceHelper.loadSingle(pk, entity, props);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String props) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entity, props);
    }

    /** Whole rows keyed by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entity, filters);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return QueryServiceHelper.exists(entity, filters);
    }

    /** True when a row with this row's id is already stored. */
    public static boolean isFromDatabase(DynamicObject row) {
        // A null pk answers false without a query. Otherwise the row's own entity name is queried,
        // so a new row that has an id assigned but is not yet saved also answers false.
        Object pk = row.getPkValue();
        return pk != null && QueryServiceHelper.exists(row.getDynamicObjectType().getName(),
                new QFilter("id", "=", pk).toArray());
    }

    public static DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /** The multi-select rows of owner.prop, one per value, each holding the value in fbasedataid. */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject owner, String prop, DynamicObject[] values) {
        DynamicObjectCollection rows = owner.getDynamicObjectCollection(prop);
        // Clearing first leaves the collection holding exactly the given values in array order,
        // and an empty array leaves it empty. The collection read from owner is the one that is
        // changed and returned.
        rows.clear();
        for (DynamicObject value : values) {
            rows.addNew().set("fbasedataid", value);
        }
        return rows;
    }
}
