// Stand-in for the platform type kd.bos.algo.ReduceGroupFunctionWithCollector: not the real platform, only what the general ledger calls.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;
import java.util.function.Consumer;

public abstract class ReduceGroupFunctionWithCollector implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract void reduce(Iterator<Row> rows, Consumer<Object[]> collector);

    public RowMeta getResultRowMeta() {
        return null;
    }
}
