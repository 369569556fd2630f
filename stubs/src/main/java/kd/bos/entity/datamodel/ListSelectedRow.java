// Stand-in for the platform type kd.bos.entity.datamodel.ListSelectedRow: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel;

public class ListSelectedRow implements java.io.Serializable {
    private Object primaryKeyValue;
    private Object entryPrimaryKeyValue;
    private String number;
    private String name;
    private Long mainOrgId;
    private int rowKey;

    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    public void setPrimaryKeyValue(Object primaryKeyValue) { this.primaryKeyValue = primaryKeyValue; }
    public Object getEntryPrimaryKeyValue() { return entryPrimaryKeyValue; }
    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) { this.entryPrimaryKeyValue = entryPrimaryKeyValue; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Long getMainOrgId() { return mainOrgId; }
    public void setMainOrgId(Long mainOrgId) { this.mainOrgId = mainOrgId; }
    public int getRowKey() { return rowKey; }
    public void setRowKey(int rowKey) { this.rowKey = rowKey; }

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    /** The row's primary key, as text. */
    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
