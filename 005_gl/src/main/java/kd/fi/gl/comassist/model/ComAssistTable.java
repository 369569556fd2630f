/*
 * Holds the common assist dimensions configured on one account table and answers queries over
 * them: lookup by key, the balanced subset, the reconciliation subset and the set used for group
 * totals. Instances are created per account table through get, which caches them per thread.
 * Lookups by organization and book type resolve the table through the accounting system book. The
 * static helpers find which tables apply to sets of organizations and book types, using a local
 * cache of every table with assist entries, and can pick the table with the most dimensions.
 */
package kd.fi.gl.comassist.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.model.schema.basedata.AccountTableSchema;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;

public class ComAssistTable {
    private final Long acctTableID;

    protected final List<CommonAssist> commonAssists;
    /**
     * Maps each assist key to its dimension; built once in the constructor and not changed
     * afterwards.
     */
    protected final Map<String, CommonAssist> comAssistIndexer;

    private static final AccountTableSchema schema = AccountTableSchema.instance;

    protected ComAssistTable(Long acctTableID) {
        this.acctTableID = acctTableID;
        this.commonAssists = CommonAssist.createComAssist(acctTableID);

        // Collectors.toMap throws IllegalStateException if two dimensions share a key, so keys
        // must be unique within a table.
        this.comAssistIndexer = getCommonAssists().stream().collect(Collectors.toMap(commonAssist -> commonAssist.key, commonAssist -> commonAssist));
    }

    /**
     * 根据标识key获取辅助核算项
     */
    public Optional<CommonAssist> getCommonAssist(String comAssistKey) {
        return Optional.ofNullable(this.comAssistIndexer.get(comAssistKey));
    }

    /**
     * 获取所有CommonAssist的标识key
     */
    public List<String> getAllCommonAssistKeys() {
        return this.commonAssists.stream().map(commonAssist -> commonAssist.key).collect(Collectors.toList());
    }

    /**
     * 获取按组汇总时所用的核算维度
     */
    public List<CommonAssist> getComAssistForGroup(boolean sumComAssist) {
        if (!sumComAssist) {
            return Collections.emptyList();
        }

        // The group uses all dimensions unless the bill parameter fi.gl.balance.sumallcomasist is
        // set to something other than true, with true as the default when unset; otherwise only
        // balanced dimensions are used.
        if (Boolean.parseBoolean(BillParamUtil.getBillParamValue("83bfebc8000017ac", "fi.gl.balance.sumallcomasist", Boolean.TRUE.toString()))) {
            return getCommonAssists();
        } else {
            return this.commonAssists.stream().filter(commonAssist -> commonAssist.isBalanced).collect(Collectors.toList());
        }
    }

    public List<String> getBalancedCommonAssistKeys() {
        return this.commonAssists.stream().filter(commonAssist -> commonAssist.isBalanced).map(commonAssist -> commonAssist.key).collect(Collectors.toList());
    }

    /**
     * The thread cache key holds the table id, so repeated calls on one thread for the same table
     * share one instance, while other threads build their own.
     */
    public static ComAssistTable get(Long acctTableID) {
        return (ComAssistTable) ThreadCache.get("CommonAssistTable#" + acctTableID, () -> new ComAssistTable(acctTableID), true);
    }

    public static Optional<ComAssistTable> get(Long org, Long bookType) {
        AccountBookInfo bookFromAccSys = AccSysUtil.getBookFromAccSys(org, bookType);
        // A missing book, or one with id 0, yields empty instead of a table.
        if (bookFromAccSys == null || bookFromAccSys.getId() == 0L) {
            return Optional.empty();
        }
        return Optional.ofNullable(get(bookFromAccSys.getAccountTableId()));
    }

    public static List<String> getMaxCommonAssistKeys() {
        // Counts the assist entries on every account table loaded from cache and produces keys
        // comassist1 to comassistN for the largest count N; a maximum of 3 gives comassist1,
        // comassist2 and comassist3, and no tables gives an empty list.
        List<String> keys = (List<String>) ThreadCache.get("CommonAssistTable#maxKeys", () -> {
            AccountTableSchema schema = AccountTableSchema.instance;
            Collection<DynamicObject> accTables = BusinessDataServiceHelper.loadFromCache(schema.entity, schema.isBalanced.toFullName(), new QFilter[0]).values();
            int maxSize = accTables.stream().mapToInt(dyo -> dyo.getDynamicObjectCollection(schema.comAssistEntry.toFullName()).size()).max()
                    .orElse(0);

            return IntStream.range(1, maxSize + 1).mapToObj(i -> "comassist" + i).collect(Collectors.toList());
        }, true);
        // Returns a copy so callers can modify the list without altering the thread-cached one.
        return new ArrayList<>(keys);
    }

    /**
     * Synchronized so one caller at a time can build the cache. It reads every distinct account
     * table id in t_bd_comassistentry and stores a table for each in the local cache. Later calls
     * return the stored map while it stays cached.
     */
    public static synchronized Map<Long, ComAssistTable> getAllFromCache() {
        CacheKey cacheKey = CacheKey.getCacheKey(CacheKeyPrefix.COMMON_ASSIST_CACHE, "getAllFromCache");
        Map<Long, ComAssistTable> cache = LocalCacheHelper.get(cacheKey, Map.class);
        if (cache == null) {
            try (DataSet dataSet = DB.queryDataSet(ComAssistTable.class.getName(), DBRoute.of("fi"), "select distinct fid from t_bd_comassistentry")) {
                cache = new ConcurrentHashMap<>(4);
                for (Row row : dataSet) {
                    Long id = row.getLong(0);
                    cache.put(id, ComAssistTable.get(id));
                }
            }
            LocalCacheHelper.put(cacheKey, cache);
        }
        return cache;
    }


