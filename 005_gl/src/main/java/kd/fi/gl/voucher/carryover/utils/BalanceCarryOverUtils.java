/*
 * Keeps records that link carry-over vouchers (source type "c") to the balance keys they were
 * generated from, and offers helpers around that flow. writeLog either stores one record per
 * generated entry pair from serialized contexts or prunes records of entries that are gone, and
 * removeLog deletes a voucher's records. existLog looks up records that match given contexts and
 * turns the hits into a message of voucher numbers and entry line numbers. Other helpers read end
 * balances into AmountInfo, look up replacement accounts and periods through thread and local
 * caches, and log contexts for tracing.
 */
package kd.fi.gl.voucher.carryover.utils;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.voucher.VoucherHintBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BalanceCarryOverUtils {
    /**
     * Entity whose rows link a voucher and one of its entries to the balance key that produced
     * them.
     */
    private static final String RECORD_ENTITY = "gl_carryover_record";
    private static final String VOUCHER_ID = "voucherid";
    private static final String BALANCE_ID = "balanceid";
    private static final String ENTRY_ID = "voucherentryid";

    private static final Log logger = LogFactory.getLog(BalanceCarryOverUtils.class);

    /**
     * Operation option variable holding the JSON list of contexts; when it is present, writeLog
     * creates records instead of pruning them.
     */
    public static final String CARRY_INFO = "carry_info";

    /**
     * Fixed balance columns read by batchParseBalance2AmountInfo; comassist1..n are appended at
     * run time.
     */
    private final static String[] balFields = {"id", "account", "assgrp", "currency", "measureunit", "endqty",
            "endfor", "endlocal"};

    /**
     * Serializes each context together with its assist-difference message and joins the results
     * with "->". A context that fails to serialize shows as "describe error", so one bad context
     * does not stop the log line.
     */
    public static void logContextsIfEnable(Collection<BalanceCarryOverContext> contexts) {
        if (DebugTrace.enable()) {
            logger.info(contexts.stream().map(context -> {
                try {
                    return String.format("context:%s;diffAssist:%s", SerializationUtils.toJsonString(context),
                            SerializationUtils.toJsonString(context.getAssistDifferentMsg()));
                } catch (Exception e) {
                    return "describe error";
                }
            }).collect(Collectors.joining("->")));

        }
    }

    /**
     * Loads end balances by id from gl_balance and maps each id to an AmountInfo. Each holds
     * direction "1", end quantity, original and local amounts, and a map from common assist index
     * (1-based) to its id. The number of comassist columns comes from ComAssistTable: with two
     * keys, comassist1 and comassist2 are selected and read. Ids with no balance row are absent
     * from the result.
     */
    public static Map<Long, AmountInfo> batchParseBalance2AmountInfo(Collection<Long> balances) {
        Map<Long, AmountInfo> result = new HashMap<>(64);
        List<String> selFields = new ArrayList<>(10);
        selFields.addAll(Arrays.asList(balFields));
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        for (int i = 1; i <= size; i++) {
            selFields.add("comassist" + i);
        }

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "BalanceCarryOverFormPlugin.genBalance2AmountInfoMap",
                "gl_balance",
                String.join(",", selFields),
                new QFilter[]{
                        new QFilter("id", "in", balances)},
                StringUtils.EMPTY)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<Integer, Long> comAssistIdMap = new HashMap<>(2);
                for (int i = 1; i <= size; i++) {
                    comAssistIdMap.put(i, row.getLong("comassist" + i));
                }
                result.put(row.getLong("id"), new AmountInfo.Builder().accountId(row.getLong("account"))
                        .assgrpId(row.getLong("assgrp"))
                        .currencyId(row.getLong("currency"))
                        .measureUnitId(row.getLong("measureunit"))
                        .qty(row.getBigDecimal("endqty"))
                        .oriAmount(row.getBigDecimal("endfor"))
                        .locAmount(row.getBigDecimal("endlocal"))
                        .dc("1")
                        .comAssistIdMap(comAssistIdMap)
                        .build());
            }
        }
        return result;
    }

    /**
     * Returns empty when no records match the contexts. Otherwise it returns a prompt to delete
     * those vouchers or entries first, followed by one line per voucher number listing its entry
     * line numbers. The line numbers come from a HashMultimap, so their listed order is not
     * guaranteed.
     */
    public static Optional<String> existLog(Collection<BalanceCarryOverContext> contexts) {
        Multimap<String, Integer> numberSeqsMap = CarryOverService.query(contexts);
        if (numberSeqsMap.isEmpty()) {
            return Optional.empty();
        }
        StringBuilder detailTip = new StringBuilder();
        numberSeqsMap.asMap().forEach((num, seqs) -> detailTip.append(
                String.format(ResManager.loadKDString("凭证号：%1$s，分录行号：%2$s。", "BalanceCarryOverUtils_1", "fi-gl-common"), num,
                        seqs.stream().map(String::valueOf).collect(Collectors.joining(",")))
                        + System.lineSeparator()));
        return Optional.of(String.format("%s%s%s",
                ResManager.loadKDString("存在余额结转已生成凭证，请先删除对应的凭证或删除对应分录后重新提交，再生成该结转凭证。",
                        "BalanceCarryOverUtils_0", "fi-gl-common"), System.lineSeparator(), detailTip));
    }

    /**
     * Acts only on carry-over vouchers. With CARRY_INFO set, the option's JSON contexts are saved
     * as new records; without it, records whose entries no longer exist in the voucher are
     * deleted.
     */
    public static void writeLog(DynamicObject[] dataEntities, OperateOption option) {
        Arrays.stream(dataEntities)
                .filter(dyn -> "c".equals(dyn.getString("sourcetype")))
                .forEach(voucherDyn -> {
                    if (option.containsVariable(CARRY_INFO)) {
                        CarryOverService.save(voucherDyn, option.getVariableValue(CARRY_INFO));
                    } else {
                        CarryOverService.update(voucherDyn);
                    }
                });
    }

    /**
     * Deletes every record of the carry-over vouchers among the given entities; the delete call is
     * skipped when none qualify.
     */
    public static void removeLog(DynamicObject[] dateEntities) {
        Set<Object> voucherIds = Arrays.stream(dateEntities)
                .filter(dyn -> "c".equals(dyn.getString("sourcetype")))
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toSet());
        if (!voucherIds.isEmpty()) {
            CarryOverService.delete(voucherIds);
        }
    }

    /**
     * Lookup goes to the thread cache first, then to a map from the local cache under the same
     * version key, and finally to AccountRefUtils.getCurAccount with the period object. Repeat
     * calls in one thread for the same org, master and period are answered by the thread cache.
     */
    public static DynamicObject getReplaceAccount(Long orgId, Long masterId, Long periodId) {
        String key = AccountRefUtils.getVersonKey(orgId, masterId, periodId);
        return ThreadCache.get(key, () -> getReplaceAccountFromLocalCache(orgId, masterId, periodId));
    }

    private static DynamicObject getReplaceAccountFromLocalCache(Long orgId, Long masterId, Long periodId) {
        String key = AccountRefUtils.getVersonKey(orgId, masterId, periodId);
        Map<String, DynamicObject> accountReplaceMap = LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE),
                Map.class);
        // With no cached map, a new map serves only this call, so the result is kept in the thread
        // cache alone.
        if (accountReplaceMap == null) {
            accountReplaceMap = new ConcurrentHashMap<>(16);
        }
        return accountReplaceMap.computeIfAbsent(key, ignore -> AccountRefUtils.getCurAccount(new AccountVersionReplaceParam(
                orgId, masterId, 0L, 0L, null, getPeriodDyn(periodId), 0L, null, 0L)
        ));
    }

    public static Date getEndDate(Long periodId) {
        return getPeriodDyn(periodId).getDate("enddate");
    }

    /**
     * Cached per thread by period id, falling back to the platform's cached single load of
     * bd_period.
     */
    public static DynamicObject getPeriodDyn(Long periodId) {
        return ThreadCache.get(periodId, () -> BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period"));
    }


    /**
     * Record store behind writeLog, removeLog and existLog.
     */
    private static class CarryOverService {
        public static void save(DynamicObject voucherDyn, String variableValue) {
            long voucherId = voucherDyn.getLong("id");
            List<BalanceCarryOverContext> contexts = SerializationUtils.fromJsonStringToList(variableValue, BalanceCarryOverContext.class);
            // Entries are saved in chunks of 3000. The context list is passed whole because each
            // entry's own seq, not its position in the chunk, selects the context.
            Lists.partition(voucherDyn.getDynamicObjectCollection("entries"), 3000)
                    .forEach(dynList -> batchSave(voucherId, dynList, contexts));
        }

        private static void batchSave(long voucherId, List<DynamicObject> dynList, List<BalanceCarryOverContext> contexts) {
            List<DynamicObject> toSaveDyns = new ArrayList<>(dynList.size());
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(RECORD_ENTITY);
            for (DynamicObject entryDyn : dynList) {
                int seq = entryDyn.getInt("seq");
                // each context yields a pair of entries; only the odd-numbered one is recorded
                if (seq % 2 == 0) {
                    continue;
                }
                DynamicObject instance = entityType.createInstance();
                // Seq 1 uses context 0, seq 3 uses context 1 and seq 5 uses context 2. Integer
                // division by 2 maps the first entry of each pair to its context, so the context
                // list must follow entry-pair order.
                BalanceCarryOverContext context = contexts.get(seq / 2);

                instance.set("voucherid", voucherId);
                instance.set("voucherentryid", entryDyn.getPkValue());

                instance.set("org", context.getOrgId());
                instance.set("booktype", context.getBookTypeId());
                instance.set("account", context.getAccountMasterId());
                instance.set("assgrp", context.getAssgrpId());
                instance.set("currency", context.getCurrencyId());
                instance.set("measureunit", context.getMeasureunit());
                List<Long> comassistIds = context.getComassistIds();
                // Common assist ids fill comassist1, comassist2 and so on in list order.
                for (int i = 1; i <= comassistIds.size(); i++) {
                    String property = "comassist" + i;
                    instance.set(property, comassistIds.get(i - 1));
                }
                toSaveDyns.add(instance);
            }
            SaveServiceHelper.save(toSaveDyns.toArray(new DynamicObject[0]));
        }

        /**
         * Deletes this voucher's records whose entry id is not among its current entries, keeping
         * records only for entries that still exist.
         */
        public static void update(DynamicObject voucherDyn) {
            Object voucherId = voucherDyn.getPkValue();
            Set<Object> entryIds = voucherDyn.getDynamicObjectCollection("entries").stream()
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toSet());
            QFBuilder qfBuilder = new QFBuilder(VOUCHER_ID, "=", voucherId)
                    .add(ENTRY_ID, "not in", entryIds);
            DeleteServiceHelper.delete(RECORD_ENTITY, qfBuilder.toArray());
        }

        public static void delete(Collection<Object> voucherIds) {
            DeleteServiceHelper.delete(RECORD_ENTITY, new QFilter[]{new QFilter("voucherid", "in", voucherIds)});
        }

        /**
         * Finds records that match the contexts, then reads the voucher number and entry seq of
         * those entries under a sharding hint built from the voucher ids. The result maps voucher
         * number to line numbers, and its set semantics drop duplicates.
         */
        public static Multimap<String, Integer> query(Collection<BalanceCarryOverContext> contexts) {
            Multimap<String, Integer> result = HashMultimap.create();

            List<VoucherEntry> existedVoucherEntrys = queryExistedEntries(contexts);
            if (existedVoucherEntrys.isEmpty()) {
                return result;
            }

            Set<Long> voucherIds = CollectionUtils.collect(existedVoucherEntrys, voucherEntry -> voucherEntry.voucherId,
                    new HashSet<>(4));
            Set<Long> entryIds = CollectionUtils.collect(existedVoucherEntrys, voucherEntry -> voucherEntry.voucherEntryId,
                    new HashSet<>(4));

            try (ShardingHintContext ignore = VoucherHintBuilder.buildPKHint(voucherIds)) {
                try (DataSet existedDataSet = VoucherQueryUtils.queryDataSet("billno, entries.seq",
                        QFilterBuilder.create("entries.id", "in", entryIds).toArray(new QFilter[0]),
                        "billno, entries.seq asc",
                        -1)) {
                    for (Row row : existedDataSet) {
                        // report the recorded entry and its paired entry
                        result.put(row.getString("billno"), row.getInteger("entries.seq"));
                        result.put(row.getString("billno"), row.getInteger("entries.seq") + 1);
                    }
                }
            }
            return result;
        }

        /**
         * Contexts must be non-empty: the first one supplies org and book type, and next() on an
         * empty iterator throws. The SQL narrows rows by that org and book type and by the
         * accounts of all contexts. The DataSet filter then keeps only rows whose full key tuple,
         * common assists included, equals one of the contexts.
         */
        private static List<VoucherEntry> queryExistedEntries(Collection<BalanceCarryOverContext> contexts) {
            Set<Long> accountMasterIds = BDUtil.extractToSet(contexts,
                    BalanceCarryOverContext::getAccountMasterId);

            BalanceCarryOverContext sampleContext = contexts.iterator().next();
            long orgId = sampleContext.getOrgId();
            long bookTypeId = sampleContext.getBookTypeId();

            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("SELECT forgid,fbooktypeid,faccountid,fassgrpid,fcurrencyid,fmeasureunitid,fvoucherid,fvoucherentryid");
            String commonFields = BalanceCarryOverUtils.getCommonFields();
            // Common assist columns are added only when there are any; each starts with a comma,
            // so they extend the select list directly.
            if (StringUtils.isNotBlank(commonFields)) {
                sqlBuilder.append(commonFields);
            }
            sqlBuilder.append(" FROM T_GL_CARRYOVER_RECORD ");
            sqlBuilder.append("WHERE forgid = ? and fbooktypeid = ? ", orgId, bookTypeId);
            sqlBuilder.appendIn("AND faccountid ", accountMasterIds.toArray());

            List<VoucherEntry> result = new ArrayList<>(contexts.size() / 2);
            try (DataSet dataSet = DB
                    .queryDataSet("BalanceCarryOverUtils.queryExistedEntries", DBRoute.of("fi"),
                            sqlBuilder)
                    .filter(BalanceCarryOverUtils.getUniquePart() + contexts.stream().collect(new BalanceCarryOverContextCollector())
                    )){
                for (Row row : dataSet) {
                    result.add(new VoucherEntry(row.getLong("fvoucherid"), row.getLong("fvoucherentryid")));
                }
            }
            return result;
        }


        /**
         * Voucher id and entry id taken from one matching record.
         */
        private static class VoucherEntry {
            private long voucherId;
            private long voucherEntryId;

            public VoucherEntry(long voucherId, long voucherEntryId) {
                this.voucherId = voucherId;
                this.voucherEntryId = voucherEntryId;
            }
        }
    }

    /**
     * Column list for the tuple comparison; its order must match the order in which
     * BalanceCarryOverContextCollector writes each context.
     */
    private static String getUniquePart() {
        StringBuilder sql = new StringBuilder();
        sql.append("(forgid,fbooktypeid,faccountid,fassgrpid,fcurrencyid,fmeasureunitid");
        sql.append(BalanceCarryOverUtils.getCommonFields());
        sql.append(") IN ");
        return sql.toString();
    }

    /**
     * Returns ",fcomassist1id,fcomassist2id" for two common assist keys and an empty string for
     * none.
     */
    private static String getCommonFields() {
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        StringBuilder sql = new StringBuilder();
        for (int i = 1; i <= size; i++) {
            String property = ",fcomassist" + i + "id";
            sql.append(property);
        }
        return sql.toString();
    }

    /**
     * A null voucher counts as not a carry-over voucher.
     */
    public static boolean isCarryOverVoucher(DynamicObject voucherDyn) {
        return voucherDyn != null && "c".equals(voucherDyn.getString("sourcetype"));
    }
}
