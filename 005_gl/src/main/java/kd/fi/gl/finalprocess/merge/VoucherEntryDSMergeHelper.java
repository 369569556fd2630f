/*
 * Merges the entries of a set of general-ledger vouchers into newly numbered vouchers. merge reads
 * the entries sorted by voucher, folds rows that share an EntryMergeKey into one EntryMergeValue,
 * and writes the folded rows in batches through VoucherEntryDBHelper. Each source voucher id gets
 * one new id from the T_GL_VOUCHER sequence, and the returned map links the two. EntryMergeOption
 * decides which differences are ignored; the ignored fields are left out of the key and recomputed
 * in finishCalc. An instance keeps its counters and caches across calls, and init must run before
 * merge.
 */
package kd.fi.gl.finalprocess.merge;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.gl.bean.EntryFieldInfo;
import kd.fi.gl.bean.GlVoucherField;
import kd.fi.gl.finalprocess.VoucherEntryDBHelper;

/**
 * @description: 凭证分录合并
 */
public class VoucherEntryDSMergeHelper {
    //批量保存到数据库的凭证分录记录数
    private static final int BATCH_SIZE = 10000;

    //批量保存到数据库的最小凭证分录记录数
    private static final int BATCH_SIZE_MIN = 1;

    /**
     * Set by init; read by every key, value and finishCalc call, so merge cannot run before init.
     */
    private EntryMergeOption entryMergeOption;

    //合并前的最后一张凭证id
    private long lastUnMergedId = 0;
    //合并前的当前凭证id
    private long currentUnMergedId = 0;
    //合并后的当前凭证id
    private long currentMergedId = 0;

    //合并后的所有凭证id
    private Set<Object> mergedIds = new HashSet<>(16);

    //分录分组缓存
    private EntryGroup lastEntryGroupCache = null;
    /**
     * Reassigned for every row by checkSameGroup; only lastEntryGroupCache is compared against it.
     */
    private EntryGroup currentEntryGroup = EntryGroup.create();

    //分录合并缓存
    private LinkedHashMap<EntryMergeKey, EntryMergeValue> entriesCache = new LinkedHashMap<>(BATCH_SIZE);

    //币别缓存
    private Map<Long, DynamicObject> currencyMap = new HashMap<>(8);

    /**
     * Shared entry-number counter: reset by mergeByRow on each new source voucher and advanced by
     * transToParamList as it numbers written rows.
     */
    private int seq = 1;
    /**
     * Merged voucher id of the last row written by transToParamList; it survives across flushes so
     * numbering can continue within the same merged voucher.
     */
    private  Long id = 0L;
    /**
     * Also decides the width of each saved parameter row, 28 fixed slots plus one per entry field
     * info.
     */
    private GlVoucherField glVoucherField;

    /**
     * Aliases of the common assist fields, in the order of getAllEntryFieldInfos; each key reads
     * these columns in the same order, so the key lists compare position by position.
     */
    private List<String> commonAssistAliasList;

    private final static Log logger = LogFactory.getLog(VoucherEntryDSMergeHelper.class.getTypeName());

    /**
     * The returned instance is unusable until init supplies the option and field set.
     */
    public static VoucherEntryDSMergeHelper create() {
        return new VoucherEntryDSMergeHelper();
    }

    /**
     * glVoucherField is kept per instance and handed to each EntryMergeValue before its init. Only
     * fields whose name starts with "comassist" take part in the merge key, so entries that differ
     * in one of these never merge.
     */
    public VoucherEntryDSMergeHelper init(EntryMergeOption entryMergeOption, GlVoucherField glVoucherField) {
        this.entryMergeOption = entryMergeOption;
        this.glVoucherField = glVoucherField;
        // Takes the aliases in getAllEntryFieldInfos order; an empty result means no common assist
        // values enter the key.
        commonAssistAliasList = glVoucherField.getAllEntryFieldInfos().stream()
                //只保留通用辅助字段
                .filter(entryFieldInfo -> entryFieldInfo.getName().startsWith("comassist"))
                .map(EntryFieldInfo::getAlias)
                .collect(Collectors.toList());
        return this;
    }

