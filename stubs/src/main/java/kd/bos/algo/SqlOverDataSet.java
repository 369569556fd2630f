// Stand-in helper (not a platform type): runs a SQL query over the rows of a data set by loading
// them into a private embedded H2 table named as in the query's FROM clause.
package kd.bos.algo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SqlOverDataSet {
    private static final AtomicLong SEQ = new AtomicLong();

    private SqlOverDataSet() {
    }

    static DataSet run(MemoryDataSet ds, String sql) {
        Matcher m = Pattern.compile("(?i)\\bfrom\\s+([A-Za-z_][A-Za-z0-9_]*)").matcher(sql);
        String table = m.find() ? m.group(1) : "t";
        String url = "jdbc:h2:mem:algo_sql_" + SEQ.incrementAndGet();
        RowMeta meta = ds.getRowMeta();
        try (Connection c = DriverManager.getConnection(url, "sa", "")) {
            StringBuilder ddl = new StringBuilder("create table \"" + table.toUpperCase(Locale.ROOT) + "\" (");
            StringBuilder ins = new StringBuilder("insert into \"" + table.toUpperCase(Locale.ROOT) + "\" values (");
            for (int i = 0; i < meta.getFieldCount(); i++) {
                ddl.append(i == 0 ? "" : ", ").append('"').append(meta.getFieldName(i).toUpperCase(Locale.ROOT))
                        .append("\" ").append(sqlType(meta.getDataType(i)));
                ins.append(i == 0 ? "?" : ", ?");
            }
            try (PreparedStatement st = c.prepareStatement(ddl.append(')').toString())) {
                st.execute();
            }
            try (PreparedStatement st = c.prepareStatement(ins.append(')').toString())) {
                for (Object[] r : ds.remaining()) {
                    for (int i = 0; i < r.length; i++) {
                        Object v = r[i];
                        if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
                            v = new java.sql.Timestamp(((java.util.Date) v).getTime());
                        }
                        st.setObject(i + 1, v);
                    }
                    st.addBatch();
                }
                st.executeBatch();
            }
            try (PreparedStatement st = c.prepareStatement(sql); ResultSet rs = st.executeQuery()) {
                return kd.bos.db.DB.toDataSet(rs);
            }
        } catch (SQLException e) {
            throw new AlgoException(e.getMessage(), e);
        }
    }

    private static String sqlType(DataType t) {
        if (t == DataType.LongType) {
            return "BIGINT";
        }
        if (t == DataType.IntegerType) {
            return "INT";
        }
        if (t == DataType.BigDecimalType) {
            return "DECIMAL(38,10)";
        }
        if (t == DataType.BooleanType) {
            return "BOOLEAN";
        }
        if (t == DataType.DateType || t == DataType.TimestampType) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }
}
