// Stand-in for the platform type kd.bos.db.DB: not the real platform, only what the general ledger calls.
package kd.bos.db;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.db.splittingread.RWContext;
import kd.bos.db.tx.TX;
import kd.bos.id.ID;
import kd.bos.xdb.QueryTimeout;

/**
 * Runs SQL on one embedded H2 in-memory database that every route uses, as a one-database deployment
 * does. VALUE is not a keyword there, so the code's column alias "value" works.
 */
public class DB {

    public static String url(DBRoute route) {
        return "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE";
    }

    private static Connection open(DBRoute route) {
        try {
            return DriverManager.getConnection(url(route), "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open database " + route, e);
        }
    }

    private interface Work<T> {
        T run(Connection c) throws Exception;
    }

    private static <T> T withConnection(DBRoute route, Work<T> work) {
        Connection scoped = TX.scopeConnection(url(route), () -> open(route));
        try {
            if (scoped != null) {
                return work.run(scoped);
            }
            try (Connection c = open(route)) {
                return work.run(c);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static Object unwrap(Object p) {
        if (p instanceof kd.bos.dataentity.SqlParameter) {
            return ((kd.bos.dataentity.SqlParameter) p).getValue();
        }
        if (p instanceof java.util.Date && !(p instanceof java.sql.Date) && !(p instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((java.util.Date) p).getTime());
        }
        if (p instanceof Boolean) {
            return (Boolean) p ? "1" : "0"; // flags are char(1) '1'/'0', as the platform stores them
        }
        if (p instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) p).getPkValue();
        }
        return p;
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        if (QueryTimeout.current() > 0) {
            ps.setQueryTimeout(QueryTimeout.current());
        }
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, unwrap(params[i]));
            }
        }
        return ps;
    }

    // ------------------------------------------------------------ updates

    public static int update(DBRoute route, String sql, Object... params) {
        Runnable deleted = deleting(route, sql, params);
        int count = withConnection(route, c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.executeUpdate();
            }
        });
        updated(sql);
        deleted.run();
        return count;
    }

    private static final java.util.regex.Pattern DELETE = java.util.regex.Pattern.compile("(?is)\\s*delete\\s+from\\s+(t_\\w+)(\\s+where\\s.*)?");

    /**
     * A DELETE from an entity's table: once it has run, the stored objects of that entity lose the rows it removed
     * (ORM.storeTableDeleted, by fid, or fentryid in an entry table).
     */
    private static Runnable deleting(DBRoute route, String sql, Object[] params) {
        java.util.regex.Matcher m = DELETE.matcher(sql);
        if (!m.matches() || !exitsTable(route, m.group(1))) {
            return () -> { };
        }
        String table = m.group(1).toLowerCase(Locale.ROOT);
        String key = table.endsWith("entry") ? "fentryid" : "fid";
        List<Object> keys = new ArrayList<>();
        try (DataSet ds = queryDataSet("deleting", route, "select " + key + " from " + table + (m.group(2) == null ? "" : m.group(2)), params)) {
            for (kd.bos.algo.Row row : ds) {
                keys.add(row.get(0));
            }
        } catch (RuntimeException e) { // a table without that key column
            return () -> { };
        }
        return () -> kd.bos.orm.ORM.storeTableDeleted(table, key, keys);
    }

    private static final java.util.regex.Pattern UPDATE = java.util.regex.Pattern.compile("(?is)\\s*update\\s+(\\w+)\\s+set\\s+(.+?)(\\s+where\\s.*)?");

    /** An UPDATE of an entity's table: the in-memory store's objects of that entity take the columns it set (ORM.storeTableUpdated). */
    private static void updated(String sql) {
        java.util.regex.Matcher m = UPDATE.matcher(sql);
        if (!m.matches()) {
            return;
        }
        List<String> columns = new ArrayList<>();
        int depth = 0;
        int start = 0;
        String set = m.group(2) + ",";
        for (int i = 0; i < set.length(); i++) {
            char ch = set.charAt(i);
            depth += ch == '(' ? 1 : ch == ')' ? -1 : 0;
            if (ch == ',' && depth == 0) {
                String assignment = set.substring(start, i);
                if (assignment.contains("=")) {
                    columns.add(assignment.substring(0, assignment.indexOf('=')).trim().toLowerCase(Locale.ROOT));
                }
                start = i + 1;
            }
        }
        kd.bos.orm.ORM.storeTableUpdated(m.group(1), columns);
    }


    public static boolean execute(DBRoute route, String sql, Object... params) {
        Runnable deleted = deleting(route, sql, params);
        boolean done = withConnection(route, c -> {
            String statement = ksql(c, sql);
            if (statement.isEmpty()) {
                return true;
            }
            try (PreparedStatement ps = prepare(c, statement, params)) {
                ps.execute();
                return true;
            }
        });
        updated(sql);
        deleted.run();
        return done;
    }

    /**
     * The platform's KSQL forms that the code runs, in the embedded database's SQL: "IF NOT EXISTS (query) statement"
     * runs the statement when the query finds no row (empty text: nothing to run); "EXEC p_DropIdx 'index', 'table'"
     * drops an index; "EXEC P_ALTERPK 'key', 'table', 'columns', ..." gives a table its primary key; a created table's
     * DATETIME columns are TIMESTAMP.
     */
    private static String ksql(Connection c, String sql) throws SQLException {
        String s = sql.trim().replaceAll(";\\s*$", "");
        if (s.regionMatches(true, 0, "IF NOT EXISTS", 0, 13)) {
            int open = s.indexOf('(');
            int end = open;
            for (int depth = 0; end < s.length(); end++) {
                depth += s.charAt(end) == '(' ? 1 : s.charAt(end) == ')' ? -1 : 0;
                if (depth == 0) {
                    break;
                }
            }
            try (PreparedStatement ps = c.prepareStatement(s.substring(open + 1, end)); ResultSet rs = ps.executeQuery()) {
                return rs.next() ? "" : ksql(c, s.substring(end + 1));
            }
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                "(?i)EXEC\\s+(p_DropIdx|P_ALTERPK)\\s+'([^']*)'\\s*,\\s*'([^']*)'(?:\\s*,\\s*'([^']*)')?.*").matcher(s);
        if (!m.matches()) {
            return s.regionMatches(true, 0, "CREATE TABLE", 0, 12) ? s.replaceAll("(?i)\\bDATETIME\\b", "TIMESTAMP") : s;
        }
        return "p_DropIdx".equalsIgnoreCase(m.group(1)) ? "DROP INDEX IF EXISTS " + m.group(2)
                : "ALTER TABLE " + m.group(3) + " ADD CONSTRAINT IF NOT EXISTS " + m.group(2) + " PRIMARY KEY (" + m.group(4) + ")";
    }


    public static int update(DBRoute route, SqlBuilder sql) {
        return update(route, sql.getSQL(), sql.getParams());
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        List<Runnable> deleted = new ArrayList<>();
        paramsList.forEach(params -> deleted.add(deleting(route, sql, params)));
        int[] counts = withConnection(route, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    for (int i = 0; i < params.length; i++) {
                        ps.setObject(i + 1, unwrap(params[i]));
                    }
                    ps.addBatch();
                }
                return paramsList.isEmpty() ? new int[0] : ps.executeBatch();
            }
        });
        updated(sql);
        deleted.forEach(Runnable::run);
        return counts;
    }

    public static int[] executeBatch(DBRoute route, List<String> sqls) {
        return withConnection(route, c -> {
            int[] counts = new int[sqls.size()];
            try (java.sql.Statement st = c.createStatement()) {
                for (int i = 0; i < sqls.size(); i++) {
                    counts[i] = st.executeUpdate(sqls.get(i));
                }
            }
            return counts;
        });
    }

    // ------------------------------------------------------------ queries

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(route, c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DB::toDataSet);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    /** Reads a result set into an in-memory data set; column names are the lower-case labels. */
    public static DataSet toDataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        Field[] fields = new Field[n];
        for (int i = 0; i < n; i++) {
            fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT), typeOf(md.getColumnType(i + 1)));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] r = new Object[n];
            for (int i = 0; i < n; i++) {
                Object v = rs.getObject(i + 1);
                if (v instanceof Clob) {
                    Clob clob = (Clob) v;
                    v = clob.getSubString(1, (int) clob.length());
                }
                r[i] = fields[i].getDataType().convertValue(v);
            }
            rows.add(r);
        }
        return new MemoryDataSet(new RowMeta(fields), rows);
    }

    public static DataType typeOf(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return DataType.StringType;
            case Types.DATE:
                return DataType.DateType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            default:
                return DataType.AnyType;
        }
    }

    // ------------------------------------------------------------ metadata

    public static boolean exitsTable(DBRoute route, String table) {
        return withConnection(route, c -> {
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getTables(null, null, table.toUpperCase(Locale.ROOT), null)) {
                return rs.next();
            }
        });
    }

    public static boolean exitsIndex(DBRoute route, String table, String index) {
        return withConnection(route, c -> {
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getIndexInfo(null, null, table.toUpperCase(Locale.ROOT), false, false)) {
                while (rs.next()) {
                    if (index.equalsIgnoreCase(rs.getString("INDEX_NAME"))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public static List<String> getColumnNames(DBRoute route, String table) {
        return withConnection(route, c -> {
            List<String> names = new ArrayList<>();
            try (ResultSet rs = c.getMetaData().getColumns(null, null, table.toUpperCase(Locale.ROOT), null)) {
                while (rs.next()) {
                    names.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
                }
            }
            return names;
        });
    }

    // ------------------------------------------------------------ ids and scopes

    public static long genLongId(String table) {
        return ID.genLongId();
    }

    public static long[] genLongIds(String table, int count) {
        return ID.genLongIds(count);
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        return ID.genLongIds(count);
    }

    public static String genStringId(String table) {
        return ID.genStringId();
    }

    public static String[] genStringIds(String table, int count) {
        return ID.genStringIds(count);
    }

    public static RWContext.Factory rw() {
        return new RWContext.Factory();
    }

    public static QueryTimeout timeout(int seconds) {
        return new QueryTimeout(seconds);
    }

}
