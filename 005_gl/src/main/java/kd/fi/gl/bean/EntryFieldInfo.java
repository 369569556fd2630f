package kd.fi.gl.bean;

import kd.bos.algo.DataType;

/**
 * A field of the voucher entries: its name, its path from the voucher ("entries.name"), its
 * column alias, its data set type and whether it refers to base data.
 */
public class EntryFieldInfo {

    /**
     * The key of the field in the entry; fullName adds the entry path, e.g. "entries." plus this
     * name.
     */
    private String name;

    private String fullName;

    private String alias;

    /**
     * Null until set.
     */
    private DataType dataType;

    /**
     * False until set.
     */
    private boolean baseData;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getAlias() {
        return alias;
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

    public boolean isBaseData() {
        return baseData;
    }

    public void setBaseData(boolean baseData) {
        this.baseData = baseData;
    }
}