    /**
     * 获取辅助核算项最多的科目表
     *
     * @return 辅助核算项最多的科目表
     */
    public static Optional<ComAssistTable> tryGetMaxComAssist(Set<Long> orgIds, Set<Long> bookTypeIds) {
        if (CollectionUtils.isEmpty(orgIds) || CollectionUtils.isEmpty(bookTypeIds)) {
            return Optional.empty();
        }
        PerformanceWatch watch = new PerformanceWatch(ComAssistTable.class, "ComAssistTable#tryGetMaxComAssist", true);
        watch.start();
        Set<ComAssistTable> commonAssistTables = getCommonAssistTables(orgIds, bookTypeIds);
        if (CollectionUtils.isEmpty(commonAssistTables)) {
            return Optional.empty();
        }

        // Starting at -1 lets even a table with zero dimensions be selected; the strict
        // greater-than keeps the first table met among ties, and set iteration order decides which
        // one that is.
        int maxComAssistCount = -1;
        Optional<ComAssistTable> maxComAssistTable = Optional.empty();
        for (ComAssistTable comAssistTable : commonAssistTables) {
            if (comAssistTable.getCommonAssists().size() > maxComAssistCount) {
                maxComAssistCount = comAssistTable.getCommonAssists().size();
                maxComAssistTable = Optional.of(comAssistTable);
            }
        }
        watch.stop();
        return maxComAssistTable;
    }

    /**
     * Returns the cached assist tables used by books of the given organizations and book types;
     * empty inputs or an empty cache give an empty set.
     */
    public static Set<ComAssistTable> getCommonAssistTables(Set<Long> orgIds, Set<Long> bookTypeIds) {
        if (CollectionUtils.isEmpty(orgIds) || CollectionUtils.isEmpty(bookTypeIds)) {
            return new HashSet<>(1);
        }
        PerformanceWatch watch = new PerformanceWatch(ComAssistTable.class, "ComAssistTable#getCommonAssistList", true);
        watch.start();
        //所有配置了辅助核算项的科目表
        Map<Long, ComAssistTable> allFromCache = getAllFromCache();
        if (allFromCache.isEmpty()) {
            return new HashSet<>(1);
        }
        Map<Long, ComAssistTable> results = new HashMap<>();
        // Up to 1000 organizations go into an in-filter on the book query. Beyond that, the query
        // filters on the cached table ids instead and matches organization and book type in memory
        // row by row.
        if (orgIds.size() <= 1000) {
            //查对应账簿的科目表
            try (DataSet bookSet = QueryServiceHelper.queryDataSet(ComAssistTable.class.getName(), "gl_accountbook", "accounttable",
                    new QFilter("org", "in", orgIds).and("bookstype", "in", bookTypeIds).toArray(), null)) {
                for (Row row : bookSet) {
                    Long tableId = row.getLong(0);
                    // Several books can share one table, so each table id is added once.
                    if (results.containsKey(tableId)) {
                        continue;
                    }
                    results.put(tableId, allFromCache.get(tableId));
                }
            }
        } else {
            Set<Long> accountTableIds = new HashSet<>(allFromCache.keySet());
            //根据组织和账簿类型拿到科目表
            try (DataSet bookSet = QueryServiceHelper.queryDataSet(ComAssistTable.class.getName(), "gl_accountbook", "org,bookstype,accounttable"
                    , new QFilter("accounttable", "in", accountTableIds).toArray(), null)) {
                for (Row row : bookSet) {
                    Long tableId = row.getLong(2);
                    if (results.containsKey(tableId)) {
                        continue;
                    }
                    if (!orgIds.contains(row.getLong(0)) || !bookTypeIds.contains(row.getLong(1))) {
                        continue;
                    }
                    results.put(tableId, allFromCache.get(tableId));
                }
            }
        }
        // Table ids missing from the cache map come back as null and are dropped here, so the
        // result holds only tables with assist entries.
        Set<ComAssistTable> comAssistTables = results.values().stream().filter(Objects::nonNull).collect(Collectors.toSet());
        watch.stop();
        return comAssistTables;
    }

    public Long getAcctTableID() {
        return acctTableID;
    }

    /**
     * Returns a new copy on each call, so callers may change it without touching this table's
     * list.
     */
    public final List<CommonAssist> getCommonAssists() {
        return new LinkedList<>(this.commonAssists);
    }

    public final List<CommonAssist> getRcpCommonAssists() {
        // The reconciliation subset keeps the dimensions whose accheck flag is set.
        return this.commonAssists.stream().filter(commonAssist -> commonAssist.accheck).collect(Collectors.toList());
    }

    public boolean existCommonAssists() {
        return !this.commonAssists.isEmpty();
    }

    public List<CommonAssist> getBalancedCommonAssists() {
        return this.commonAssists.stream().filter(commonAssist -> commonAssist.isBalanced).collect(Collectors.toList());
    }

    /**
     * Equality and hash use only the table id, so instances for the same table built on different
     * threads compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ComAssistTable that = (ComAssistTable) o;
        return Objects.equals(acctTableID, that.acctTableID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(acctTableID);
    }
}
