// Stand-in for the platform type kd.bos.algo.MapFunction: not the real platform, only what the general ledger calls.
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object[] map(Row row);

    /** The columns of the mapped rows; the source columns when not given. */
    public RowMeta getResultRowMeta() {
        return null;
    }
}
