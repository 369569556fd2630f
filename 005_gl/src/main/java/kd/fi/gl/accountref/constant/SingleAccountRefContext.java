/*
 * Holds the working state for one organisation within an account-reference run. It wraps an
 * AccountRefContext and forwards its organisation, book type, period, date, year, cross-year flag,
 * table reference and caches. It also owns its own collections: old balances, rows to insert,
 * update and delete, existing balances grouped by key, future balance keys, future period ids and
 * a map from voucher entry to assist group. Several instances may share one parent. In that case
 * the caches are shared, while each instance keeps its own collections. An AcctSumBalContext can
 * be attached, and isClosed changes only through setClosed.
 */
package kd.fi.gl.accountref.constant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.ext.fi.accountref.AccountTableRef;

/**
 * <p>单个财务组织的账户引用解析上下文信息</p>
 *
 * 
 */
public class SingleAccountRefContext {
    // 传入的旧科目ID
    private Set<Long> oldAcctIds;
    // 分录及其所属的辅助核算组合ID
    private Map<Long, Long> vchEntryAndAssgrpMap;
    // 父上下文信息
    private AccountRefContext parentContext;
    // 余额汇总上下文
    private AcctSumBalContext acctSumBalCtx;
    private static final int INIT_CAPACITY = 1024;
    // 已经存在的旧余额信息
    private Collection<AbstractBalData> oldBalDatas;
    // 待插入的余额信息
    private List<AbstractBalData> insertBalDatas;
    // 待变更的账户余额
    private List<AbstractBalData> updateBalDatas;
    // 待删除的账户余额
    private List<AbstractBalData> deleteBalDatas;
    //已经存在的与转换后科目的余额
    private Map<String, List<AbstractBalData>> existNewAcctBalDatas;
    //已经存在的需要转换的未来期间的余额
    private Set<String> existsFutureBalKeys;
    // 如果存在未来期间的需要汇总的余额则将涉及到的期间ID保存进来
    private Set<Long> futurePeriodIds;
    // 是否已关闭的标志
    private boolean isClosed;

    /**
     * The constructor leaves oldAcctIds and acctSumBalCtx null until their setters run. The parent
     * is stored as given; if it is null, every forwarding getter throws NullPointerException.
     */
    public SingleAccountRefContext(AccountRefContext accountRefContext) {
        this.vchEntryAndAssgrpMap = new HashMap<>(INIT_CAPACITY);
        this.oldBalDatas = new ArrayList<>(INIT_CAPACITY);
        this.insertBalDatas = new ArrayList<>(INIT_CAPACITY);
        this.updateBalDatas = new ArrayList<>(INIT_CAPACITY);
        this.deleteBalDatas = new ArrayList<>(INIT_CAPACITY);
        this.existNewAcctBalDatas = new HashMap<>(INIT_CAPACITY);
        this.existsFutureBalKeys = new HashSet<>(INIT_CAPACITY);
        this.futurePeriodIds = new TreeSet<>();
        this.isClosed = false;
        this.parentContext = accountRefContext;
    }

    /**
     * Each forwarding getter reads the parent on every call, and nothing is copied into this
     * object.
     */
    public Long getOrgId() {
        return parentContext.getOrgId();
    }

    public Long getBookTypeId() {
        return parentContext.getBookTypeId();
    }

    public Long getPeriodId() {
        return parentContext.getPeriodId();
    }

    public Date getDate() {
        return parentContext.getDate();
    }

    public Long getPrePeriodId() {
        return parentContext.getPrePeriodId();
    }

    public boolean isCrossYear() {
        return parentContext.isCrossYear();
    }

    public int getPeriodYear() {
        return parentContext.getPeriodYear();
    }

    public AccountTableRef getAcctTblRef() {
        return parentContext.getAcctTblRef();
    }

    /**
     * Returns the set exactly as passed to setOldAccountIds, or null before that call.
     */
    public Set<Long> getOldAccountIds() {
        return oldAcctIds;
    }

