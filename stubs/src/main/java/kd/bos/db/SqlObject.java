// Stand-in for the platform type kd.bos.db.SqlObject: not the real platform, only what the general ledger calls.
package kd.bos.db;

/** A SQL text with its parameters. */
public class SqlObject {
    private final String sql;
    private final SqlParameter[] params;

    public SqlObject(String sql, SqlParameter[] params) {
        this.sql = sql;
        this.params = params == null ? new SqlParameter[0] : params;
    }

    public String getSql() {
        return sql;
    }

    public SqlParameter[] getParams() {
        return params;
    }
}
