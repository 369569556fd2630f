// Stand-in for the platform type kd.bos.entity.botp.runtime.TableDefine: not the real platform, only what the general ledger calls.
package kd.bos.entity.botp.runtime;

public class TableDefine implements java.io.Serializable {
    private Long tableId;
    private String tableNumber;
    private String entityNumber;
    private String entityKey;

    public Long getTableId() { return tableId; }
    public void setTableId(Long tableId) { this.tableId = tableId; }
    public String getTableNumber() { return tableNumber; }
    public void setTableNumber(String tableNumber) { this.tableNumber = tableNumber; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getEntityKey() { return entityKey; }
    public void setEntityKey(String entityKey) { this.entityKey = entityKey; }
}