    /**
     * @Description: 按凭证id排序查询分录后逐行合并，合并后删除原分录
     */
    public Map<Long, Long> merge(Set<Object> destVids) {
        // Maps each source voucher id to its new merged voucher id; a source with no rows in the
        // query gets no entry.
        Map<Long, Long> mergedDestVidMap = new HashMap<>(destVids.size());
        // Reserves exactly destVids.size() new voucher ids, one for each source voucher, before
        // any row is read.
        Iterator<Long> mergedVoucherIDItr = genVids(destVids.size());
        logger.info("destVids: {}", destVids);
        DataSet sortedEntries = VoucherEntryDBHelper.querySortedEntries(destVids, glVoucherField);
        try {
            while (sortedEntries.hasNext()) {
                Tuple<Long, Long> destVidAndMergedDestVid = mergeByRow(sortedEntries.next(), mergedVoucherIDItr);
                if (destVidAndMergedDestVid != null) {
                    mergedDestVidMap.put(destVidAndMergedDestVid.item1, destVidAndMergedDestVid.item2);
                }
            }
            // With a threshold of 1, this writes whatever is still cached after the last row,
            // unless the cache is empty.
            saveEntriesFromCache(BATCH_SIZE_MIN);
        } catch (Exception e){
            logger.error("VoucherEntryDSMergeHelper.merge error: " , e);
            // The ids of merged vouchers created so far are passed to deleteEntryById, and the
            // exception is rethrown so the caller's transaction sees the failure.
            deleteEntriesMergedInException();
            throw e;
        }
        // Runs only when every merged row has been saved without an exception, so the original
        // entries are removed after their replacements exist.
        clearEntriesUnMerged(destVids);
        return mergedDestVidMap;
    }

    /**
     * Order matters: the voucher switch is handled first so that currentMergedId already names the
     * new voucher when the row's value is created. Because EntryGroup includes fid, a new source
     * voucher also ends the group, except on the very first row.
     */
    private Tuple<Long, Long> mergeByRow(Row entry, Iterator<Long> mergedVoucherIDItr) {
        Tuple<Long, Long> destVidAndMergedDestVid = null;
        Long vid = entry.getLong("fid");
        if (!checkSameVoucher(vid)) {
            lastUnMergedId = vid;
            currentUnMergedId = vid;
            // Throws NoSuchElementException if the rows carry more distinct fids than destVids has
            // members, since genVids reserved only that many ids.
            currentMergedId = mergedVoucherIDItr.next();
            mergedIds.add(currentMergedId);
            seq = 1;
            destVidAndMergedDestVid = Tuple.create(currentUnMergedId, currentMergedId);
        }
        if(!checkSameGroup(entry)) {
            saveEntriesFromCache(BATCH_SIZE);
        }
        updateEntriesCache(entry);
        return destVidAndMergedDestVid;
    }

    private boolean checkSameVoucher(Long vid) {
        // lastUnMergedId starts at 0, so a row whose fid is 0 would not open a new merged voucher.
        return Objects.equals(vid, lastUnMergedId);
    }

    private void updateEntriesCache(Row entry) {
        // Rows whose keys are equal fold together. Because fid is part of the key, entries from
        // different source vouchers never merge.
        EntryMergeKey entryMergeKey =
                EntryMergeKey.create().init(entry, entryMergeOption, commonAssistAliasList);
        EntryMergeValue entryMergeValue = entriesCache.get(entryMergeKey);
        if (entryMergeValue == null) {
            entryMergeValue = EntryMergeValue.create();
            entryMergeValue.glVoucherField = glVoucherField;
            // glVoucherField must be set before init, because init reads it to copy the extra
            // entry fields.
            entryMergeValue.init(entry, entryMergeOption, currentMergedId);
            entriesCache.put(entryMergeKey, entryMergeValue);
        } else {
            entryMergeValue.merge(entry, entryMergeOption);
        }
    }

