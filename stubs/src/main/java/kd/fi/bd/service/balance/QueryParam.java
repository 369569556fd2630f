// Stand-in for the platform type kd.fi.bd.service.balance.QueryParam: not the real platform, only what the general ledger calls.
package kd.fi.bd.service.balance;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class QueryParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private QFilter accountFilter;
    private List<QFilter> customFilter = new java.util.ArrayList<>();
    private boolean specialAccount;
    private long accountVersionPeriodId;
    private boolean addAmountFilter;
    private Set<Long> assGrpIds;
    private transient MainEntityType balEntityType;
    private Long[] currencyIds;
    private Long[] measureUnitIds;
    private boolean onlyLeafAcctBal;
    private boolean substractPL;
    private boolean sumAssgrp;
    private boolean zeroAmtNoDisplay;
    private boolean zeroBalNoDisplay;

    public QFilter getAccountFilter() {
        return accountFilter;
    }

    public void setAccountFilter(QFilter accountFilter) {
        this.accountFilter = accountFilter;
    }

    public List<QFilter> getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(List<QFilter> customFilter) {
        this.customFilter = customFilter;
    }

    public boolean isSpecialAccount() {
        return specialAccount;
    }

    public void setSpecialAccount(boolean specialAccount) {
        this.specialAccount = specialAccount;
    }

    public long getAccountVersionPeriodId() {
        return accountVersionPeriodId;
    }

    public void setAccountVersionPeriodId(long accountVersionPeriodId) {
        this.accountVersionPeriodId = accountVersionPeriodId;
    }

    public boolean isAddAmountFilter() {
        return addAmountFilter;
    }

    public void setAddAmountFilter(boolean addAmountFilter) {
        this.addAmountFilter = addAmountFilter;
    }

    public Set<Long> getAssGrpIds() {
        return assGrpIds;
    }

    public void setAssGrpIds(Set<Long> assGrpIds) {
        this.assGrpIds = assGrpIds;
    }

    public MainEntityType getBalEntityType() {
        return balEntityType;
    }

    public void setBalEntityType(MainEntityType balEntityType) {
        this.balEntityType = balEntityType;
    }

    public Long[] getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Long[] currencyIds) {
        this.currencyIds = currencyIds;
    }

    public Long[] getMeasureUnitIds() {
        return measureUnitIds;
    }

    public void setMeasureUnitIds(Long[] measureUnitIds) {
        this.measureUnitIds = measureUnitIds;
    }

    public boolean isOnlyLeafAcctBal() {
        return onlyLeafAcctBal;
    }

    public void setOnlyLeafAcctBal(boolean onlyLeafAcctBal) {
        this.onlyLeafAcctBal = onlyLeafAcctBal;
    }

    public boolean isSubstractPL() {
        return substractPL;
    }

    public void setSubstractPL(boolean substractPL) {
        this.substractPL = substractPL;
    }

    public boolean isSumAssgrp() {
        return sumAssgrp;
    }

    public void setSumAssgrp(boolean sumAssgrp) {
        this.sumAssgrp = sumAssgrp;
    }

    public boolean isZeroAmtNoDisplay() {
        return zeroAmtNoDisplay;
    }

    public void setZeroAmtNoDisplay(boolean zeroAmtNoDisplay) {
        this.zeroAmtNoDisplay = zeroAmtNoDisplay;
    }

    public boolean isZeroBalNoDisplay() {
        return zeroBalNoDisplay;
    }

    public void setZeroBalNoDisplay(boolean zeroBalNoDisplay) {
        this.zeroBalNoDisplay = zeroBalNoDisplay;
    }
}
