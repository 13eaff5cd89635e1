// Stands in for the host platform: a row of one entity, a map of field values with the primary key "id".
// A DynamicObject value is a reference to another entity's row (stored as entity + id and read back as
// the row stored now); a DynamicObjectCollection value holds entry rows or multi-select rows.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Ref;
import kd.bos.host.Registry;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class DynamicObject extends DataEntityBase {
    String entity;
    DynamicObject parent;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this(type == null ? null : type.getName());
    }

    DynamicObject(String entity) {
        this.entity = entity;
    }

    /** The stand-in's own access to the raw values (references may still be unread Ref values). */
    public Map<String, Object> rawValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public DynamicObjectType getDynamicObjectType() {
        return new DynamicObjectType(entity, this);
    }

    public DynamicObjectType getDataEntityType() {
        return getDynamicObjectType();
    }

    @Override
    public Object getPkValue() {
        return Values.toLong(values.get("id"));
    }

    /** Field value; a dotted name walks references ("inneraccount.finorg.id"). */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return read(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String rest = name.substring(dot + 1);
        Object v = values.get(name.substring(0, dot));
        if (v instanceof Ref r && "id".equals(rest)) {
            return r.id();
        }
        if (v instanceof Number && "id".equals(rest)) {
            return v;
        }
        v = read(name.substring(0, dot));
        return v instanceof DynamicObject d ? d.get(rest) : null;
    }

    private Object read(String field) {
        Object v = values.get(field);
        if (v instanceof Ref r) {
            v = Store.loadRef(r);
            values.put(field, v);
        }
        return v;
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection c) {
            c.adopt(this, name);
        } else if (value instanceof Number n && !(value instanceof BigDecimal)) {
            String ref = refEntity(name);
            Object old = values.get(name);
            if (ref == null && (old instanceof Ref || old instanceof DynamicObject)) {
                ref = old instanceof Ref r ? r.entity() : ((DynamicObject) old).entity;
            }
            if (ref != null) {
                value = n.longValue() == 0 ? null : new Ref(ref, n.longValue());
            }
        }
        values.put(name, value);
    }

    /** The entity a reference field points at, from registry/references.json; null for other fields.
     * (A bare id set on a field holding a reference keeps that reference's entity.) */
    public String refEntity(String field) {
        if (parent != null) {
            return Registry.refEntity(parent.rootEntity(), entity + "." + field, field);
        }
        return Registry.refEntity(entity, field, field);
    }

    private String rootEntity() {
        return parent == null ? entity : parent.rootEntity();
    }

    public String getString(String name) {
        return Values.toText(get(name));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return get(name) instanceof DynamicObject d ? d : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        if (values.get(name) instanceof DynamicObjectCollection c) {
            return c;
        }
        DynamicObjectCollection c = new DynamicObjectCollection();
        set(name, c);
        return c;
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    @Override
    public String toString() {
        return entity + "#" + values.get("id");
    }
}
