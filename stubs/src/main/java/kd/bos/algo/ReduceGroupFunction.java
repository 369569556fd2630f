// Stand-in for the platform type kd.bos.algo.ReduceGroupFunction: not the real platform, only what the general ledger calls.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

public abstract class ReduceGroupFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Iterator<Object[]> reduce(Iterator<Row> rows);

    /** The columns of the reduced rows; the source columns when not given. */
    public RowMeta getResultRowMeta() {
        return null;
    }
}
