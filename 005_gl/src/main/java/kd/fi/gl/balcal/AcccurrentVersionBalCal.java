package kd.fi.gl.balcal;

import kd.fi.gl.accountref.constant.BalTransferType;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;

/**
 * Same version chain as the account balance, but moves the current-account (reciprocal)
 * balances.
 */
public class AcccurrentVersionBalCal extends BalanceVersionBalCal {

    /**
     * Only the handler is replaced; each account table version change is transferred as ACCCURRENT
     * through transBalWithoutBalLock.
     */
    @Override
    protected TransBalHandler getTransBalHandler() {
        return (orgId, bookTypeId, date, periodId, acctTblRef) -> BalanceTransferUtils
                .transBalWithoutBalLock(orgId, bookTypeId, date, periodId, acctTblRef, BalTransferType.ACCCURRENT);
    }
}
