// Stand-in for the platform type kd.bos.ext.fi.accountref.IAccountTableRefService: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.accountref;

import java.util.Date;

public interface IAccountTableRefService {
    void enable(long companyId, Date enableDate, AccountTableRef accountTableRef);

    CheckResult enableCheck(long companyId, Date enableDate, AccountTableRef accountTableRef);

    void disable(long companyId, Date disableDate, AccountTableRef accountTableRef);

    CheckResult disableCheck(long companyId, Date disableDate, AccountTableRef accountTableRef);
}
