/*
 * Holds the per-thread state of one account balance query batch. open() binds a new context to the
 * calling thread, getCurrent() finds it, and close() clears the cache and unbinds it. Org long
 * numbers, account tables, the profit account of each org and show-account mappings are loaded on
 * first use and kept for the batch. Two account tables are kept: the show table, which is the main
 * org's chart when several entity orgs are queried, and the entity orgs' own chart. Both are keyed
 * by masterid.
 */
package kd.fi.gl.report.accbalance.v2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.business.vo.account.AccountDataFactory;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.collect.CollectUtils;
import kd.fi.gl.report.accbalance.v2.collect.OrgTreeInfo;
import kd.fi.gl.report.accbalance.v2.collect.TotalCollectService;
import kd.fi.gl.report.accbalance.v2.collect.TreeNodeUtil;
import kd.fi.gl.report.accbalance.v2.model.AccBalBatchRow;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.report.accbalance.v2.model.StateChart;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.vo.RateBean;

/**
 * 科目余额表一个批次查询的线程内状态：open() 绑定到当前线程，close() 解除，须在 try-with-resources 中使用。
 * 科目按“显示科目表”（多主体时为主组织的科目表，否则为核算组织的科目表）和核算组织的科目分别缓存。
 */
public class AccBalQueryContext implements AutoCloseable {

    /**
     * Each thread sees only the context it opened.
     */
    private static final ThreadLocal<AccBalQueryContext> current = new ThreadLocal<>();
    private static final char ACCT_SEPARATOR = '_';
    private static final char ORG_SEPARATOR = '!';
    /**
     * Also split on commas and spaces to name the fields of AccountDataFactory.
     */
    private static final String ACCT_FIELDS = "id, masterid, longnumber, level, isleaf, dc, isqty, isassist";

    private final MulOrgQPRpt queryParam;
    private final AccBalBatchRow batchRow;
    private final RowLimitManager rowLimit;
    private final RowIdGenerator rowIdGenerator;
    private final TotalCollectService totalCollectService;
    private final StateChart stateChart;
    /**
     * A general cache keyed by caller-chosen ints; it lives only until close().
     */
    private final Map<Integer, Object> objCache = new HashMap<>(64);

    private String queryId;
    private OrgTreeInfo orgTreeInfo;
    private int minParentLevel;
    private Map<String, Long> orgLongNum2IdMap;
    private Map<Long, String> orgId2LongNum;
    private Set<Long> entityOrgIdSet;
    private List<Function<BalanceRow, BigDecimal>> checkAmtGetters;

    // 显示科目表：masterid -> 科目，长编码 -> masterid
    private Map<Long, AccountDataFactory.AccountData> showAcctByMid;
    private Map<String, Long> showLongNum2Mid;
    // 核算组织科目：masterid -> 科目
    private Map<Long, AccountDataFactory.AccountData> eOrgAcctByMid;
    // 核算组织科目 masterid -> 显示科目 (masterid, 长编码)
    private final Map<Long, Tuple<Long, String>> showAcctCache = new HashMap<>(64);
    // 组织 -> 本年利润科目 masterid
    private Map<Long, Long> profitAcctMap;

    private AccBalQueryContext(MulOrgQPRpt queryParam, AccBalBatchRow batchRow, RowLimitManager rowLimit,
                               RowIdGenerator rowIdGenerator, TotalCollectService totalCollectService) {
        this.queryParam = queryParam;
        this.batchRow = batchRow;
        this.rowLimit = rowLimit;
        this.rowIdGenerator = rowIdGenerator;
        this.totalCollectService = totalCollectService;
        this.stateChart = new StateChart(queryParam);
    }

    /**
     * Replaces any context already bound to this thread.
     */
    public static AccBalQueryContext open(MulOrgQPRpt queryParam, AccBalBatchRow batchRow, RowLimitManager rowLimit,
                                         RowIdGenerator rowIdGenerator, TotalCollectService totalCollectService) {
        // The previous context is neither closed nor cleared; it just stops being reachable from
        // this thread.
        AccBalQueryContext context = new AccBalQueryContext(queryParam, batchRow, rowLimit, rowIdGenerator,
                totalCollectService);
        current.set(context);
        return context;
    }

    /**
     * Null when no context is open on this thread.
     */
    public static AccBalQueryContext getCurrent() {
        return current.get();
    }

    @Override
    public void close() {
        objCache.clear();
        current.remove();
    }

