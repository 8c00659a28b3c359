/*
 * Stand-in for the host platform: the ORM over the embedded database. Loads whole records
 * (entries and multi-select rows included), saves them back, and answers queries by evaluating
 * QFilters in Java on the loaded records, one row per entry row when a path goes into an entry.
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.EntityNotExistsException;
import kd.bos.orm.query.QFilter;

public class DataStore {

    /**
     * The entity's type; EntityNotExistsException when it has no schema.
     */
    public static MainEntityType type(String entity) {
        MainEntityType type = EntityMetadataCache.find(entity);
        if (type == null) {
            throw new EntityNotExistsException(entity);
        }
        return type;
    }

    /**
     * The whole record with that primary key, or null.
     */
    public static DynamicObject loadById(MainEntityType type, Object id) {
        if (id == null) {
            return null;
        }
        List<DynamicObject> found = load(type, type.getPkAlias() + " = ?", type.isStringPk() ? id.toString() : toLong(id));
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The whole records that match every filter (null filters are ignored), in orderBy order.
     */
    public static List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, DynamicObject> ctx : contexts(type(entity), filters, orderBy, Collections.emptyList())) {
            DynamicObject record = ctx.get("");
            if (!result.contains(record)) {
                result.add(record);
            }
        }
        return result;
    }

    /**
     * Flat rows keyed by the select items as written, or by their aliases ("path alias").
     */
    public static List<DynamicObject> query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> items = selectItems(selectFields);
        List<String> paths = new ArrayList<>();
        items.forEach(i -> paths.add(i[0]));
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, DynamicObject> ctx : contexts(type(entity), filters, orderBy, paths)) {
            DynamicObject row = new DynamicObject(null);
            for (String[] item : items) {
                List<Object> values = resolve(ctx, item[0]);
                row.set(item[1], values.isEmpty() ? null : values.get(0));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * The select items as {path, key}: the key is the alias of "path alias", else the path.
     */
    public static List<String[]> selectItems(String selectFields) {
        List<String[]> items = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            if (!item.trim().isEmpty()) {
                String[] parts = item.trim().split("\\s+");
                items.add(new String[]{parts[0], parts[parts.length - 1]});
            }
        }
        return items;
    }

    /**
     * Every value that a path reaches from a record; entries bound in the context give their one row.
     */
    public static List<Object> resolve(Map<String, DynamicObject> ctx, String path) {
        List<Object> out = new ArrayList<>();
        walk(ctx.get(""), path.toLowerCase().split("\\."), 0, ctx, out);
        return out;
    }

    private static List<Map<String, DynamicObject>> contexts(MainEntityType type, QFilter[] filters, String orderBy,
                                                             List<String> selectPaths) {
        List<String> paths = new ArrayList<>(selectPaths);
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                paths.addAll(f.paths());
            }
        }
        String entry = null;
        for (String path : paths) {
            IDataEntityProperty p = type.findProperty(path.split("\\.")[0]);
            if (p instanceof EntryProp && !((EntryProp) p).isMulBasedata()) {
                entry = p.getName().toLowerCase();
                break;
            }
        }
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        for (DynamicObject record : load(type, null)) {
            List<DynamicObject> rows = entry == null ? Collections.emptyList() : record.getDynamicObjectCollection(entry);
            for (int i = 0; i < Math.max(1, rows.size()); i++) {
                Map<String, DynamicObject> ctx = new HashMap<>();
                ctx.put("", record);
                if (!rows.isEmpty()) {
                    ctx.put(entry, rows.get(i));
                }
                if (matches(ctx, filters)) {
                    result.add(ctx);
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Map<String, DynamicObject>> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<Map<String, DynamicObject>> by = Comparator.comparing(ctx -> first(ctx, words[0]),
                        Comparator.nullsFirst(QFilter::order));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    by = by.reversed();
                }
                order = order == null ? by : order.thenComparing(by);
            }
            result.sort(order);
        }
        return result;
    }

    private static Object first(Map<String, DynamicObject> ctx, String path) {
        List<Object> values = resolve(ctx, path);
        return values.isEmpty() ? null : values.get(0);
    }

    private static boolean matches(Map<String, DynamicObject> ctx, QFilter[] filters) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !f.test(path -> resolve(ctx, path))) {
                return false;
            }
        }
        return true;
    }

    private static void walk(DynamicObject o, String[] segs, int i, Map<String, DynamicObject> ctx, List<Object> out) {
        if (o == null) {
            return;
        }
        boolean last = i == segs.length - 1;
        EntityType type = o.getDataEntityType();
        IDataEntityProperty p = type == null ? null : type.findProperty(segs[i]);
        if (p instanceof EntryProp) {
            EntryProp entry = (EntryProp) p;
            DynamicObject bound = ctx.get(p.getName().toLowerCase());
            List<DynamicObject> rows = bound != null ? Collections.singletonList(bound) : o.getDynamicObjectCollection(segs[i]);
            for (DynamicObject row : rows) {
                if (entry.isMulBasedata() && (last || "id".equals(segs[i + 1]) && i + 2 == segs.length)) {
                    out.add(row.getValues().get("fbasedataid"));
                } else if (entry.isMulBasedata() && !"fbasedataid".equals(segs[i + 1])) {
                    walk(row.getDynamicObject("fbasedataid"), segs, i + 1, ctx, out);
                } else if (!last) {
                    walk(row, segs, i + 1, ctx, out);
                }
            }
        } else if (p instanceof BasedataProp) {
            Object id = o.getValues().get(p.getName().toLowerCase());
            if (last || "id".equals(segs[i + 1]) && i + 2 == segs.length) {
                out.add(id);
            } else {
                walk(o.getDynamicObject(segs[i]), segs, i + 1, ctx, out);
            }
        } else if (p != null) {
            if (last) {
                out.add(o.getValues().get(p.getName().toLowerCase()));
            }
        } else {
            out.add(o.get(String.join(".", java.util.Arrays.copyOfRange(segs, i, segs.length))));
        }
    }

    private static List<DynamicObject> load(EntityType type, String where, Object... params) {
        return DB.withConnection(c -> load(c, type, where, params));
    }

    private static List<DynamicObject> load(Connection c, EntityType type, String where, Object... params) throws Exception {
        String sql = "select * from " + type.getAlias() + (where == null ? "" : " where " + where)
                + " order by " + type.getPkAlias();
        List<DynamicObject> result = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> columns = new HashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        columns.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    DynamicObject record = new DynamicObject(type);
                    for (IDataEntityProperty p : type.getProperties()) {
                        if (!(p instanceof EntryProp)) {
                            record.getValues().put(p.getName().toLowerCase(),
                                    fromDb((DynamicProperty) p, columns.get(p.getAlias().toLowerCase())));
                        }
                    }
                    result.add(record);
                }
            }
        }
        for (DynamicObject record : result) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    EntityType item = (EntityType) ((EntryProp) p).getItemType();
                    DynamicObjectCollection rows = record.getDynamicObjectCollection(p.getName());
                    rows.addAll(load(c, item, item.getParentAlias() + " = ?", record.getPkValue()));
                }
            }
        }
        return result;
    }

    /**
     * Inserts or updates the record and rewrites its entry rows, inside one transaction. A record
     * or row without a primary key gets a new one first.
     */
    public static void save(DynamicObject record) {
        try (TXHandle tx = TX.required("kd.bos.orm.save")) {
            try {
                DB.withConnection(c -> {
                    MainEntityType type = (MainEntityType) record.getDataEntityType();
                    assignId(type, record);
                    upsert(c, type, record, null);
                    saveChildren(c, type, record);
                    return null;
                });
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static void assignId(EntityType type, DynamicObject row) {
        Object id = row.getPkValue();
        if (id == null || "".equals(id.toString()) || "0".equals(id.toString())) {
            row.set("id", type.isStringPk() ? UUID.randomUUID().toString() : DB.genLongId(type.getAlias()));
        }
    }

    private static void saveChildren(Connection c, EntityType type, DynamicObject record) throws Exception {
        for (IDataEntityProperty p : type.getProperties()) {
            Object rows = p instanceof EntryProp ? record.getValues().get(p.getName().toLowerCase()) : null;
            if (rows == null) {
                continue;
            }
            EntityType item = (EntityType) ((EntryProp) p).getItemType();
            List<Object> kept = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) rows) {
                assignId(item, row);
                upsert(c, item, row, record.getPkValue());
                saveChildren(c, item, row);
                kept.add(toLong(row.getPkValue()));
            }
            StringBuilder sql = new StringBuilder("delete from ").append(item.getAlias()).append(" where ")
                    .append(item.getParentAlias()).append(" = ?");
            if (!kept.isEmpty()) {
                sql.append(" and ").append(item.getPkAlias()).append(" not in (")
                        .append(String.join(",", Collections.nCopies(kept.size(), "?"))).append(')');
            }
            kept.add(0, record.getPkValue());
            execute(c, sql.toString(), kept);
        }
    }

    private static void upsert(Connection c, EntityType type, DynamicObject row, Object parentId) throws Exception {
        Map<String, Object> columns = new LinkedHashMap<>();
        columns.put(type.getPkAlias().toLowerCase(), row.getPkValue());
        if (type.getParentAlias() != null) {
            columns.put(type.getParentAlias().toLowerCase(), parentId);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp) && p.getAlias() != null && !p.getAlias().isEmpty()) {
                columns.putIfAbsent(p.getAlias().toLowerCase(), toDb((DynamicProperty) p, row.getValues().get(p.getName().toLowerCase())));
            }
        }
        List<Object> params = new ArrayList<>(columns.values());
        boolean exists;
        try (PreparedStatement ps = c.prepareStatement("select 1 from " + type.getAlias() + " where " + type.getPkAlias() + " = ?")) {
            ps.setObject(1, row.getPkValue());
            try (ResultSet rs = ps.executeQuery()) {
                exists = rs.next();
            }
        }
        String sql;
        if (exists) {
            StringBuilder set = new StringBuilder();
            columns.keySet().forEach(col -> set.append(set.length() == 0 ? "" : ",").append(col).append(" = ?"));
            sql = "update " + type.getAlias() + " set " + set + " where " + type.getPkAlias() + " = ?";
            params.add(row.getPkValue());
        } else {
            sql = "insert into " + type.getAlias() + " (" + String.join(",", columns.keySet()) + ") values ("
                    + String.join(",", Collections.nCopies(columns.size(), "?")) + ")";
        }
        execute(c, sql, params);
    }

    private static void execute(Connection c, String sql, List<Object> params) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, DB.toSql(params.get(i)));
            }
            ps.executeUpdate();
        }
    }

    private static Object toDb(DynamicProperty p, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        switch (p.getKind()) {
            case "boolean":
                return DynamicObject.toBoolean(v) ? "1" : "0";
            case "int":
                return v == null || "".equals(v) ? 0 : (int) toLong(v);
            case "long":
                return v == null || "".equals(v) ? null : toLong(v);
            case "decimal":
                return v == null || "".equals(v) ? null : new BigDecimal(v.toString());
            case "basedata":
            case "flex":
                if (v == null || "".equals(v)) {
                    return null;
                }
                return ((BasedataProp) p).isStringId() ? v.toString() : toLong(v);
            case "datetime":
                return v;
            default:
                return v == null ? null : v instanceof Enum ? ((Enum<?>) v).name() : v.toString();
        }
    }

    private static Object fromDb(DynamicProperty p, Object v) {
        if (v == null) {
            return null;
        }
        if ("boolean".equals(p.getKind())) {
            return DynamicObject.toBoolean(v);
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    private static long toLong(Object v) {
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
    }
}
