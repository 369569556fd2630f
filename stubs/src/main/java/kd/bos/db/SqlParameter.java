// Stand-in for the platform type kd.bos.db.SqlParameter: not the real platform, only what the general ledger calls.
package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {
    private static final long serialVersionUID = 1L;

    public SqlParameter() {
    }

    public SqlParameter(int dbType, Object value) {
        super(dbType, value);
    }

    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }
}
