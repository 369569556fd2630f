// Stand-in for the platform type kd.bos.dataentity.entity.EntryInfo: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.entity;

public class EntryInfo {
    private int startRowIndex;
    private int pageSize;
    private int rowCount;

    public EntryInfo() {
    }

    public EntryInfo(int startRowIndex, int pageSize, int rowCount) {
        this.startRowIndex = startRowIndex;
        this.pageSize = pageSize;
        this.rowCount = rowCount;
    }

    public int getStartRowIndex() {
        return startRowIndex;
    }

    public void setStartRowIndex(int startRowIndex) {
        this.startRowIndex = startRowIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }
}
