// Stand-in for the platform type kd.bos.kdtx.common.CommonParam: not the real platform, only what the general ledger calls.
package kd.bos.kdtx.common;

import java.util.HashMap;

/** Named parameters of a distributed transaction step. */
public class CommonParam extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
