/*
 * Keeps the redundant org and period columns on voucher entries in line with the voucher header.
 * The public updaters first ask isMetaSupport, whose result is held in a local cache, whether the
 * gl_voucher entries entity declares both eorg and eperiod, and they do nothing otherwise.
 * updateVoucherRedundantInfoOnDynamicObj copies the header values onto loaded entry objects in
 * memory. checkAndUpdateVoucherRedundantInfo writes them straight to t_gl_voucherentry with a
 * batched SQL update. filterPartlyLoadVouchers compares loaded entry counts taken from primary-key
 * snapshots with database row counts to find vouchers whose entries were only partly loaded.
 */
package kd.fi.gl.voucher;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheHelper;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

public class VoucherEntryRedundantService {
    private static final Log LOG = LogFactory.getLog(VoucherEntryRedundantService.class);
    /**
     * These are the property names on the entry entity that receive the header org and period ids.
     */
    private static final String ENTRY_ORG = "eorg";
    private static final String ENTRY_PERIOD = "eperiod";

    /**
     * The metadata answer is computed once per cache key and then read back from the local cache.
     * The key combines the account-book-version prefix, this class name and a fixed tag.
     */
    private static boolean isMetaSupport() {
        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION,
                new Object[]{VoucherEntryRedundantService.class.getName(), "isMetaSupport"});
        Boolean result = LocalCacheHelper.get(cacheKey,Boolean.class);
        if(result == null) {
            DataEntityPropertyCollection voucherEntryProps =
                    EntityMetadataCache.getDataEntityType("gl_voucher").getAllEntities().get("entries")
                            .getProperties();
            // Both properties must be declared. If only one exists, every public updater treats
            // the feature as unsupported and returns.
            result = voucherEntryProps.containsKey(ENTRY_ORG)
                    && voucherEntryProps.containsKey(ENTRY_PERIOD);
            LocalCacheHelper.put(cacheKey, result);
        }
        return result;
    }

    public static void updateVoucherRedundantInfoOnDynamicObj(DynamicObject[] dataEntities){
        if(!isMetaSupport()){
            return;
        }

        if (null == dataEntities || dataEntities.length == 0){
            return ;
        }

        long tick = System.currentTimeMillis();
        // Entries are changed only on the in-memory objects; this method writes nothing to the
        // database.
        for (DynamicObject entity : dataEntities) {
            // Vouchers whose type has no entries property are skipped.
            if (entity.getDynamicObjectType().getProperties().containsKey("entries")){
                long orgId = entity.getLong("org.id");
                long periodId = entity.getLong("period.id");
                DynamicObjectCollection entries = entity.getDynamicObjectCollection("entries");
                if (!entries.isEmpty()){
                    // Each entry is checked against its own type before being set. For a voucher
                    // with org 100 and period 5, every entry that has the properties ends with
                    // eorg 100 and eperiod 5.
                    entries.stream().filter(x -> x.getDynamicObjectType().getProperties().containsKey(ENTRY_ORG))
                            .forEach(x -> x.set(ENTRY_ORG, orgId));
                    entries.stream().filter(x -> x.getDynamicObjectType().getProperties().containsKey(ENTRY_PERIOD))
                            .forEach(x -> x.set(ENTRY_PERIOD, periodId));
                }
            }
        }
        LOG.info("updateVoucherRedundantInfo before cost:" + (System.currentTimeMillis() - tick));
    }

    /**
     * This is a shared, replaceable predicate, and volatile makes a newly assigned predicate
     * visible to other threads. It returns true when the object's business-changed properties
     * include one named period_id.
     */
    public static volatile Predicate<DynamicObject> isChangedPeriod = (x) -> {
        Iterable<IDataEntityProperty> changedProperties = x.getDataEntityState().getBizChangedProperties();
        for (IDataEntityProperty ep : changedProperties) {
            if (ep.getName().equals("period_id")) {
                return true;
            }
        }
        return false;
    };

    /**
     * Returns the vouchers whose loaded entries are fewer than their entry rows in the database.
     * Null or empty input yields an immutable empty set.
     */
    public static Set<DynamicObject> filterPartlyLoadVouchers(List<DynamicObject> dataEntities) {
        if(CollectionUtils.isEmpty(dataEntities)){
            return Collections.EMPTY_SET;
        }
        SqlBuilder sql = new SqlBuilder();
        List<Object> voucherIdList = dataEntities.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        // One grouped query counts entry rows for every id at once, giving at most one result row
        // per voucher id.
        sql.appendIn("select fid, count(1) as cnt from t_gl_voucherentry where fid ", voucherIdList);
        sql.append(" group by fid ");
        // The hint limits sharded routing of t_gl_voucher by fid to the given ids.
        // Try-with-resources closes it when the block ends, including when an exception is thrown.
        try ( ShardingHintContext ignored = ShardingHintContext.createAndSet("t_gl_voucher",new HintCondition("fid", FilterType.in_range, voucherIdList)))
        {
            Map<Long, Integer> entrySizeMap = DB.query(DBRoute.of("fi"), sql, rs -> {
                Map<Long,Integer> result = new HashMap<>(10);
                while (rs.next()){
                    result.put(rs.getLong("fid"), rs.getInt("cnt"));
                }
                return result;
            });

            Set<DynamicObject> partLoadAndPeriodChangedVids = dataEntities.stream().filter(x -> {
                // Objects without a primary-key snapshot cannot report which entries were loaded,
                // so they are left out of the result.
                if(null == x.getDynamicObjectType().getPkSnapshot(x)){
                    LOG.info("voucher_partly_load_with_period_change snapshot is null, skip.");
                    return false;
                }
                long vid = x.getLong("id");
                // An id missing from the grouped result has no entry rows, so its count is zero.
                int dbEntrySize = entrySizeMap.getOrDefault(vid, 0);
                int loadedEntrySize = countLoadEntrySize(x, x.getDynamicObjectType());
                // The comparison is strict. With 5 rows in the database and 3 loaded entry ids the
                // voucher is returned; with 5 of 5 it is not.
                return loadedEntrySize < dbEntrySize;
            }).collect(Collectors.toSet());
            return partLoadAndPeriodChangedVids;
        }
    }

    /**
     * Counts distinct entry ids recorded in the snapshots whose table is t_gl_voucherentry,
     * matched without regard to case. An id listed in two snapshots counts once, and snapshots
     * with null id arrays add nothing. It reads getPkSnapshot without a null check, so callers
     * must pass objects that have a snapshot.
     */
    private static int countLoadEntrySize(DynamicObject v, DynamicObjectType type){
        List<PkSnapshot> pkSnapshots = type.getPkSnapshot(v).Snapshots;
        Set<Object> oids = new HashSet<>(1);
        for (PkSnapshot snapshot : pkSnapshots) {
            if (snapshot.TableName.equalsIgnoreCase("t_gl_voucherentry") && snapshot.Oids != null){
                oids.addAll(Arrays.asList(snapshot.Oids));
            }
        }
        return oids.size();
    }

    /**
     * Writes each voucher's org.id and period.id onto all of its entry rows in the database
     * without first reading their current values.
     */
    public static void checkAndUpdateVoucherRedundantInfo(DynamicObject[] dataEntities){
        if(!isMetaSupport()){
            return;
        }

        if (null == dataEntities || dataEntities.length == 0){
            return ;
        }

        long tick = System.currentTimeMillis();
        batchUpdateEntry(Arrays.stream(dataEntities).map(x-> new VoucherUpdateParam(
                x.getLong("id"),x.getLong("org.id"), x.getLong("period.id"))).collect(Collectors.toList()));
        LOG.info("updateVoucherRedundantInfo afterTransaction size: "+dataEntities.length+
                ", cost:" + (System.currentTimeMillis() - tick));
    }

    /**
     * A null or empty list issues no SQL. After the batch runs, the list passed in is cleared.
     */
    private static void batchUpdateEntry(List<VoucherUpdateParam> params){
        if (!CollectionUtils.isEmpty(params)){
            DB.executeBatch(DBRoute.of("gl"),"update t_gl_voucherentry set forgid = ? , fperiodid = ? where fid = ? ",
                            params.stream().map(x ->x.build()).collect(Collectors.toList()));
            params.clear();
        }
    }

    private static class VoucherUpdateParam{
        private long voucherId;
        private long orgId;
        private long periodId;

        public VoucherUpdateParam(long voucherId, long orgId, long periodId) {
            this.voucherId = voucherId;
            this.orgId = orgId;
            this.periodId = periodId;
        }

        /**
         * The array order must match the placeholders. Voucher 10 with org 1 and period 7 yields
         * [1, 7, 10], which binds forgid=1, fperiodid=7 and fid=10.
         */
        public Object[] build(){
            return new Object[]{orgId,periodId,voucherId};
        }

        public long getVoucherId() {
            return voucherId;
        }
    }

    /**
     * Returns true when no entry of the voucher has an eorg id other than orgId or an eperiod id
     * other than periodId. An id that matches no voucher also gives true.
     */
    private static boolean isCheckEntryConsistent(long voucherId, long orgId, long periodId){
        return !QueryServiceHelper.exists(
                "gl_voucher",
                new QFilter[]{
                        new QFilter("id", "=", voucherId),
                        new QFilter("entries.eorg.id","!=",orgId)
                                .or(new QFilter("entries.eperiod.id","!=", periodId))
                }
        );
    }

}
