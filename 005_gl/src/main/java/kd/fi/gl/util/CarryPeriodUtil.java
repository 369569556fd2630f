/*
 * Records and reads which periods have been carried out for an organization and book type, stored
 * in the gl_balcarryperiod entity and cached locally per org and book type. saveCarryPeriod drops
 * the cached list for that key, then inserts a row only if that org, book type and period
 * combination is not stored yet. loadCarryPeriod returns the cached list, or loads every period
 * for the pair from the database and caches it.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.cache.cacheservice.IDataLocalCache;

/**
 * 前置业务结转出去的期间
 */
public class CarryPeriodUtil {

    private static final String CACHE_KEY = "fi.gl.balcarryperiod";
    private static final String BALCARRYPERIOD = "gl_balcarryperiod";

    /**
     * For example, org 10 and book type 2 give fi.gl.balcarryperiod-10-2.
     */
    private static String buildKey(long orgId, long booktypeId) {
        return CACHE_KEY + "-" + orgId + "-" + booktypeId;
    }

    public static void saveCarryPeriod(long orgId, long booktypeId, long periodId) {
        String key = buildKey(orgId, booktypeId);
        // The cached entry is removed before the insert so the next loadCarryPeriod reloads from
        // the database and sees the new period.
        List<Long> periodIds = getLocalCache().get(key, List.class);
        if (periodIds != null) {
            getLocalCache().remove(key);
        }

        QFilter[] filter = new QFilter[] {
                new QFilter("org", "=", orgId),
                new QFilter("booktype", "=", booktypeId),
                new QFilter("period", "=", periodId)
        };
        if (!QueryServiceHelper.exists(BALCARRYPERIOD, filter)) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(BALCARRYPERIOD);
            obj.set("org", orgId);
            obj.set("booktype", booktypeId);
            obj.set("period", periodId);
            SaveServiceHelper.save(new DynamicObject[] {obj});
        }
    }

    /**
     * Synchronized on the class, so in one JVM only one caller at a time can check the cache and
     * load on a miss.
     */
    public static synchronized List<Long> loadCarryPeriod(long orgId, long bookTypeId) {
        String key = buildKey(orgId, bookTypeId);
        List<Long> periodIds = getLocalCache().get(key, List.class);

        if (periodIds == null) {
            periodIds = loadPeriodFromDbb(orgId, bookTypeId);
            getLocalCache().put(key, periodIds);
            return periodIds;
        }

        return periodIds;
    }

    /**
     * Returns every period id recorded for the pair, possibly none; try-with-resources closes the
     * DataSet.
     */
    private static List<Long> loadPeriodFromDbb(long orgId, long bookTypeId) {

        List<Long> list = new ArrayList<>();

        QFilter forgId = new QFilter("org", "=", orgId);
        QFilter fbtId = new QFilter("booktype", "=", bookTypeId);
        try (DataSet rows = QueryServiceHelper.queryDataSet(
                "CarryPeriodUtil#loadCarryPeriod", BALCARRYPERIOD,
                "period",
                new QFilter[] {forgId, fbtId}, null)) {

            for (Row row : rows) {
                list.add(row.getLong("period"));
            }
        }

        return list;
    }

    private static IDataLocalCache getLocalCache() {
        return IDataLocalCache.getCache(CacheModule.carryperiod, 60);
    }

}
