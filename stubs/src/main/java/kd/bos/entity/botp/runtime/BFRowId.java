// Stand-in for the platform type kd.bos.entity.botp.runtime.BFRowId: not the real platform, only what the general ledger calls.
package kd.bos.entity.botp.runtime;

public class BFRowId implements java.io.Serializable {
    private Long mainTableId;
    private Long tableId;
    private Long billId;
    private Long entryId;

    public Long getMainTableId() { return mainTableId; }
    public void setMainTableId(Long mainTableId) { this.mainTableId = mainTableId; }
    public Long getTableId() { return tableId; }
    public void setTableId(Long tableId) { this.tableId = tableId; }
    public Long getBillId() { return billId; }
    public void setBillId(Long billId) { this.billId = billId; }
    public Long getEntryId() { return entryId; }
    public void setEntryId(Long entryId) { this.entryId = entryId; }

    public BFRowId() {
    }

    public BFRowId(Long tableId, Long billId, Long entryId) {
        this.tableId = tableId;
        this.mainTableId = tableId;
        this.billId = billId;
        this.entryId = entryId;
    }
}
