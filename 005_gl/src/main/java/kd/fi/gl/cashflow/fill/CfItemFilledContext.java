/*
 * Carries what one cash-flow item filling run needs, handed from the designate form to a
 * CfItemFilledStrategy. An instance comes only from build() and is filled with setters that return
 * the same instance, so calls can be chained. Nothing is checked or defaulted: unset object fields
 * read as null, curIndex as 0 and newDesignate as false. The context holds the caller's objects as
 * given, so changes to the model, cache, id set or result are seen on both sides.
 */
package kd.fi.gl.cashflow.fill;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.util.cashflow.FilterContext;

/**
 * 现金流量项目填充上下文: what the designate form hands to a filling strategy — the form's model and
 * cache, the current row, the chosen cash-flow item with its assist group, the vouchers and filters in
 * scope and the result to report back. Built with chained setters.
 */
public class CfItemFilledContext {

    private String pageId;
    private IPageCache pageCache;
    private IDataModel model;
    /**
     * CfItemFilledUtil.getOpDesc puts this in front of "account" to name the model field it reads,
     * so prefix p reads field p + "account".
     */
    private String prefix;
    /**
     * The model row that getOpDesc reads, together with the prefix.
     */
    private int curIndex;
    private String acctN;
    private FilterContext filterContext;
    /**
     * The chosen cash-flow item id paired with its assist group id.
     */
    private Pair<Long, Long> cfItemIdToAssgrpId;
    private Map<Long, List<Long>> cashFlowItemByPeriodMap;
    private boolean newDesignate;
    private QFilter filterNew;
    private QFilter extFilter;
    /**
     * addBatchLog logs the size of this set as the voucher count; null counts as zero.
     */
    private Set<Long> voucherIds;
    /**
     * addBatchLog takes its message from here; a null result logs empty text.
     */
    private CfItemUpdateResult result;

    /**
     * Private, so instances are made only through build().
     */
    private CfItemFilledContext() {
    }

    public static CfItemFilledContext build() {
        return new CfItemFilledContext();
    }

    public String getPageId() {
        return pageId;
    }

    public CfItemFilledContext setPageId(String pageId) {
        this.pageId = pageId;
        return this;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public CfItemFilledContext setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
        return this;
    }

    public IDataModel getModel() {
        return model;
    }

    public CfItemFilledContext setModel(IDataModel model) {
        this.model = model;
        return this;
    }

    public String getPrefix() {
        return prefix;
    }

    public CfItemFilledContext setPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public int getCurIndex() {
        return curIndex;
    }

    public CfItemFilledContext setCurIndex(int curIndex) {
        this.curIndex = curIndex;
        return this;
    }

    public String getAcctN() {
        return acctN;
    }

    public CfItemFilledContext setAcctN(String acctN) {
        this.acctN = acctN;
        return this;
    }

    public FilterContext getFilterContext() {
        return filterContext;
    }

    public CfItemFilledContext setFilterContext(FilterContext filterContext) {
        this.filterContext = filterContext;
        return this;
    }

    public Pair<Long, Long> getCfItemIdToAssgrpId() {
        return cfItemIdToAssgrpId;
    }

    public CfItemFilledContext setCfItemIdToAssgrpId(Pair<Long, Long> cfItemIdToAssgrpId) {
        this.cfItemIdToAssgrpId = cfItemIdToAssgrpId;
        return this;
    }

    public Map<Long, List<Long>> getCashFlowItemByPeriodMap() {
        return cashFlowItemByPeriodMap;
    }

    public CfItemFilledContext setCashFlowItemByPeriodMap(Map<Long, List<Long>> cashFlowItemByPeriodMap) {
        this.cashFlowItemByPeriodMap = cashFlowItemByPeriodMap;
        return this;
    }

    public boolean isNewDesignate() {
        return newDesignate;
    }

    public CfItemFilledContext setNewDesignate(boolean newDesignate) {
        this.newDesignate = newDesignate;
        return this;
    }

    public QFilter getFilterNew() {
        return filterNew;
    }

    public CfItemFilledContext setFilterNew(QFilter filterNew) {
        this.filterNew = filterNew;
        return this;
    }

    public QFilter getExtFilter() {
        return extFilter;
    }

    public CfItemFilledContext setExtFilter(QFilter extFilter) {
        this.extFilter = extFilter;
        return this;
    }

    public Set<Long> getVoucherIds() {
        return voucherIds;
    }

    public CfItemFilledContext setVoucherIds(Set<Long> voucherIds) {
        this.voucherIds = voucherIds;
        return this;
    }

    public CfItemUpdateResult getResult() {
        return result;
    }

    public CfItemFilledContext setResult(CfItemUpdateResult result) {
        this.result = result;
        return this;
    }
}
