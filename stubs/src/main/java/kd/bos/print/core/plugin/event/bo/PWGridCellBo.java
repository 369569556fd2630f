// Stand-in for the platform type kd.bos.print.core.plugin.event.bo.PWGridCellBo: not the real platform, only what the general ledger calls.
package kd.bos.print.core.plugin.event.bo;

public class PWGridCellBo {
    private final int row;
    private final int col;
    private String cellValue;
    private String cellValueType;

    public PWGridCellBo(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public String getCellValue() {
        return cellValue;
    }

    public void setCellValue(String cellValue) {
        this.cellValue = cellValue;
    }

    public void setCellValue(String cellValue, String cellValueType) {
        this.cellValue = cellValue;
        this.cellValueType = cellValueType;
    }

    public String getCellValueType() {
        return cellValueType;
    }
}