    /**
     * Stores the caller's set itself, so the caller's later changes show here.
     */
    public void setOldAccountIds(Set<Long> accountIds) {
        this.oldAcctIds = accountIds;
    }

    public AssistCache getAssistCache() {
        return parentContext.getAssistCache();
    }

    public AccountCache getAccountCache() {
        return parentContext.getAccountCache();
    }

    /**
     * Returns the live collection, so callers iterating it see rows added afterwards through
     * addOldBalData.
     */
    public Collection<AbstractBalData> getOldBalDatas() {
        return oldBalDatas;
    }

    public void addOldBalData(AbstractBalData balData) {
        oldBalDatas.add(balData);
    }

    public List<AbstractBalData> getInsertBalDatas() {
        return insertBalDatas;
    }

    public void addInsertBalData(AbstractBalData balData) {
        insertBalDatas.add(balData);
    }

    public List<AbstractBalData> getUpdateBalDatas() {
        return updateBalDatas;
    }

    public void addUpdateBalData(AbstractBalData balData) {
        updateBalDatas.add(balData);
    }

    public List<AbstractBalData> getDeleteBalDatas() {
        return deleteBalDatas;
    }

    public void addDeleteBalData(AbstractBalData balData) {
        deleteBalDatas.add(balData);
    }

    public Map<String, List<AbstractBalData>> getAllExistNewAcctBalDatas() {
        return existNewAcctBalDatas;
    }

    /**
     * Grouping works as in AcctSumBalContext: a new key gets a list sized 8, and repeated rows
     * under one key are all kept.
     */
    public void addExistNewAcctBalDatas(String balKey, AbstractBalData balData) {
        List<AbstractBalData> balDatas = this.existNewAcctBalDatas
            .computeIfAbsent(balKey, k -> new ArrayList<>(8));
        balDatas.add(balData);
    }

    /**
     * Returns null, not an empty list, when no row was added under balKey, so callers must check
     * for null.
     */
    public List<AbstractBalData> getExistNewAcctBalDatas(String balKey) {
        return existNewAcctBalDatas.get(balKey);
    }

    /**
     * Backed by a HashSet, so adding the same key twice stores it once.
     */
    public void addExistsFutureBalKey(String balKey) {
        existsFutureBalKeys.add(balKey);
    }

    public Set<String> getExistsFutureBalKeys() {
        return existsFutureBalKeys;
    }

    public boolean isClosed() {
        return isClosed;
    }

    public void setClosed(boolean isClosed) {
        this.isClosed = isClosed;
    }

    /**
     * A live view of the map's values. Entries that share a group repeat its id, e.g. entries 1→10
     * and 2→10 give [10, 10].
     */
    public Collection<Long> getVchEntryAssgrps() {
        return vchEntryAndAssgrpMap.values();
    }

    public Long getAssgrpByVchEntry(Long vchEntryId) {
        return vchEntryAndAssgrpMap.get(vchEntryId);
    }

    /**
     * Putting the same entry id again overwrites the earlier group id.
     */
    public void addVchEntryAndAssgrpMap(Long vchEntryId, Long assgrpId) {
        this.vchEntryAndAssgrpMap.put(vchEntryId, assgrpId);
    }

    public Set<Long> getFuturePeriodIds() {
        return futurePeriodIds;
    }

    /**
     * Replacing the TreeSet with a non-sorted Set loses ascending id order.
     */
    public void setFuturePeriodIds(Set<Long> futurePeriodIds) {
        this.futurePeriodIds = futurePeriodIds;
    }

    /**
     * Only stores the reference. This object's own insert, update and delete lists stay separate
     * from the attached context's lists.
     */
    public void setAcctSumBalCtx(AcctSumBalContext acctSumBalCtx) {
        this.acctSumBalCtx = acctSumBalCtx;
    }

    public AcctSumBalContext getAcctSumBalCtx() {
        return acctSumBalCtx;
    }

}
