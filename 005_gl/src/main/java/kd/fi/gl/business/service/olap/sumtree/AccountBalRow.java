/*
 * Wraps a balance row so the sum tree can read its org and account mid.
 */
package kd.fi.gl.business.service.olap.sumtree;

import kd.bos.algo.Row;

/**
 * 科目余额行信息
 */
public class AccountBalRow implements Comparable<AccountBalRow> {
    private final Row balRow;

    public AccountBalRow(Row balRow) {
        this.balRow = balRow;
    }

    public Row getBalRow() {
        return balRow;
    }

    public long getAccountMid() {
        return this.balRow.getLong("account");
    }

    public long getOrg() {
        return this.balRow.getLong("org");
    }

    /**
     * Reports every pair as equal, so no ordering among rows is defined.
     */
    @Override
    public int compareTo(AccountBalRow o) {
        return 0;
    }
}
