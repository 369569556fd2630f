package kd.fi.gl.voucher.carryover.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.finalprocess.info.AmountInfo;

/**
 * Per-thread caches of one balance carry-over run, filled once before the entries are generated:
 * the default assist values, the account versions of the carried accounts, the assist values of
 * the balances' assist groups and the balances' amounts.
 */
public class CarryOverCacheManager {

    /**
     * All the keys live in ThreadCache, so the init methods must run on the thread that later
     * reads them. Other threads see nothing and fall back to queries.
     */
    private static final String DEFAULT_VAL = "CarryOverCacheManager#defaultVal";
    private static final String ACCOUNT_VERSIONS = "CarryOverCacheManager#accountVersions";
    private static final String ACCOUNT_ORG = "CarryOverCacheManager#accountOrg";
    private static final String HG_ASSVALS = "CarryOverCacheManager#hgAssvals";
    private static final String BALANCE_AMOUNT = "CarryOverCacheManager#balanceAmount";

    private CarryOverCacheManager() {
    }

    public static void initDefaultVal(Map<String, Object> defaultVal) {
        // A null map is stored as an empty one, so getDefaultVal still finds the key.
        ThreadCache.put(DEFAULT_VAL, defaultVal == null ? new HashMap<>(0) : defaultVal);
    }

    /**
     * The default value of the assist (flex field) for assists the new account adds.
     */
    public static Object getDefaultVal(String flexField) {
        Map<String, Object> defaultVal = ThreadCache.get(DEFAULT_VAL);
        return defaultVal == null ? null : defaultVal.get(flexField);
    }

    /**
     * Reads the versions (id, validity) of the accounts with the master ids, so getAccount can pick
     * the version of a period without a query per entry.
     */
    public static void initAccountMatchCollection(long orgId, Set<Long> masterIds) {
        Map<Long, List<Object[]>> versions = new HashMap<>(masterIds.size());
        // The query does not filter by org, so the org is stored with the versions and getAccount
        // uses them only for that org.
        QFilter[] filters = new QFilter[] {new QFilter("masterid", "in", masterIds)};
        try (DataSet ds = QueryServiceHelper.queryDataSet(CarryOverCacheManager.class.getName(), "bd_accountview",
                "id, masterid, startdate, enddate", filters, null)) {
            for (Row row : ds) {
                versions.computeIfAbsent(row.getLong("masterid"), k -> new ArrayList<>(2))
                        .add(new Object[] {row.getLong("id"), row.getDate("startdate"), row.getDate("enddate")});
            }
        }
        ThreadCache.put(ACCOUNT_ORG, orgId);
        ThreadCache.put(ACCOUNT_VERSIONS, versions);
    }

    /**
     * The account version valid at the end of the period: the one read by initAccountMatchCollection
     * when there is one for the org, else the replacing account the account references give.
     */
    public static DynamicObject getAccount(long orgId, long masterId, long periodId) {
        Map<Long, List<Object[]>> versions = ThreadCache.get(ACCOUNT_VERSIONS);
        Long cachedOrg = ThreadCache.get(ACCOUNT_ORG);
        // For any other org, or before init, the cache is skipped and the replacing account is
        // looked up instead.
        if (versions != null && cachedOrg != null && cachedOrg == orgId) {
            Date endDate = BalanceCarryOverUtils.getEndDate(periodId);
            for (Object[] version : versions.getOrDefault(masterId, Collections.emptyList())) {
                Date start = (Date) version[1];
                Date end = (Date) version[2];
                // A version is valid when it starts on or before the period end and ends after it.
                // A null date is open. A version ending on the period end day is not used, while
                // one starting that day is. The first match in query order wins.
                if ((start == null || !start.after(endDate)) && (end == null || end.after(endDate))) {
                    return BusinessDataServiceHelper.loadSingleFromCache(version[0], "bd_accountview");
                }
            }
        }
        // Also reached when no cached version covers the period end.
        return BalanceCarryOverUtils.getReplaceAccount(orgId, masterId, periodId);
    }

    /**
     * Reads the assist values (JSON text) of the assist groups.
     */
    public static void initHgId2Assvals(Set<Long> assgrpIds) {
        Map<Long, String> assvals = new HashMap<>(assgrpIds.size());
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", assgrpIds)};
        try (DataSet ds = QueryServiceHelper.queryDataSet(CarryOverCacheManager.class.getName(), "gl_assist",
                "id,assvals", filters, null)) {
            for (Row row : ds) {
                assvals.put(row.getLong("id"), row.getString("assvals"));
            }
        }
        ThreadCache.put(HG_ASSVALS, assvals);
    }

    /**
     * The assist values of the group as JSON text, read on demand when not cached; null when there
     * is no such group.
     */
    public static String getAssvals(Long assgrpId) {
        Map<Long, String> assvals = ThreadCache.get(HG_ASSVALS);
        // containsKey lets a group cached with null assvals return null without a query.
        if (assvals != null && assvals.containsKey(assgrpId)) {
            return assvals.get(assgrpId);
        }
        // This result is not cached, so every miss queries again.
        DynamicObject assist = QueryServiceHelper.queryOne("gl_assist", "id,assvals",
                new QFilter[] {new QFilter("id", "=", assgrpId)});
        return assist == null ? null : assist.getString("assvals");
    }

    public static void initBalanceId2AmountInfo(Collection<Long> balanceIds) {
        ThreadCache.put(BALANCE_AMOUNT, BalanceCarryOverUtils.batchParseBalance2AmountInfo(balanceIds));
    }

    /**
     * The closing amounts of the balance; read on demand when not cached.
     */
    public static AmountInfo getAmountInfo(long balanceId) {
        Map<Long, AmountInfo> amounts = ThreadCache.get(BALANCE_AMOUNT);
        if (amounts != null && amounts.containsKey(balanceId)) {
            return amounts.get(balanceId);
        }
        // This result is not cached either. It is null when no amounts are parsed for the balance.
        return BalanceCarryOverUtils.batchParseBalance2AmountInfo(Collections.singleton(balanceId)).get(balanceId);
    }
}
