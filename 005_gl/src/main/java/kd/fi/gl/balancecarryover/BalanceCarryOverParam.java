/*
 * Holds the settings of a balance carry-over run: organization, book type, account table, period,
 * local currency, three assist-mismatch switches and a display switch. Together with a report
 * filter, it turns them into query filters for common assists. getComAssistFiltersForBal reads the
 * account table, organization and filter, so those should be set first; otherwise it works with id
 * 0 and a null filter.
 */
package kd.fi.gl.balancecarryover;

import java.util.Collections;
import java.util.List;

import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;

public class BalanceCarryOverParam {
    private long org;
    private long bookType;
    private long accountTable;
    private long period;
    private long currencyLocal;
    /**
     * 辅助项-父级增加叶子
     */
    private boolean hasTreeBaseAddLeafType = false;
    /**
     * 辅助项-删除
     */
    private boolean hasDeleteAssType = false;
    /**
     * 辅助项-增加必录
     */
    private boolean hasAddMustInputAssType = false;

    private boolean showByActDC = false;

    /**
     * Has no getter; only getComAssistFiltersForBal reads it.
     */
    private FilterInfo filterInfo;

    public long getOrg() {
        return this.org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public long getBookType() {
        return this.bookType;
    }

    public void setBookType(long bookType) {
        this.bookType = bookType;
    }

    public long getAccountTable() {
        return this.accountTable;
    }

    public void setAccountTable(long accountTable) {
        this.accountTable = accountTable;
    }

    public long getPeriod() {
        return this.period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public long getCurrencyLocal() {
        return this.currencyLocal;
    }

    public void setCurrencyLocal(long currencyLocal) {
        this.currencyLocal = currencyLocal;
    }

    public boolean isHasTreeBaseAddLeafType() {
        return this.hasTreeBaseAddLeafType;
    }

    public void setHasTreeBaseAddLeafType(boolean hasTreeBaseAddLeafType) {
        this.hasTreeBaseAddLeafType = hasTreeBaseAddLeafType;
    }

    public boolean isHasDeleteAssType() {
        return this.hasDeleteAssType;
    }

    public void setHasDeleteAssType(boolean hasDeleteAssType) {
        this.hasDeleteAssType = hasDeleteAssType;
    }

    public boolean isHasAddMustInputAssType() {
        return this.hasAddMustInputAssType;
    }

    public void setHasAddMustInputAssType(boolean hasAddMustInputAssType) {
        this.hasAddMustInputAssType = hasAddMustInputAssType;
    }

    public boolean isShowByActDC() {
        return this.showByActDC;
    }

    public void setShowByActDC(boolean showByActDC) {
        this.showByActDC = showByActDC;
    }

    public void setFilterInfo(FilterInfo filterInfo) {
        this.filterInfo = filterInfo;
    }

    public List<QFilter> getComAssistFiltersForBal() {
        // Looks up the common assist table by the account table id, then passes it to the service
        // with the single-organization list, the stored filter, an identity function and the field
        // name masterid.
        return ComAssistTableService.getComAssistFilters(ComAssistTable.get(Long.valueOf(getAccountTable())), getOrgs(), this.filterInfo, key -> key, "masterid");
    }

    public List<Long> getOrgs() {
        // Always a one-element immutable list holding the org id; adding to it throws
        // UnsupportedOperationException.
        return Collections.singletonList(org);
    }

    @Override
    public String toString() {
        // Lists every field except filterInfo.
        return "BalanceCarryOverParam{" +
                "org=" + org +
                ", bookType=" + bookType +
                ", accountTable=" + accountTable +
                ", period=" + period +
                ", currencyLocal=" + currencyLocal +
                ", hasTreeBaseAddLeafType=" + hasTreeBaseAddLeafType +
                ", hasDeleteAssType=" + hasDeleteAssType +
                ", hasAddMustInputAssType=" + hasAddMustInputAssType +
                ", showByActDC=" + showByActDC +
                '}';
    }
}
