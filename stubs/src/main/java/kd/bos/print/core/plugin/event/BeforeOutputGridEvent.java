// Stand-in for the platform type kd.bos.print.core.plugin.event.BeforeOutputGridEvent: not the real platform, only what the general ledger calls.
package kd.bos.print.core.plugin.event;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.model.designer.grid.MergeBlock;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;

/** Before a grid is printed: its row count, its free width on the right, inserted columns and merges. */
public class BeforeOutputGridEvent extends BeforeOutputWidgetEvent {
    private static final long serialVersionUID = 1L;
    private final int rowCount;
    private int rightSpace;
    private final List<MergeBlock> merges = new ArrayList<>();
    private final List<int[]> insertedColumns = new ArrayList<>();
    private final List<PWGridCellBo> insertedCells = new ArrayList<>();

    public BeforeOutputGridEvent(Object source, String widgetKey, int rowCount, int rightSpace) {
        super(source, widgetKey);
        this.rowCount = rowCount;
        this.rightSpace = rightSpace;
    }

    public int getRightSpace() {
        return rightSpace;
    }

    public void addMerge(MergeBlock block) {
        merges.add(block);
    }

    public List<MergeBlock> getMerges() {
        return merges;
    }

    public List<PWGridCellBo> insertColumn(int colIndex, int width) {
        return insertColumn(colIndex, width, false);
    }

    /** Inserts a column at colIndex (taking its width from the free space) and gives its cells, one a row. */
    public List<PWGridCellBo> insertColumn(int colIndex, int width, boolean copyStyle) {
        insertedColumns.add(new int[] {colIndex, width});
        rightSpace = Math.max(0, rightSpace - width);
        List<PWGridCellBo> cells = new ArrayList<>();
        for (int r = 0; r < rowCount; r++) {
            cells.add(new PWGridCellBo(r, colIndex));
        }
        insertedCells.addAll(cells);
        return cells;
    }

    /** The cells of the inserted columns, as the plug-ins filled them. */
    public List<PWGridCellBo> getInsertedCells() {
        return insertedCells;
    }

    public List<int[]> getInsertedColumns() {
        return insertedColumns;
    }
}