    /**
     * Writes and clears the whole cache once it holds at least batchSize keys. With BATCH_SIZE a
     * cache of 9,999 keys stays put and keeps growing until the next group change, so a batch can
     * exceed 10,000.
     */
    private void saveEntriesFromCache(int batchSize) {
        if (entriesCache.size() >= batchSize) {
            List<Object[]> paramList = transToParamList();
            VoucherEntryDBHelper.saveMergedEntries(paramList, glVoucherField);
            entriesCache.clear();
        }
    }

    /**
     * Turns each cached key and value into one insert parameter row, in the cache's insertion
     * order.
     */
    private List<Object[]> transToParamList() {
        List<Object[]> paramList = new ArrayList<>(entriesCache.size());
        // Fetches one new entry id for each cached key in a single sequence call, then hands them
        // out in order.
        SequenceReader sReader = new SequenceReader(new DBRoute("gl"));
        Iterator<Long> newVoucherEntryIDItr = Arrays.stream(sReader.getSequences(new Long[entriesCache.size()],
                "T_GL_VOUCHERENTRY", entriesCache.size())).iterator();
        for (Map.Entry<EntryMergeKey, EntryMergeValue> e : entriesCache.entrySet()) {
            // Slots 0 to 27 are fixed columns; the rest hold the extra entry fields in the order
            // of getAllEntryFieldInfos.
            Object[] param = new Object[28 + glVoucherField.getAllEntryFieldInfos().size()];
            EntryMergeKey entryMergeKey = e.getKey();
            EntryMergeValue entryMergeValue = e.getValue();
            // Directions, net amounts and prices are settled only here at flush time, so the value
            // fields are final only after this call.
            entryMergeValue.finishCalc(entryMergeOption, this::getCachedCurrencyDO);
            param[0] = entryMergeValue.mergedId;
            param[1] = newVoucherEntryIDItr.next();
            param[2] = entryMergeKey.accountId;
            param[3] = entryMergeKey.assgrpId;
            param[4] = entryMergeKey.currencyId;
            param[5] = entryMergeKey.localExchangeRate;
            param[6] = entryMergeKey.measureUnitId;
            param[7] = entryMergeKey.mainCfItemId;
            param[8] = entryMergeKey.mainCfAssgrpId;
            param[9] = entryMergeValue.mainCfAmount;
            param[10] = entryMergeKey.suppCfItemId;
            param[11] = entryMergeValue.suppCfAmount;
            param[12] = entryMergeValue.oriDebit;
            param[13] = entryMergeValue.oriCredit;
            param[14] = entryMergeValue.localDebit;
            param[15] = entryMergeValue.localCredit;
            param[16] = entryMergeValue.qty;
            param[17] = entryMergeValue.price;
            param[18] = entryMergeValue.eDesc;
            param[19] = entryMergeValue.entryDc;
            param[20] = entryMergeValue.expireDate;
            param[21] = entryMergeValue.businessNum;
            param[22] = entryMergeValue.bizNumRecordId;
            param[23] = entryMergeValue.orgId;
            param[24] = entryMergeValue.periodId;
            //分录序号，每张合并后凭证从1开始
            if(Long.compare(id, entryMergeValue.mergedId)!=0) {
                id = entryMergeValue.mergedId;
                seq = 1;
                param[25] = seq;
            } else {
                seq ++;
                param[25] = seq;
            }
            param[26] = entryMergeKey.descFlexesId;
            param[27] = entryMergeKey.descAssgrpId;
            //assextfields
            if(!entryMergeValue.propertyName2Value.isEmpty()) {
                Set<String> propertys = entryMergeValue.propertyName2Value.keySet();
                int index = 28;
                for(String property : propertys) {
                    param[index] = entryMergeValue.propertyName2Value.get(property);
                    index ++ ;
                }
            }

            paramList.add(param);
        }
        return paramList;
    }

    /**
     * @Description: 判断分录是否在同一个分组
     */
    private boolean checkSameGroup(Row entry) {
        // The first row only seeds the cache and counts as the same group; after that, a differing
        // group replaces the cache and returns false, which triggers a flush check.
        currentEntryGroup = EntryGroup.create().initKey(entry);
        if( lastEntryGroupCache == null) {
            //第一次
            lastEntryGroupCache = currentEntryGroup;
            return true;
        }
        if(Objects.equals(lastEntryGroupCache, currentEntryGroup)) {
            return true;
        } else {
            lastEntryGroupCache = currentEntryGroup;
            return false;
        }
    }

