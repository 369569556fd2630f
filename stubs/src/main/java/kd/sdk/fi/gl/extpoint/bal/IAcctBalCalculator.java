// Stand-in for the platform type kd.sdk.fi.gl.extpoint.bal.IAcctBalCalculator: not the real platform, only what the general ledger calls.
package kd.sdk.fi.gl.extpoint.bal;

import java.util.Date;
import java.util.List;

public interface IAcctBalCalculator {
    void updateBal(long orgId, long bookTypeId, Date updateTime);

    void deleteBal(long orgId, long bookTypeId, List<BalKey> demension);
}
