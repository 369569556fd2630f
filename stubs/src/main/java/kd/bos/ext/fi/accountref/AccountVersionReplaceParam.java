// Stand-in for the platform type kd.bos.ext.fi.accountref.AccountVersionReplaceParam: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.accountref;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/** What to look up: the current version of an account (by master id or number) for an org, book type and period. */
public class AccountVersionReplaceParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long orgId;
    private final long masterId;
    private final long accountTableId;
    private final long curAccountTableId;
    private final String number;
    private final DynamicObject period;
    private final long bookTypeId;
    private final DynamicObject account;
    private final long assgrpId;
    private boolean isFromVoucherEdit;

    public AccountVersionReplaceParam(long orgId, long masterId, long accountTableId, long curAccountTableId, String number,
            DynamicObject period, long bookTypeId, DynamicObject account, long assgrpId) {
        this.orgId = orgId;
        this.masterId = masterId;
        this.accountTableId = accountTableId;
        this.curAccountTableId = curAccountTableId;
        this.number = number;
        this.period = period;
        this.bookTypeId = bookTypeId;
        this.account = account;
        this.assgrpId = assgrpId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getMasterId() {
        return masterId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public long getCurAccountTableId() {
        return curAccountTableId;
    }

    public String getNumber() {
        return number;
    }

    public DynamicObject getPeriod() {
        return period;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public DynamicObject getAccount() {
        return account;
    }

    public long getAssgrpId() {
        return assgrpId;
    }

    public boolean isFromVoucherEdit() {
        return isFromVoucherEdit;
    }

    public void setIsFromVoucherEdit(boolean isFromVoucherEdit) {
        this.isFromVoucherEdit = isFromVoucherEdit;
    }

    /** The default assist values that the account table switch gives the account (empty when none). */
    public AssGrpDefaultVal getAssgrpDefVal() {
        long oldTable = accountTableId != 0 ? accountTableId : (account == null ? 0L : account.getLong("accounttable.id"));
        long newTable = curAccountTableId;
        if (oldTable == 0L || newTable == 0L || oldTable == newTable || account == null) {
            return new AssGrpDefaultVal();
        }
        return AccountRefUtils.getAccountTableRef(orgId, oldTable, newTable).getNewDefaultAssgrp(account.getLong("id"));
    }
}
