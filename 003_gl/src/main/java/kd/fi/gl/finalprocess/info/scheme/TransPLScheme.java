/*
 * Wraps the account book of a profit-and-loss transfer scheme and reads the org, book type and
 * current period from it.
 */
package kd.fi.gl.finalprocess.info.scheme;

import kd.fi.gl.accsys.AccountBookInfo;

/**
 * A profit-and-loss transfer scheme of one account book.
 */
public class TransPLScheme {

    private final AccountBookInfo accountBookInfo;

    public TransPLScheme(AccountBookInfo accountBookInfo) {
        this.accountBookInfo = accountBookInfo;
    }

    public AccountBookInfo getAccountBookInfo() {
        return accountBookInfo;
    }

    /**
     * Without an account book, each id getter returns 0 instead of failing.
     */
    public long getOrgId() {
        return accountBookInfo == null ? 0L : accountBookInfo.getOrgId();
    }

    public long getBookTypeId() {
        return accountBookInfo == null ? 0L : accountBookInfo.getBookTypeId();
    }

    public long getCurPeriodId() {
        return accountBookInfo == null ? 0L : accountBookInfo.getCurPeriodId();
    }
}
