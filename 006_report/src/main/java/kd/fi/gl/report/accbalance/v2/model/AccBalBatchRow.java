/*
 * Describes one batch of an account balance batch query: the account numbers, account mids, org
 * ids and currency ids it covers, plus several boolean flags. Each field has a plain getter and
 * setter, and toString renders the whole row as JSON. The lists start empty and the flags start
 * false, except summaryBatch, which starts true.
 */
package kd.fi.gl.report.accbalance.v2.model;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.Collections;
import java.util.List;

import kd.fi.gl.report.batchquery.IBatchRow;
import kd.fi.gl.util.GLUtil;

public class AccBalBatchRow implements IBatchRow {
    private static final long serialVersionUID = 420891678828810106L;
    /**
     * The default lists are immutable empty lists, so callers replace a list through its setter
     * rather than adding to it.
     */
    private List<String> acctNums = Collections.emptyList();
    private List<Long> acctMids = Collections.emptyList();
    private List<Long> orgIds = Collections.emptyList();
    private List<Long> currencyIds = Collections.emptyList();
    private boolean totalBatch = false;
    private boolean noDataBatch = false;
    private boolean enableSubBatch = false;
    private boolean summaryBatch = true;
    private boolean lastSubBatch = false;

    /**
     * The getter and setter both map this flag to the JSON name "isSingleBatchRow", so a written
     * batch row reads back with the flag intact.
     */
    @JsonProperty
    private boolean singleBatchRow = false;

    @Override
    @JsonGetter("isSingleBatchRow")
    public boolean isSingleBatchRow() {
        return singleBatchRow;
    }

    public List<Long> getAcctMids() {
        return acctMids;
    }

    /**
     * The list is stored as given, not copied, so later changes the caller makes to it show up in
     * this row.
     */
    public void setAcctMids(List<Long> acctMids) {
        this.acctMids = acctMids;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public List<String> getAcctNums() {
        return acctNums;
    }

    public void setAcctNums(List<String> acctNums) {
        this.acctNums = acctNums;
    }

    public boolean isSummaryBatch() {
        return summaryBatch;
    }

    public void setSummaryBatch(boolean summaryBatch) {
        this.summaryBatch = summaryBatch;
    }

    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(List<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    @JsonSetter("isSingleBatchRow")
    public void setSingleBatchRow(boolean singleBatchRow) {
        this.singleBatchRow = singleBatchRow;
    }

    public boolean isNoDataBatch() {
        return noDataBatch;
    }

    public void setNoDataBatch(boolean noDataBatch) {
        this.noDataBatch = noDataBatch;
    }

    public boolean isEnableSubBatch() {
        return enableSubBatch;
    }

    public void setEnableSubBatch(boolean enableSubBatch) {
        this.enableSubBatch = enableSubBatch;
    }

    @Override
    public String toString() {
        return GLUtil.toJsonStr(this);
    }

    public boolean isTotalBatch() {
        return totalBatch;
    }

    public void setTotalBatch(boolean totalBatch) {
        this.totalBatch = totalBatch;
    }

    public boolean isLastSubBatch() {
        return lastSubBatch;
    }

    public void setLastSubBatch(boolean lastSubBatch) {
        this.lastSubBatch = lastSubBatch;
    }
}
