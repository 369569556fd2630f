package kd.fi.gl.common;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A total cell of a statement report: its row and column, the item it shows, the items it sums,
 * the cells those items stand in ("row,column"), and those cells as objects once linked.
 */
public class ManageItemCell {

    private final String rowIdx;

    private final String colIdx;

    private Long itemId;

    /**
     * Linked sets keep the order items were first added and drop duplicates, so adding an item or
     * cell twice changes nothing.
     */
    private final Set<Long> detailItemIds = new LinkedHashSet<>(4);

    private final Set<String> detailCells = new LinkedHashSet<>(4);

    /**
     * This class does not override equals, so child cells are told apart by identity; two objects
     * with the same key both stay.
     */
    private final Set<ManageItemCell> childCellObjs = new LinkedHashSet<>(4);

    public ManageItemCell(String rowIdx, String colIdx) {
        this.rowIdx = rowIdx;
        this.colIdx = colIdx;
    }

    /**
     * "row,column".
     */
    public String getKey() {
        // Row "3" and column "5" give "3,5", the form the detail cell keys use.
        return rowIdx + "," + colIdx;
    }

    public String getColIdx() {
        return colIdx;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public void addDetailItemId(long detailItemId) {
        detailItemIds.add(detailItemId);
    }

    public Set<Long> getDetailItemIds() {
        return detailItemIds;
    }

    public void addDetailCell(String cellKey) {
        detailCells.add(cellKey);
    }

    public Set<String> getDetailCells() {
        return detailCells;
    }

    public void addChildCellObj(ManageItemCell child) {
        childCellObjs.add(child);
    }

    public Set<ManageItemCell> getChildCellObjs() {
        return childCellObjs;
    }
}
