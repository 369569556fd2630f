// Stand-in for the platform type kd.bos.algo.FilterFunction: not the real platform, only what the general ledger calls.
package kd.bos.algo;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract boolean test(Row row);
}
