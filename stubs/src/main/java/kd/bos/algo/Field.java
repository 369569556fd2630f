// Stand-in for the platform type kd.bos.algo.Field: not the real platform, only what the general ledger calls.
package kd.bos.algo;

import java.io.Serializable;

/** A column of a data set: name, alias and type. */
public class Field implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String alias;
    private DataType dataType;
    private boolean nullable = true;

    public Field() {
    }

    public Field(String name, DataType dataType) {
        this(name, dataType, name);
    }

    public Field(String name, DataType dataType, String alias) {
        this.name = name;
        this.dataType = dataType;
        this.alias = alias;
    }

    public Field(String name, DataType dataType, boolean nullable) {
        this(name, dataType, name);
        this.nullable = nullable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias == null ? name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public Field copy() {
        Field f = new Field(name, dataType, alias);
        f.nullable = nullable;
        return f;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
