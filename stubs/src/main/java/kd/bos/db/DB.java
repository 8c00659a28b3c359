/*
 * Stand-in for the host platform: raw SQL on one embedded H2 database (system property kd.db.url,
 * default jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1). On first use it creates a table for every entity,
 * entry and multi-select collection of the metadata/*.json files, then runs every metadata/*.sql
 * script. Statements join this thread's transaction (kd.bos.db.tx.TX) when one is open.
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.splittingread.RWContext;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * Runs every statement on the one H2 database whatever DBRoute is passed, where the platform picks
 * a database per route; withConnection joins this thread's open transaction or else opens, uses
 * and closes a connection of its own, and the first connection builds the schema.
 */
public class DB {
    private static final String URL = System.getProperty("kd.db.url", "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1");
    private static final AtomicLong IDS = new AtomicLong(100_000_000L);
    private static volatile boolean ready;

    /**
     * Works on a connection; SQL errors become unchecked.
     */
    public interface Work<T> {
        T run(Connection c) throws Exception;
    }

    /**
     * Runs the work on this thread's transaction connection, or on a connection of its own.
     */
    public static <T> T withConnection(Work<T> work) {
        Connection tx = TX.currentConnection();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection c = newConnection()) {
                return work.run(c);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * A new connection to the database, whose tables exist.
     */
    public static Connection newConnection() throws SQLException {
        Connection c = DriverManager.getConnection(URL, "sa", "");
        if (!ready) {
            init(c);
        }
        return c;
    }

    private static synchronized void init(Connection c) throws SQLException {
        if (ready) {
            return;
        }
        try (Statement st = c.createStatement()) {
            for (MainEntityType type : EntityMetadataCache.all().values()) {
                st.execute(createTable(type));
                for (EntityType child : EntityMetadataCache.children(type)) {
                    st.execute(createTable(child));
                }
            }
            for (String script : EntityMetadataCache.scripts().values()) {
                for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
                    String text = sql.replaceAll("(?m)^\\s*--.*$", "").trim();
                    if (!text.isEmpty()) {
                        st.execute(text);
                    }
                }
            }
        }
        ready = true;
    }

    private static String createTable(EntityType type) {
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put(type.getPkAlias().toLowerCase(), (type.isStringPk() ? "VARCHAR" : "BIGINT") + " PRIMARY KEY");
        if (type.getParentAlias() != null) {
            columns.put(type.getParentAlias().toLowerCase(), "BIGINT");
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp) && p.getAlias() != null && !p.getAlias().isEmpty()) {
                columns.putIfAbsent(p.getAlias().toLowerCase(), sqlType((DynamicProperty) p));
            }
        }
        EntityMetadataCache.extraColumns(type.getAlias()).forEach((c, kind) -> columns.putIfAbsent(c, sqlType(kind, false)));
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getAlias()).append(" (");
        columns.forEach((c, t) -> sql.append(c).append(' ').append(t).append(','));
        sql.setLength(sql.length() - 1);
        return sql.append(')').toString();
    }

    private static String sqlType(DynamicProperty p) {
        return sqlType(p.getKind(), p instanceof BasedataProp && ((BasedataProp) p).isStringId());
    }

    /**
     * The column type of a schema kind.
     */
    public static String sqlType(String kind, boolean stringId) {
        switch (kind) {
            case "long":
                return "BIGINT";
            case "int":
                return "INT";
            case "decimal":
                return "DECIMAL(28,10)";
            case "boolean":
                return "CHAR(1)";
            case "datetime":
                return "TIMESTAMP";
            case "basedata":
            case "flex":
                return stringId ? "VARCHAR" : "BIGINT";
            default:
                return "VARCHAR";
        }
    }

    public static boolean execute(DBRoute route, String sql, Object... params) {
        return withConnection(c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.execute() || ps.getUpdateCount() > 0;
            }
        });
    }

    public static void execute(DBRoute route, SqlBuilder sql) {
        execute(route, sql.getSql(), sql.getParams());
    }

    /**
     * Ignores algoKey and reads every row into memory before returning, so the connection is
     * already closed and closing the DataSet frees nothing.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        return withConnection(c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                List<String> columns = new ArrayList<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    columns.add(meta.getColumnLabel(i).toLowerCase());
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[columns.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
                return new MemDataSet(columns, rows);
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    /**
     * A new id, unique in this process.
     */
    public static long genLongId(String table) {
        // Ignores the table name: every table shares one in-memory counter that starts above
        // 100,000,000 and begins again there when the process restarts.
        return IDS.incrementAndGet();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(table);
        }
        return ids;
    }

    /**
     * Opens read-replica contexts.
     */
    public static RW rw() {
        return new RW();
    }

    public static class RW {
        public RWContext create(String key) {
            return new RWContext(key);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, toSql(params[i]));
        }
        return ps;
    }

    /**
     * The JDBC form of a value: dates as timestamps, booleans as '1'/'0', enums by name.
     */
    public static Object toSql(Object v) {
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof BigDecimal || v instanceof Number || v == null) {
            return v;
        }
        return v instanceof CharSequence || v instanceof Timestamp ? v : v.toString();
    }
}
