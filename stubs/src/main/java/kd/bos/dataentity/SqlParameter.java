// Stand-in for the platform type kd.bos.dataentity.SqlParameter: not the real platform, only what the general ledger calls.
package kd.bos.dataentity;

import java.io.Serializable;

/** A named SQL parameter with its JDBC type (java.sql.Types) and value. */
public class SqlParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private int dbType;
    private Object value;

    public SqlParameter() {
    }

    public SqlParameter(int dbType, Object value) {
        this(null, dbType, value);
    }

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDbType() {
        return dbType;
    }

    public void setDbType(int dbType) {
        this.dbType = dbType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
