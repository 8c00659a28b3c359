/*
 * Stand-in for the host platform: a record. With a type, values follow its properties: a reference
 * holds the raw id, read as the referenced object by its name, as the id by name_id or name.id,
 * and through it by a dotted path; entries are live collections. Without a type it is a flat
 * query row keyed by the select items. Names are matched ignoring case.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.DataStore;

/**
 * Keeps a reference as its raw id rather than the referenced object, and rebuilds the object on
 * each read; entry collections are created on first read and then stay in the values map, so rows
 * added to them persist.
 */
public class DynamicObject {
    private final EntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(EntityType type) {
        this.type = type;
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public Object get(String path) {
        String key = path.toLowerCase();
        if (type == null) {
            return values.get(key);
        }
        IDataEntityProperty p = type.findProperty(path);
        if (p instanceof EntryProp) {
            return values.computeIfAbsent(key,
                    k -> new DynamicObjectCollection((EntityType) ((EntryProp) p).getItemType()));
        }
        if (p instanceof BasedataProp) {
            return loadRef((BasedataProp) p, values.get(key));
        }
        if (p != null) {
            return values.get(key);
        }
        BasedataProp ref = refOf(key, "_id");
        if (ref != null) {
            return values.get(ref.getName().toLowerCase());
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty head = type.findProperty(key.substring(0, dot));
            String rest = key.substring(dot + 1);
            if (head instanceof BasedataProp) {
                Object id = values.get(head.getName().toLowerCase());
                if ("id".equals(rest)) {
                    return id;
                }
                DynamicObject target = loadRef((BasedataProp) head, id);
                return target == null ? null : target.get(rest);
            }
        }
        return values.get(key);
    }

    public void set(String path, Object value) {
        String key = path.toLowerCase();
        IDataEntityProperty p = type == null ? null : type.findProperty(path);
        BasedataProp ref = p == null && type != null ? refOf(key, "_id") : null;
        if (p instanceof BasedataProp || ref != null) {
            String name = (ref != null ? ref : p).getName().toLowerCase();
            values.put(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        } else {
            values.put(p != null ? p.getName().toLowerCase() : key, value);
        }
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public long getLong(String path) {
        Object v = get(path);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v.toString().trim())) {
            return 0L;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public String getString(String path) {
        Object v = get(path);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String path) {
        return toBoolean(get(path));
    }

    public Date getDate(String path) {
        Object v = get(path);
        return v instanceof Date ? (Date) v : null;
    }

    public DynamicObject getDynamicObject(String path) {
        Object v = get(path);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    /**
     * The stored values by lower-case name: raw ids for references, collections for entries.
     */
    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * Reads '1'/'0', true/false and numbers as a boolean; null is false.
     */
    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    private BasedataProp refOf(String key, String suffix) {
        if (!key.endsWith(suffix)) {
            return null;
        }
        IDataEntityProperty p = type.findProperty(key.substring(0, key.length() - suffix.length()));
        return p instanceof BasedataProp ? (BasedataProp) p : null;
    }

    /**
     * Each read loads the referenced record anew, so two reads give two objects and edits to one
     * are lost on the next read, while the platform keeps the referenced object inside the record;
     * an id of null, empty or "0" gives null.
     */
    private static DynamicObject loadRef(BasedataProp p, Object id) {
        if (id == null || "".equals(id.toString()) || "0".equals(id.toString())) {
            return null;
        }
        MainEntityType refType = EntityMetadataCache.find(p.getRefEntity());
        if (refType == null) {
            DynamicObject bare = new DynamicObject((EntityType) p.getComplexType());
            bare.set("id", id);
            return bare;
        }
        return DataStore.loadById(refType, id);
    }
}
