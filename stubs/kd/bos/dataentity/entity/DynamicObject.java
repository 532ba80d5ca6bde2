package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.EntityStore;

/**
 * Stand-in for the platform's DynamicObject: a row of an entity (or of a query), its values by
 * name. An entity row holds a reference as the referenced id and a multi-basedata field as a list
 * of ids; get resolves them through the entity store when read, so serialized rows stay small.
 */
public class DynamicObject implements Serializable {
    private final String entityName;
    private final Map<String, Object> values;

    /** A row of the entity (null for a plain query row) holding these values by field name. */
    public DynamicObject(String entityName, Map<String, Object> values) {
        this.entityName = entityName;
        this.values = values;
    }

    /** The entity this row belongs to, or null for a query row. */
    public String getEntityName() {
        return entityName;
    }

    /** The values by field name, as held (references as stored). */
    public Map<String, Object> getValues() {
        return values;
    }

    /** The value; on an entity row a reference gives the referenced row, a multi-basedata field its rows. */
    public Object get(String name) {
        Object v = values.get(name);
        if (entityName == null || v == null || v instanceof DynamicObject || v instanceof DynamicObjectCollection) {
            return v;
        }
        String target = EntityStore.refEntity(entityName, name);
        if (target == null) {
            return v;
        }
        if (!(v instanceof List)) {
            return EntityStore.get(target, v);
        }
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection();
        for (Object id : (List<?>) v) {
            Map<String, Object> row = new HashMap<>();
            row.put("fbasedataid", EntityStore.get(target, id));
            rows.add(new DynamicObject(null, row));
        }
        return rows;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /** The number (a reference gives its id); 0 when null. */
    public long getLong(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : String.valueOf(v);
    }

    /** True for true, "1"/"true" or a non-zero number; false when null. */
    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** The "id" value. */
    public Object getPkValue() {
        return values.get("id");
    }

    @Override
    public String toString() {
        return (entityName == null ? "" : entityName) + values;
    }
}
