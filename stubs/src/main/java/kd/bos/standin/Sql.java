// Stand-in helper: the embedded H2 database (PostgreSQL mode) behind raw SQL, kept in step with the store.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/**
 * The tables come from every schema.sql on the class path. An entity whose metadata names a table writes
 * its header there (key fid), its entries to their tables (fid, fentryid, fseq) and sub-entries
 * (fentryid, fdetailid, fseq); a field with its own table goes there under the same key.
 */
public final class Sql {
    private static Connection conn;

    private Sql() {
    }

    public static synchronized Connection connection() {
        try {
            if (conn == null) {
                conn = DriverManager.getConnection("jdbc:h2:mem:standin;MODE=PostgreSQL;DB_CLOSE_DELAY=-1");
                createTables();
            }
            return conn;
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized void reset() {
        if (conn != null) {
            try (Statement st = conn.createStatement()) {
                st.execute("DROP ALL OBJECTS");
                createTables();
            } catch (SQLException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void createTables() throws IOException, SQLException {
        Enumeration<URL> files = Sql.class.getClassLoader().getResources("schema.sql");
        while (files.hasMoreElements()) {
            try (InputStream in = files.nextElement().openStream(); Statement st = conn.createStatement()) {
                for (String ddl : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!ddl.trim().isEmpty()) {
                        st.execute(ddl);
                    }
                }
            }
        }
    }

    /** Runs an update statement, then carries the changed rows back into the stored objects. */
    public static synchronized int execute(String sql, Object[] params) {
        try (PreparedStatement ps = bind(sql, params)) {
            int n = ps.executeUpdate();
            readBack(sql);
            return n;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs a query; each row maps its column labels (in lower case) to their values. */
    public static synchronized List<Map<String, Object>> query(String sql, Object[] params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = bind(sql, params); ResultSet rs = ps.executeQuery()) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= n; i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement bind(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, column(params[i]));
        }
        return ps;
    }

    private static Object column(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((java.util.Date) v).getTime());
        }
        return v;
    }

    static synchronized void write(DynamicObjectType t, Map<String, Object> old, Map<String, Object> snap) {
        if (t.getAlias() == null) {
            return;
        }
        if (old != null) {
            delete(t, old);
        }
        insert(t, snap, "fid", snap.get("id"), null, null);
    }

    static synchronized void delete(DynamicObjectType t, Map<String, Object> snap) {
        if (t.getAlias() == null) {
            return;
        }
        Object fid = snap.get("id");
        for (String table : tables(t)) {
            exec("DELETE FROM " + table + " WHERE fid = ?", fid);
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getAlias() != null) {
                DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                for (Object row : rows(snap, p)) {
                    Object entryId = ((Map<?, ?>) row).get("id");
                    for (IDataEntityProperty sp : item.getProperties()) {
                        if (sp instanceof EntryProp && ((EntryProp) sp).getDynamicCollectionItemPropertyType().getAlias() != null) {
                            exec("DELETE FROM " + ((EntryProp) sp).getDynamicCollectionItemPropertyType().getAlias() + " WHERE fentryid = ?", entryId);
                        }
                    }
                }
                for (String table : tables(item)) {
                    exec("DELETE FROM " + table + " WHERE fid = ?", fid);
                }
            }
        }
    }

    /** Writes one level (header, entry row or sub-entry row) and the levels below it. */
    private static void insert(DynamicObjectType t, Map<?, ?> snap, String keyColumn, Object key, String parentColumn, Object parentKey) {
        Map<String, Map<String, Object>> byTable = new LinkedHashMap<>();
        byTable.put(t.getAlias(), new LinkedHashMap<>());
        for (IDataEntityProperty p : t.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.getAlias() == null || p instanceof EntryProp) {
                continue;
            }
            String table = dp.getTableGroup() == null ? t.getAlias() : dp.getTableGroup();
            Object v = snap.get(p.getName());
            byTable.computeIfAbsent(table, k -> new LinkedHashMap<>()).put(dp.getAlias(), v == null ? null : column(v));
        }
        for (Map.Entry<String, Map<String, Object>> e : byTable.entrySet()) {
            Map<String, Object> cols = e.getValue();
            cols.put(keyColumn, key);
            if (parentColumn != null) {
                cols.put(parentColumn, parentKey);
            }
            List<Object> vals = new ArrayList<>(cols.values());
            String sql = "INSERT INTO " + e.getKey() + " (" + String.join(", ", cols.keySet()) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(cols.size(), "?")) + ")";
            exec(sql, vals.toArray());
        }
        for (IDataEntityProperty p : t.getProperties()) {
            DynamicObjectType item = p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType() : null;
            if (item == null || item.getAlias() == null) {
                continue;
            }
            boolean sub = t.getParent() != null;
            for (Object row : rows(snap, p)) {
                Map<?, ?> r = (Map<?, ?>) row;
                insert(item, r, sub ? "fdetailid" : "fentryid", r.get("id"), sub ? "fentryid" : "fid", key);
            }
        }
    }

    private static List<?> rows(Map<?, ?> snap, IDataEntityProperty p) {
        Object v = snap.get(p.getName());
        return v instanceof List ? (List<?>) v : new ArrayList<>();
    }

    private static List<String> tables(DynamicObjectType t) {
        List<String> tables = new ArrayList<>();
        tables.add(t.getAlias());
        for (IDataEntityProperty p : t.getProperties()) {
            String g = ((DynamicProperty) p).getTableGroup();
            if (g != null && !tables.contains(g)) {
                tables.add(g);
            }
        }
        return tables;
    }

    private static void exec(String sql, Object... params) {
        try (PreparedStatement ps = bind(sql, params)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /** After an update, the header and entry columns of the stored objects whose tables the statement names. */
    private static void readBack(String sql) {
        String lower = sql.toLowerCase(Locale.ROOT);
        for (String entity : Store.entities()) {
            DynamicObjectType t = Meta.entity(entity);
            if (t.getAlias() == null) {
                continue;
            }
            for (Map<String, Object> snap : Store.table(entity).values()) {
                readLevel(t, snap, "fid", lower);
                for (IDataEntityProperty p : t.getProperties()) {
                    if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getAlias() != null) {
                        for (Object row : rows(snap, p)) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> r = (Map<String, Object>) row;
                            readLevel(((EntryProp) p).getDynamicCollectionItemPropertyType(), r, "fentryid", lower);
                        }
                    }
                }
            }
        }
    }

    private static void readLevel(DynamicObjectType t, Map<String, Object> snap, String keyColumn, String sql) {
        for (String table : tables(t)) {
            if (!sql.contains(table.toLowerCase(Locale.ROOT))) {
                continue;
            }
            List<Map<String, Object>> rows = query("SELECT * FROM " + table + " WHERE " + keyColumn + " = ?", new Object[] {snap.get("id")});
            if (rows.isEmpty()) {
                continue;
            }
            for (IDataEntityProperty p : t.getProperties()) {
                DynamicProperty dp = (DynamicProperty) p;
                String home = dp.getTableGroup() == null ? t.getAlias() : dp.getTableGroup();
                if (dp.getAlias() != null && home.equals(table) && !(p instanceof EntryProp) && !"id".equals(p.getName())) {
                    Object v = rows.get(0).get(dp.getAlias().toLowerCase(Locale.ROOT));
                    snap.put(p.getName(), "basedata".equals(dp.getKind()) ? (v == null ? null : Values.toLong(v)) : dp.convert(v));
                }
            }
        }
    }
}