    /**
     * The reserved ids are used as merged voucher ids. If the surrounding transaction rolls back,
     * the listener deletes gl_voucher records with those ids.
     */
    private Iterator<Long> genVids(int count) {
        SequenceReader sReader = new SequenceReader(new DBRoute("gl"));
        Long[] voucherIds = sReader.getSequences(new Long[count], "T_GL_VOUCHER", count);
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                if (rollbacked) {
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("gl_voucher"), voucherIds);
                }
            }
        });
        Iterator<Long> mergedVoucherIDItr = Arrays.stream(voucherIds).iterator();
        return mergedVoucherIDItr;
    }

    /**
     * Passes the source voucher ids to deleteEntryById under its own SQL tag.
     */
    private void clearEntriesUnMerged(Set<Object> destVids) {
        String sqlTag = "clearEntriesUnMerged";
        VoucherEntryDBHelper.deleteEntryById(destVids, sqlTag);
    }

    /**
     * Uses the merged voucher ids recorded by mergeByRow.
     */
    private void deleteEntriesMergedInException() {
        String sqlTag = "VoucherEntryDSMergeHelper.merge.error";
        VoucherEntryDBHelper.deleteEntryById(mergedIds, sqlTag);
    }

    /**
     * Loads each currency once with its amount and price precision. A null load result is stored
     * but reads as a miss, so it is looked up again next time.
     */
    private DynamicObject getCachedCurrencyDO(long currencyId) {
        DynamicObject curr = currencyMap.get(currencyId);
        if (curr == null) {
            curr = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency",
                    "amtprecision,priceprecision");
            currencyMap.put(currencyId, curr);
        }
        return curr;
    }

    /**
     * Coarse grouping of rows by voucher, account, assist group, currency, cash flow items and
     * description ids. Every one of these fields is also in EntryMergeKey, so rows from different
     * groups never share a key.
     */
    private static class EntryGroup {
        private long id;
        private long accountId;
        private long assgrpId;
        private long currencyId;
        private long mainCfItemId;
        private long suppCfItemId;
        private long descFlexesId;
        private long descAssgrpId;

        public static EntryGroup create() { return new EntryGroup();}

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj != null && this.getClass() == obj.getClass()) {
                EntryGroup that = (EntryGroup)obj;
                if (this.id != that.id) {
                    return false;
                } else if (this.accountId != that.accountId) {
                    return false;
                } else if (this.assgrpId != that.assgrpId) {
                    return false;
                } else if (this.currencyId != that.currencyId) {
                    return false;
                } else if (this.mainCfItemId != that.mainCfItemId) {
                    return false;
                } else if (this.descFlexesId != that.descFlexesId) {
                    return false;
                } else if (this.descAssgrpId != that.descAssgrpId) {
                    return false;
                } else {
                    return this.suppCfItemId == that.suppCfItemId;
                }
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Folds each long into an int the way Long.hashCode does, combined with the usual 31
            // multiplier; it uses the same fields as equals.
            int result = (int)(id ^ id >>> 32);
            result = 31 * result + (int)(accountId ^ accountId >>> 32);
            result = 31 * result + (int)(assgrpId ^ assgrpId >>> 32);
            result = 31 * result + (int)(currencyId ^ currencyId >>> 32);
            result = 31 * result + (int)(mainCfItemId ^ mainCfItemId >>> 32);
            result = 31 * result + (int)(suppCfItemId ^ suppCfItemId >>> 32);
            result = 31 * result + (int)(descFlexesId ^ descFlexesId >>> 32);
            result = 31 * result + (int)(descAssgrpId ^ descAssgrpId >>> 32);
            return result;
        }

        public EntryGroup initKey(Row entry) {
            this.id = entry.getLong("fid");
            this.accountId = entry.getLong("faccountid");
            this.assgrpId = entry.getLong("fassgrpid");
            this.currencyId = entry.getLong("fcurrencyid");
            this.mainCfItemId = entry.getLong("fmaincfitemid");
            this.suppCfItemId = entry.getLong("fsuppcfitemid");
            this.descFlexesId = entry.getLong("fdescflexesid");
            this.descAssgrpId = entry.getLong("fdescassgrpid");
            return this;
        }
    }

    /**
     * Running totals for one merge key, plus the values taken from the first row, such as the
     * extra fields, org and period.
     */
    private static class EntryMergeValue {
        /**
         * Used when the currency cannot be loaded.
         */
        private static final int DEFAULT_PRICE_PRECISION = 4;
        private long mergedId;
        private long currencyId;
        private BigDecimal mainCfAmount;
        private BigDecimal suppCfAmount;
        private BigDecimal oriDebit;
        private BigDecimal oriCredit;
        private BigDecimal localDebit;
        private BigDecimal localCredit;
        private BigDecimal qty;
        private BigDecimal price;
        private String eDesc;
        private int entryDc;
        private Date expireDate;
        private String businessNum;
        private long bizNumRecordId;
        private long orgId;
        private long periodId;
        /**
         * Extra entry field values from the first row of the key, converted by each field's data
         * type and kept in alias order.
         */
        private LinkedHashMap<String, Object> propertyName2Value = new LinkedHashMap<>();
        private GlVoucherField glVoucherField;

        public static EntryMergeValue create() { return new EntryMergeValue();}

        public EntryMergeValue init(Row entry, EntryMergeOption entryMergeOption, long mergedDestVid) {
            this.mergedId = mergedDestVid;
            this.currencyId = entry.getLong("fcurrencyid");
            this.mainCfAmount = entry.getBigDecimal("fmaincfamount");
            this.suppCfAmount = entry.getBigDecimal("fsuppcfamount");
            this.oriDebit = entry.getBigDecimal("foriginaldebit");
            this.oriCredit = entry.getBigDecimal("foriginalcredit");
            this.localDebit = entry.getBigDecimal("flocaldebit");
            this.localCredit = entry.getBigDecimal("flocalcredit");
            // With debit/credit merging, quantity is signed by direction and the direction is
            // fixed to 1. For example, quantity 5 with fentrydc -1 is stored as -5.
            if (entryMergeOption.isDcMerge()) {
                this.qty = entry.getBigDecimal("fquantity")
                        .multiply(new BigDecimal(entry.getInteger("fentrydc")));
                this.entryDc = 1;
            } else {
                this.qty = entry.getBigDecimal("fquantity");
                this.entryDc = entry.getInteger("fentrydc");
            }
            this.price = entry.getBigDecimal("fprice");
            this.eDesc = entry.getString("fdescription");
            this.expireDate = entry.getDate("fexpiredate");
            this.businessNum = entry.getString("fbusinessnum");
            this.bizNumRecordId = entry.getLong("fbiznumrecordid");
            this.orgId = entry.getLong("forgid");
            this.periodId = entry.getLong("fperiodid");

            // Left empty when no field set was attached, so transToParamList then fills no extra
            // slots.
            if (glVoucherField != null) {
                List<EntryFieldInfo> allEntryFieldInfos = glVoucherField.getAllEntryFieldInfos();
                for (EntryFieldInfo entryFieldInfo : allEntryFieldInfos) {
                    Object value = DataType.convertValue(entryFieldInfo.getDataType(), entry.get(entryFieldInfo.getAlias()));
                    this.propertyName2Value.put(entryFieldInfo.getAlias(), value);
                }
            }
            return this;
        }

        public void merge(Row entry, EntryMergeOption entryMergeOption) {
             // BigDecimal.add throws NullPointerException if a row amount is null. Debit and
             // credit are summed separately, and netting waits until finishCalc.
             this.mainCfAmount = this.mainCfAmount.add(entry.getBigDecimal("fmaincfamount"));
             this.suppCfAmount = this.suppCfAmount.add(entry.getBigDecimal("fsuppcfamount"));
             this.oriDebit = this.oriDebit.add(entry.getBigDecimal("foriginaldebit"));
             this.oriCredit = this.oriCredit.add(entry.getBigDecimal("foriginalcredit"));
             this.localDebit = this.localDebit.add(entry.getBigDecimal("flocaldebit"));
             this.localCredit = this.localCredit.add(entry.getBigDecimal("flocalcredit"));
             if(entryMergeOption.isDcMerge()) {
                this.qty = qty.add(entry.getBigDecimal("fquantity")
                     .multiply(new BigDecimal(entry.getInteger("fentrydc"))));
             } else {
                this.qty = qty.add(entry.getBigDecimal("fquantity"));
             }
             // The last row wins for price and description; when these are not merged they are
             // part of the key, so the rows already share them.
             this.price = entry.getBigDecimal("fprice");
             this.eDesc = entry.getString("fdescription");
        }

        public void finishCalc(EntryMergeOption entryMergeOption, Function<Long, DynamicObject> getCachedCurrencyDOFun) {
            if (entryMergeOption.isDcMerge()) {
                // Debit side when only the debit is non-zero, or when both are non-zero and debit
                // is larger; only the original amounts decide, and the local amounts follow the
                // same side.
                boolean isDebitDc = oriDebit.signum() != 0 && oriCredit.signum() == 0
                        || oriDebit.signum() != 0 && oriCredit.signum() != 0 && oriDebit.compareTo(oriCredit) > 0;
                //借方方向
                if (isDebitDc) {
                    this.entryDc = 1;
                    this.oriDebit = oriDebit.subtract(oriCredit);
                    this.oriCredit = BigDecimal.ZERO;
                    this.localDebit = localDebit.subtract(localCredit);
                    this.localCredit = BigDecimal.ZERO;
                } else {//贷方方向
                    // Also taken when both original amounts are zero or equal. For example, debit
                    // 40 and credit 40 give a credit entry of 0.
                    this.entryDc = -1;
                    this.oriCredit = oriCredit.subtract(oriDebit);
                    this.oriDebit = BigDecimal.ZERO;
                    this.localCredit = localCredit.subtract(localDebit);
                    this.localDebit = BigDecimal.ZERO;
                    // The summed quantity is negative on the credit side. For example, debit
                    // quantity 5 and credit quantity 8 sum to -3 and become 3.
                    this.qty = qty.negate();
                }
            }
            if (entryMergeOption.isPriceMerge()) {
                // A zero net quantity gives a zero price instead of a division by zero.
                if (this.qty.compareTo(BigDecimal.ZERO) == 0) {
                    this.price = BigDecimal.ZERO;
                } else {
                    // Only one side is non-zero after debit/credit netting, but without it both
                    // sides are summed.
                    BigDecimal oriAmount = this.oriDebit.add(this.oriCredit);
                    DynamicObject currencyDO = getCachedCurrencyDOFun.apply(this.currencyId);
                    // Scale comes from the currency price precision, or 4 if the currency is not
                    // loaded. For example, 70 / 3 at 4 places with HALF_UP is 23.3333.
                    this.price = oriAmount.divide(qty,
                            currencyDO == null ? DEFAULT_PRICE_PRECISION : currencyDO.getInt("priceprecision"),
                            RoundingMode.HALF_UP);
                }
            }
        }
    }

    /**
     * Identity of a mergeable entry: rows with equal keys inside one flushed batch become one
     * saved entry.
     */
    private static class EntryMergeKey {
        private long id;
        private long accountId;
        private long assgrpId;
        private long currencyId;
        private long mainCfItemId;
        private long suppCfItemId;
        private long descFlexesId;
        private long descAssgrpId;
        private long mainCfAssgrpId;
        private long measureUnitId;
        private BigDecimal localExchangeRate;
        private String eDesc;
        private int entryDc;
        private BigDecimal price;

        /**
         * Values of the common assist columns in alias order; entries that differ in any of them
         * never merge.
         */
        private List<Long> commonAssistIds = new ArrayList<>(1);

        public static EntryMergeKey create() { return new EntryMergeKey();}

        public EntryMergeKey init(Row entry, EntryMergeOption entryMergeOption, List<String> commonAssistAliasList) {
            this.id = entry.getLong("fid");
            this.accountId = entry.getLong("faccountid");
            this.assgrpId = entry.getLong("fassgrpid");
            this.currencyId = entry.getLong("fcurrencyid");
            this.mainCfItemId = entry.getLong("fmaincfitemid");
            this.suppCfItemId = entry.getLong("fsuppcfitemid");
            this.descFlexesId = entry.getLong("fdescflexesid");
            this.descAssgrpId = entry.getLong("fdescassgrpid");
            this.mainCfAssgrpId = entry.getLong("fmaincfassgrpid");
            this.measureUnitId = entry.getLong("fmeasureunitid");
            this.localExchangeRate = entry.getBigDecimal("flocalexchangerate");
            // Setting description to empty, direction to 1 or price to zero makes every row equal
            // in that field, so the option removes it from the match.
            this.eDesc = entryMergeOption.isDescriptionMerge() ? "" : entry.getString("fdescription");
            this.entryDc = entryMergeOption.isDcMerge() ? 1 : entry.getInteger("fentrydc");
            this.price = entryMergeOption.isPriceMerge() ? BigDecimal.ZERO : entry.getBigDecimal("fprice");
            for (String commonAssistAlias : commonAssistAliasList) {
                commonAssistIds.add(entry.getLong(commonAssistAlias));
            }
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            EntryMergeKey that = (EntryMergeKey) o;
            if (id != that.id) {
                return false;
            }
            if (accountId != that.accountId) {
                return false;
            }
            if (assgrpId != that.assgrpId) {
                return false;
            }
            if (currencyId != that.currencyId) {
                return false;
            }
            if (mainCfItemId != that.mainCfItemId) {
                return false;
            }
            if (suppCfItemId != that.suppCfItemId) {
                return false;
            }
            if (descFlexesId != that.descFlexesId) {
                return false;
            }
            if (descAssgrpId != that.descAssgrpId) {
                return false;
            }
            if (mainCfAssgrpId != that.mainCfAssgrpId) {
                return false;
            }
            if (measureUnitId != that.measureUnitId) {
                return false;
            }
            if (entryDc != that.entryDc) {
                return false;
            }
            // BigDecimal.equals also compares scale, so 1.0 and 1.00 make different keys here and
            // for price.
            if (localExchangeRate != null ? !localExchangeRate.equals(that.localExchangeRate) : that.localExchangeRate != null) {
                return false;
            }
            if (eDesc != null ? !eDesc.equals(that.eDesc) : that.eDesc != null) {
                return false;
            }
            if(!commonAssistIds.equals(that.commonAssistIds)) {
                return false;
            }
            return price != null ? price.equals(that.price) : that.price == null;
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals, so equal keys always land in the same LinkedHashMap
            // bucket.
            int result = (int)(id ^ (id >>> 32));
            result = 31 * result + (int)(accountId ^ (accountId >>> 32));
            result = 31 * result + (int)(assgrpId ^ (assgrpId >>> 32));
            result = 31 * result + (int)(currencyId ^ (currencyId >>> 32));
            result = 31 * result + (int)(mainCfItemId ^ (mainCfItemId >>> 32));
            result = 31 * result + (int)(suppCfItemId ^ (suppCfItemId >>> 32));
            result = 31 * result + (int)(descFlexesId ^ (descFlexesId >>> 32));
            result = 31 * result + (int)(descAssgrpId ^ (descAssgrpId >>> 32));
            result = 31 * result + (int)(mainCfAssgrpId ^ (mainCfAssgrpId >>> 32));
            result = 31 * result + (int)(measureUnitId ^ (measureUnitId >>> 32));
            result = 31 * result + (localExchangeRate != null ? localExchangeRate.hashCode() : 0);
            result = 31 * result + (eDesc != null ? eDesc.hashCode() : 0);
            result = 31 * result + entryDc;
            result = 31 * result + (price != null ? price.hashCode() : 0);
            result = 31 * result + Objects.hashCode(commonAssistIds);
            return result;
        }
    }
}
