/*
 * Holds the inputs of a FiFo simulation: scene, organisation, book type, account table, account,
 * direction, dates, currencies and assistant-item filters. Each setter returns this so that calls
 * can be chained. buildCommonQFilter turns the four identifying ids into a query filter. Nothing
 * is validated, so unset ids stay 0 and unset dates and scene stay null.
 */
package kd.fi.gl.business.service.reciprocal.baldeduct;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.fi.gl.enums.FiFoSimulateCalScene;

public class FiFoSimulateParam {

    /*计算场景*/
    private FiFoSimulateCalScene scene;
    /*核算组织*/
    private long orgId;
    /*账簿类型*/
    private long bookTypeId;
    /*科目表*/
    private long acctTableId;
    /*科目*/
    private long accountId;
    /*方向*/
    private int acctDc;
    /*记账日期*/
    private Date bookedDate;
    /*过期日*/
    private Date expiredate;
    /*结果按过期日分组显示*/
    private boolean showByExpireDate;
    /*只针对此币别参与计算*/
    private Set<Long> currencyIds;
    /*核算同步币别*/
    protected boolean isSynCurrency;
    /*过滤辅助核算项*/
    private Map<String, Set<Long>> comAssistFilterMap = new HashMap<>(1);

    public long getOrgId() {
        return orgId;
    }

    public FiFoSimulateParam setOrgId(long orgId) {
        this.orgId = orgId;
        return this;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public FiFoSimulateParam setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
        return this;
    }

    public long getAcctTableId() {
        return acctTableId;
    }

    public FiFoSimulateParam setAcctTableId(long acctTableId) {
        this.acctTableId = acctTableId;
        return this;
    }

    public long getAccountId() {
        return accountId;
    }

    public FiFoSimulateParam setAccountId(long accountId) {
        this.accountId = accountId;
        return this;
    }

    public int getAcctDc() {
        return acctDc;
    }

    public FiFoSimulateParam setAcctDc(int acctDc) {
        this.acctDc = acctDc;
        return this;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public FiFoSimulateParam setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
        return this;
    }

    public Date getExpiredate() {
        return expiredate;
    }

    public FiFoSimulateParam setExpiredate(Date expiredate) {
        this.expiredate = expiredate;
        return this;
    }

    public boolean isShowByExpireDate() {
        return showByExpireDate;
    }

    public FiFoSimulateParam setShowByExpireDate(boolean showByExpireDate) {
        this.showByExpireDate = showByExpireDate;
        return this;
    }

    public Set<Long> getCurrencyIds() {
        // A null set is replaced by an empty one and stored. This getter therefore never returns
        // null, and later calls return that same set.
        if (Objects.isNull(currencyIds)) {
            currencyIds = new HashSet<>(0);
        }
        return currencyIds;
    }

    /**
     * Null is accepted here; the next call to getCurrencyIds turns it into an empty set.
     */
    public FiFoSimulateParam setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds;
        return this;
    }

    public boolean isSynCurrency() {
        return isSynCurrency;
    }

    /**
     * Writes the protected isSynCurrency field, which, unlike the private fields, is also visible
     * to subclasses and the package.
     */
    public FiFoSimulateParam setSynCurrency(boolean synCurrency) {
        isSynCurrency = synCurrency;
        return this;
    }

    public FiFoSimulateCalScene getScene() {
        return scene;
    }

    public FiFoSimulateParam setScene(FiFoSimulateCalScene scene) {
        this.scene = scene;
        return this;
    }

    /**
     * Returns the stored map itself rather than a copy, so changes the caller makes alter this
     * parameter's filter.
     */
    public Map<String, Set<Long>> getComAssistFilterMap() {
        return comAssistFilterMap;
    }

    /**
     * Replaces the map outright, even with null, rather than merging into the existing one.
     */
    public FiFoSimulateParam setComAssistFilterMap(Map<String, Set<Long>> comAssistFilterMap) {
        this.comAssistFilterMap = comAssistFilterMap;
        return this;
    }

    /**
     * Joins four equality conditions with AND on org, booktype, accounttable and account, reading
     * the ids at call time. An id that was never set contributes 0 to its condition. Scene,
     * direction, dates, currencies and assistant filters play no part in this filter.
     */
    public QFilter buildCommonQFilter() {
        QFilter filter = new QFilter("org", "=", this.getOrgId());
        filter.and(new QFilter("booktype", "=", this.getBookTypeId()));
        filter.and(new QFilter("accounttable", "=", this.getAcctTableId()));
        filter.and(new QFilter("account", "=", this.getAccountId()));
        return filter;
    }

    @Override
    public String toString() {
        // Leaves out comAssistFilterMap. It prints currencyIds as null if neither setCurrencyIds
        // nor getCurrencyIds has set the field.
        return "FiFoSimulateParam{" +
                "scene=" + scene +
                ", orgId=" + orgId +
                ", bookTypeId=" + bookTypeId +
                ", acctTableId=" + acctTableId +
                ", accountId=" + accountId +
                ", acctDc=" + acctDc +
                ", bookedDate=" + bookedDate +
                ", expiredate=" + expiredate +
                ", showByExpireDate=" + showByExpireDate +
                ", currencyIds=" + currencyIds +
                ", isSynCurrency=" + isSynCurrency +
                '}';
    }
}
