// Stand-in for the platform type kd.bos.form.control.TreeEntryGrid: not the real platform, only what the general ledger calls.
package kd.bos.form.control;

import java.util.LinkedHashSet;
import java.util.Set;

public class TreeEntryGrid extends EntryGrid {
    private boolean collapse = true;
    private final Set<Integer> collapsedRows = new LinkedHashSet<>();
    private final Set<Integer> expandedRows = new LinkedHashSet<>();

    @Override
    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    @Override
    public boolean isCollapse() {
        return collapse;
    }

    public void collapse(int[] rows) {
        for (int r : rows) {
            collapsedRows.add(r);
            expandedRows.remove(r);
        }
    }

    public void expand(int[] rows) {
        for (int r : rows) {
            expandedRows.add(r);
            collapsedRows.remove(r);
        }
    }

    public Set<Integer> getCollapsedRows() {
        return collapsedRows;
    }
}
