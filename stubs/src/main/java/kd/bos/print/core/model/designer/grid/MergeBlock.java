// Stand-in for the platform type kd.bos.print.core.model.designer.grid.MergeBlock: not the real platform, only what the general ledger calls.
package kd.bos.print.core.model.designer.grid;

public class MergeBlock {
    private final int startCol;
    private final int endCol;
    private final int startRow;
    private final int endRow;

    private MergeBlock(int startCol, int endCol, int startRow, int endRow) {
        this.startCol = startCol;
        this.endCol = endCol;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    public static MergeBlock create(int startCol, int endCol, int startRow, int endRow) {
        return new MergeBlock(startCol, endCol, startRow, endRow);
    }

    public int getStartCol() {
        return startCol;
    }

    public int getEndCol() {
        return endCol;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getEndRow() {
        return endRow;
    }
}