    public MulOrgQPRpt getQueryParam() {
        return queryParam;
    }

    public StateChart getStateChart() {
        return stateChart;
    }

    public RowLimitManager getRowLimit() {
        return rowLimit;
    }

    public TotalCollectService getTotalCollectService() {
        return totalCollectService;
    }

    public int nextRowId() {
        return rowIdGenerator.next();
    }

    public String getQueryId() {
        return queryId;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    @SuppressWarnings("unchecked")
    public <T> T getFromCache(int key, Supplier<T> creator) {
        // Each creator runs once per key while it returns non-null; a null result is not stored,
        // so the creator runs again on the next call.
        return (T) objCache.computeIfAbsent(key, k -> creator.get());
    }

    public long getQueryYear() {
        return GLUtil.getYear(queryParam.getEndPeriod());
    }

    public List<String> getCommonAssistKeys() {
        return queryParam.getCommonAssistKeys();
    }

    public List<Function<BalanceRow, BigDecimal>> getCheckAmtGetters() {
        // Built on the first call and reused for the whole batch.
        if (checkAmtGetters == null) {
            checkAmtGetters = CollectUtils.getCheckAmtGetters(queryParam);
        }
        return checkAmtGetters;
    }

    /**
     * 报告币汇率：按本位币取；不显示报告币时为 null
     */
    public RateBean getRptRate() {
        if (!queryParam.isShowRpt() || queryParam.getRateMap() == null) {
            return null;
        }
        // Picks the rate for the query's base currency; the result is null if the rate map has no
        // entry for it.
        return queryParam.getRateMap().get(queryParam.getCurLocal());
    }

    // ---------------- 组织 ----------------

    /**
     * 本批次的核算组织；返回的集合即上下文持有的集合
     */
    public Set<Long> getEntityOrgIdSet() {
        // Falls back to every entity org of the query when the batch has no org list or an empty
        // one.
        if (entityOrgIdSet == null) {
            List<Long> batchOrgs = batchRow == null ? null : batchRow.getOrgIds();
            entityOrgIdSet = batchOrgs == null || batchOrgs.isEmpty()
                    ? new HashSet<>(queryParam.getAllEntityOrgSet()) : new HashSet<>(batchOrgs);
        }
        return entityOrgIdSet;
    }

    public long getLocalCurr(long orgId) {
        // Orgs missing from the currency map use the query's base currency.
        Long curr = queryParam.getOrgCurMap().get(orgId);
        return curr == null ? queryParam.getCurLocal() : curr;
    }

    public OrgTreeInfo getOrgTreeInfo() {
        return orgTreeInfo;
    }

    public void setOrgTreeInfo(OrgTreeInfo orgTreeInfo) {
        this.orgTreeInfo = orgTreeInfo;
    }

    public int getMinParentLevel() {
        return minParentLevel;
    }

    public void setMinParentLevel(int minParentLevel) {
        this.minParentLevel = minParentLevel;
    }

    public void setOrgLongNum2IdMap(Map<String, Long> orgLongNum2IdMap) {
        this.orgLongNum2IdMap = orgLongNum2IdMap;
    }

    public Long getOrgIdByLongNum(String orgLongNum) {
        if (orgLongNum2IdMap == null) {
            // The map is fixed on the first call, so setOrgTreeInfo must come before that call for
            // the tree's map to be used.
            orgLongNum2IdMap = orgTreeInfo != null ? orgTreeInfo.getThree().item3 : new HashMap<>();
        }
        Long orgId = orgLongNum2IdMap.get(orgLongNum);
        // Misses are looked up in the org view only when there is no tree info.
        if (orgId == null && orgTreeInfo == null) {
            orgId = TreeNodeUtil.getOrgNum2IdMap(queryParam.getOrgViewId(), Collections.singleton(orgLongNum))
                    .get(orgLongNum);
            if (orgId != null) {
                orgLongNum2IdMap.put(orgLongNum, orgId);
            }
        }
        return orgId;
    }

    public String getEntityOrgLongNum(long orgId) {
        if (orgId2LongNum == null) {
            // When the map comes from the org tree info, lookups that miss are added into that
            // same map.
            if (orgTreeInfo != null) {
                orgId2LongNum = orgTreeInfo.getThree().item1;
            } else {
                Set<Long> orgs = new HashSet<>(getEntityOrgIdSet());
                orgs.addAll(queryParam.getOrgs());
                orgId2LongNum = TreeNodeUtil.getOrgLongNums(queryParam.getOrgViewId(), orgs);
            }
        }
        String longNum = orgId2LongNum.get(orgId);
        if (longNum == null) {
            // Orgs outside the first set are looked up one at a time and then cached.
            longNum = TreeNodeUtil.getOrgLongNums(queryParam.getOrgViewId(), Collections.singleton(orgId)).get(orgId);
            if (longNum != null) {
                orgId2LongNum.put(orgId, longNum);
            }
        }
        return longNum;
    }

    public int getOrgLevelById(long orgId) {
        String longNum = getEntityOrgLongNum(orgId);
        // An org with no long number counts as level 0.
        return longNum == null ? 0 : TreeNodeUtil.getLongNumLevel(longNum, ORG_SEPARATOR);
    }

    // ---------------- 科目 ----------------

    /**
     * 本批次的科目 masterid；为空时不按科目过滤
     */
    public List<Long> getAcctMids() {
        List<Long> mids = batchRow == null ? null : batchRow.getAcctMids();
        // An empty list means no account filter, as getLongNum2MidTreeMap and isQueryProfitAcct
        // read it.
        return mids == null ? new ArrayList<>() : mids;
    }

    private boolean isMultiEntity() {
        List<Long> entityOrgs = queryParam.getAllEntityOrgs();
        // The query is single-entity only when there is exactly one entity org and it is the main
        // org; an empty list counts as multi-entity.
        return entityOrgs.size() != 1 || entityOrgs.get(0) != queryParam.getPorg();
    }

    /**
     * Accounts are keyed by masterid, so a later row with the same masterid replaces an earlier
     * one.
     */
    private Map<Long, AccountDataFactory.AccountData> loadAccounts(List<Long> orgs, Map<String, Long> longNum2Mid) {
        Map<Long, AccountDataFactory.AccountData> res = new HashMap<>(256);
        AccountDataFactory factory = new AccountDataFactory(ACCT_FIELDS.split(",\\s*"));
        try (DataSet ds = RptAccountServiceHelper.queryAccountData(orgs, queryParam.getAccountTable(),
                queryParam.getEndPeriod(), ACCT_FIELDS, null, null)) {
            for (Row row : ds) {
                AccountDataFactory.AccountData acct = factory.createFromDataRow(row);
                res.put(acct.getMId(), acct);
                if (longNum2Mid != null) {
                    longNum2Mid.put(acct.getLongNum(), acct.getMId());
                }
            }
        }
        return res;
    }

    /**
     * showAcctByMid works as the loaded flag, so both tables are filled together on the first
     * account lookup.
     */
    private void initAccounts() {
        if (showAcctByMid != null) {
            return;
        }
        showLongNum2Mid = new HashMap<>(256);
        List<Long> entityOrgs = queryParam.getAllEntityOrgs();
        if (isMultiEntity()) {
            showAcctByMid = loadAccounts(Collections.singletonList(queryParam.getPorg()), showLongNum2Mid);
            eOrgAcctByMid = loadAccounts(entityOrgs, null);
        } else {
            showAcctByMid = loadAccounts(entityOrgs, showLongNum2Mid);
            // In the single-entity case both fields point to one map, and getShowAcctMidAndLongNum
            // tests for that by identity.
            eOrgAcctByMid = showAcctByMid;
        }
    }

    public AccountDataFactory.AccountData getAccountData(Long acctMid) {
        initAccounts();
        // The entity org's own account is used first, then the show table's.
        AccountDataFactory.AccountData acct = eOrgAcctByMid.get(acctMid);
        return acct != null ? acct : showAcctByMid.get(acctMid);
    }

    public String getLongNumByMid(long acctMid) {
        AccountDataFactory.AccountData acct = getAccountData(acctMid);
        // An unknown masterid gives an empty long number.
        return acct == null ? "" : acct.getLongNum();
    }

    public String getAcctLongNumByEntityOrgMid(long acctMid) {
        initAccounts();
        AccountDataFactory.AccountData acct = eOrgAcctByMid.get(acctMid);
        return acct == null ? getLongNumByMid(acctMid) : acct.getLongNum();
    }

    public String getAcctDcByMid(long acctMid) {
        AccountDataFactory.AccountData acct = getAccountData(acctMid);
        // An unknown account defaults to direction "1".
        return acct == null ? "1" : acct.getDc();
    }

    public Long getAcctIdByMid(long acctMid) {
        AccountDataFactory.AccountData acct = getAccountData(acctMid);
        // An unknown account gives id 0.
        return acct == null ? 0L : acct.getId();
    }

    public Long getAcctMidByLongNum(String acctLongNum) {
        initAccounts();
        Long mid = showLongNum2Mid.get(acctLongNum);
        // A long number missing from the show table gives 0, which callers treat as no show
        // account.
        return mid == null ? 0L : mid;
    }

    /**
     * 核算组织科目对应的显示科目：深于查询级次的科目（不只显示明细科目时）取其在查询级次的上级科目；多主体时按长编码向上找到主组织科目表中的科目
     */
    public Tuple<Long, String> getShowAcctMidAndLongNum(long acctMid) {
        // Results are cached per masterid for the whole batch.
        return showAcctCache.computeIfAbsent(acctMid, mid -> {
            initAccounts();
            String longNum = getAcctLongNumByEntityOrgMid(mid);
            int showLevel = queryParam.getAccountLevel();
            // If only accounts up to the query level are shown, an account at or below that level
            // is cut to its ancestor at level showLevel-1. For example, with showLevel 3 it is cut
            // to level index 2.
            if (!queryParam.isShowLeafAccount() && TreeNodeUtil.getLongNumLevel(longNum, ACCT_SEPARATOR) >= showLevel) {
                longNum = TreeNodeUtil.getSubLongNumByLevel(longNum, showLevel - 1, ACCT_SEPARATOR);
            } else if (showAcctByMid.containsKey(mid) && showAcctByMid == eOrgAcctByMid) {
                return new Tuple<>(mid, longNum);
            }
            String showNum = longNum;
            int level = TreeNodeUtil.getLongNumLevel(showNum, ACCT_SEPARATOR);
            // Walks up one level at a time until the show table has the long number; if no level
            // matches, the account keeps its own masterid and long number.
            while (!showLongNum2Mid.containsKey(showNum) && level > 0) {
                level--;
                showNum = TreeNodeUtil.getSubLongNumByLevel(longNum, level, ACCT_SEPARATOR);
            }
            Long showMid = showLongNum2Mid.get(showNum);
            return showMid == null ? new Tuple<>(mid, longNum) : new Tuple<>(showMid, showNum);
        });
    }

    /**
     * 显示科目长编码下（含自身）的核算组织科目 masterid
     */
    public List<Long> getEOrgAcctMidsByLongNum(String acctLongNum) {
        initAccounts();
        List<Long> res = new ArrayList<>();
        // Adding the separator keeps a longer code that merely starts with the same digits out:
        // 1001 matches 1001_01 but not 10011.
        String prefix = acctLongNum + ACCT_SEPARATOR;
        for (AccountDataFactory.AccountData acct : eOrgAcctByMid.values()) {
            String longNum = acct.getLongNum();
            if (longNum != null && (longNum.equals(acctLongNum) || longNum.startsWith(prefix))) {
                res.add(acct.getMId());
            }
        }
        return res;
    }

    /**
     * 科目级次在查询级次内，或者显示明细科目时为明细科目
     */
    public boolean needShowAcctNum(String acctLongNum) {
        if (acctLongNum == null) {
            return false;
        }
        // The long number level counts from 0, so it is raised by one before being compared with
        // the query's account level.
        int level = TreeNodeUtil.getLongNumLevel(acctLongNum, ACCT_SEPARATOR) + 1;
        if (level <= queryParam.getAccountLevel()) {
            return true;
        }
        // Below the query level, an account is shown only when leaf accounts are shown and the
        // show table marks it as a leaf.
        return queryParam.isShowLeafAccount() && isLeafAcct(acctLongNum);
    }

    /**
     * 辅助核算明细只在明细科目上显示
     */
    public boolean needShowAssist(String acctLongNum) {
        return acctLongNum != null && isLeafAcct(acctLongNum) && needShowAcctNum(acctLongNum);
    }

    private boolean isLeafAcct(String acctLongNum) {
        initAccounts();
        Long mid = showLongNum2Mid.get(acctLongNum);
        if (mid == null) {
            return false;
        }
        // A long number found in showLongNum2Mid always has its masterid in showAcctByMid, since
        // loadAccounts fills both from the same rows.
        Boolean leaf = showAcctByMid.get(mid).isLeaf();
        return leaf != null && leaf;
    }

    /**
     * 本批次的明细科目及其上级科目（不只显示明细科目时，科目树的行先上级后下级）：长编码 -> 显示科目 masterid，按长编码排序；调用方会逐个取出
     */
    public TreeMap<String, Long> getLongNum2MidTreeMap() {
        TreeMap<String, Long> res = new TreeMap<>();
        List<Long> mids = getAcctMids();
        if (mids.isEmpty()) {
            AcctLevelTree.create(queryParam).getLeafLongNum2Mid().forEach((longNum, eOrgMids) -> {
                Long mid = getAcctMidByLongNum(longNum);
                // A leaf with no show account takes the show account of its first entity org
                // masterid.
                if (mid == 0L && !eOrgMids.isEmpty()) {
                    mid = getShowAcctMidAndLongNum(eOrgMids.get(0)).item1;
                }
                res.put(longNum, mid);
            });
        } else {
            for (Long mid : mids) {
                Tuple<Long, String> show = getShowAcctMidAndLongNum(mid);
                res.put(show.item2, show.item1);
            }
        }
        // Parents are added only when not showing just leaf accounts. The keys are copied first
        // because the loop adds to the map it reads.
        for (String longNum : queryParam.isShowLeafAccount() ? new ArrayList<String>() : new ArrayList<>(res.keySet())) {
            for (int level = TreeNodeUtil.getLongNumLevel(longNum, ACCT_SEPARATOR) - 1; level >= 0; level--) {
                String parent = TreeNodeUtil.getSubLongNumByLevel(longNum, level, ACCT_SEPARATOR);
                // A parent missing from the show table is still added, with masterid 0. The string
                // order of the TreeMap puts each parent before its children.
                res.putIfAbsent(parent, getAcctMidByLongNum(parent));
            }
        }
        return res;
    }

    // ---------------- 损益 ----------------

    private Map<Long, Long> getProfitAcctMap() {
        // Uses the entity org set as it stands on the first call; later changes to that set are
        // not picked up.
        if (profitAcctMap == null) {
            profitAcctMap = new HashMap<>(8);
            QFilter[] filters = new QFilter[]{new QFilter("org", "in", getEntityOrgIdSet()),
                    new QFilter("booktype", "=", queryParam.getBookType())};
            try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_accountbook",
                    "org, yearprofitacct.masterid profitacct", filters, null)) {
                for (Row row : ds) {
                    Long acct = row.getLong("profitacct");
                    // Books with no profit account, or a 0 one, are skipped. If an org has several
                    // books, the last row read wins.
                    if (acct != null && acct != 0L) {
                        profitAcctMap.put(row.getLong("org"), acct);
                    }
                }
            }
        }
        return profitAcctMap;
    }

    /**
     * 组织的本年利润科目 masterid，没有时为 0
     */
    public long getProfitAcct(long orgId) {
        Long acct = getProfitAcctMap().get(orgId);
        return acct == null ? 0L : acct;
    }

    public boolean hasProfitAcct(long orgId) {
        return getProfitAcct(orgId) != 0L;
    }

    /**
     * 本批次的科目范围包含某个组织的本年利润科目时才查询其损益初始数
     */
    public boolean isQueryProfitAcct() {
        List<Long> mids = getAcctMids();
        for (Long profitAcct : getProfitAcctMap().values()) {
            // With no account filter, any org having a profit account is enough; with no profit
            // accounts at all, the result is false.
            if (mids.isEmpty() || mids.contains(profitAcct)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 启用期间在查询年度、且不晚于查询终止期间的组织，其损益类科目初始数计入
     */
    public List<Long> getPLInitOrgs() {
        List<Long> res = new ArrayList<>();
        long queryYear = getQueryYear();
        Map<Long, Long> orgStartPeriodMap = queryParam.getOrgStartPeriodMap();
        for (Long orgId : getEntityOrgIdSet()) {
            Long startPeriod = orgStartPeriodMap.get(orgId);
            // The org must start in the query year, no later than the end period; starting in
            // period 3 of that year with the query ending in period 5 qualifies.
            if (startPeriod != null && GLUtil.getYear(startPeriod) == queryYear
                    && startPeriod <= queryParam.getEndPeriod()) {
                res.add(orgId);
            }
        }
        return res;
    }

    /**
     * 损益初始数中的本年累计：查询起始期间与终止期间在同一年度时计入本年累计
     */
    public boolean isQueryInitYearAmount() {
        // False when the query starts in an earlier year than it ends.
        return GLUtil.getYear(queryParam.getStartPeriod()) == getQueryYear();
    }
}
