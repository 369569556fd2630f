// Stand-in for the platform type kd.sdk.fi.gl.extpoint.bal.ISuppAssgrpExt: not the real platform, only what the general ledger calls.
package kd.sdk.fi.gl.extpoint.bal;

import kd.bos.algo.DataSet;

public interface ISuppAssgrpExt {
    DataSet querySuppExtDs(long orgId, long bookTypeId, long periodId, int comassistSize);
}
