// Stand-in for the platform type kd.bos.kdtx.common.invoke.DtxResponse: not the real platform, only what the general ledger calls.
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;

/** The answer of a distributed transaction step. */
public class DtxResponse implements Serializable {
    private static final long serialVersionUID = 1L;
}
