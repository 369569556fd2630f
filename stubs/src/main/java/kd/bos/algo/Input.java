// Stand-in for the platform type kd.bos.algo.Input: not the real platform, only what the general ledger calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** A source of rows for Algo.createDataSet. */
public class Input {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    public Input(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows == null ? new ArrayList<>() : rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
