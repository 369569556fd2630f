/*
 * Checks whether a general-ledger voucher may be reversed and opens the forms used to reverse it.
 * Remaining unreversed amounts come from WriteOffService.querySourceVoucherBalances and are keyed
 * by the source entry's seq. against and judgeBalance gate the start of a reversal, and
 * saveValidator checks a finished reversal voucher against its source voucher: booked date,
 * reciprocal-account balances, per-type field rules, then per-row balances in judgeBalanceIsZero.
 * On the save path, the source voucher and the row balances are first looked up in ThreadCache
 * under the REVERSEVOU_DYN and REVERSE_INFO keys and are queried from the database only when that
 * cache entry is empty or absent.
 */
package kd.fi.gl.common;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.util.ReverseRelationUtil;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.service.voucher.writeoff.WriteOffService;
import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.enums.WriteOffTypeEnum;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.voucher.vo.DynamicVoucher;
import kd.fi.gl.voucher.writeoff.DynamicWriteOffVoucher;
import kd.fi.gl.voucher.writeoff.WriteOffBalanceMap;
import kd.fi.gl.voucher.writeoff.WriteOffEntry;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 凭证冲销入口检查
 */
public class VoucherAgainst {
    public static final String REVERSE_RELATION = "gl_reverserelation";// 凭证冲销关系信息
    public static final String SOURCE_ENTITY_ID = "srcentity";// 来源凭证id
    public static final String AGAINST_VOUCHER_ID = "targentity";// 目标凭证id
    public static final String AGAINSTTYPE = "againsttype";// 冲销类型
    /**
     * Entry-count threshold used by saveValidator: when the reversal voucher came from the
     * database and its source voucher has more entries than this, the reversal voucher is reloaded
     * in full.
     */
    private static final int BATCHSIZE = 5000;

    @Deprecated
    public static void against(IFormView view) {
        // Only the first selected list row is used; in a bill form the current entity's primary
        // key is used instead.
        Object voucherid;
        if (view instanceof IListView) {
            voucherid = ((IListView) view).getSelectedRows().getPrimaryKeyValues()[0];
        } else {
            voucherid = view.getModel().getDataEntity().getPkValue();
        }

        DynamicObject loadSingle;
        // If loading the voucher throws, the method returns without any notification.
        try {
            loadSingle = BusinessDataServiceHelper.loadSingle(voucherid, "gl_voucher");
        } catch (RuntimeException e) {
            return;
        }
        int voucherYear = loadSingle.getDynamicObject("period").getInt("periodyear");

        // The book's current period year is compared with the voucher's period year; a mismatch
        // means a cross-year reversal.
        DynamicObject cuPeriod = QueryServiceHelper.queryOne("gl_accountbook", "curperiod.periodyear periodyear",
                new QFilter("id", "=", loadSingle.get("book.id")).toArray());
        int bookYear = cuPeriod.getInt("periodyear");

        if (voucherYear != bookYear) {
            //跨年的凭证不能有损益类科目
            DynamicObjectCollection entries = loadSingle.getDynamicObjectCollection("entries");
            // Each entry's account type is loaded separately, and the first entry whose type code
            // is "4" stops the reversal with the profit-and-loss message.
            for (DynamicObject entry : entries) {
                long accounttypeid = ((DynamicObject) entry.get("account")).getDynamicObject("accounttype").getLong("id");
                DynamicObject accounttype = BusinessDataServiceHelper.loadSingle(accounttypeid, "bd_accounttype");
                if (accounttype != null) {
                    if ("4".equals(accounttype.getString("accounttype"))) {
                        view.showTipNotification(ResManager.loadKDString("损益类科目不允许跨年冲销，建议通过“以前年度损益调整”科目做调整凭证。",
                                "VoucherAgainst_1", "fi-gl-common"));
                        return;
                    }
                }
            }


        }

        // judgeBalance runs with no exclusion filter, so every existing reversal relation of this
        // voucher counts against its balance.
        String balanceTip = judgeBalance(loadSingle);
        if (StringUtils.isNotBlank(balanceTip)) {
            view.showTipNotification(ResManager.loadKDString("该凭证未冲销金额为零或为负，不可进行冲销。",
                    "VoucherAgainst_2", "fi-gl-common"));
            return;

        }

        // The reversal is opened as a new voucher bill in a main tab, and voucheragainst="true"
        // plus the source id are passed as custom params.
        BillShowParameter show = new BillShowParameter();
        Map<String, Object> map = new HashMap<>();
        map.put("voucheragainst", "true");
        map.put("voucherid", voucherid);
        show.setCustomParams(map);
        show.setFormId("gl_voucher");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setBillStatus(BillOperationStatus.ADDNEW);
        view.showForm(show);
    }

    @SdkDeprecated
    public static void openVoucher(IFormView view, Collection<Object> voucherIds) {

        // Each source id is replaced by its most recent effective reversal voucher.
        List<Long> targetVocuhers = getTargetVocuhers(voucherIds);

        // One target opens that voucher directly for editing; several open a list linked to those
        // ids in the "tabap" tab; none opens nothing.
        if (targetVocuhers.size() == 1) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("gl_voucher");
            showParameter.setPkId(targetVocuhers.get(0));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            showParameter.setStatus(OperationStatus.EDIT);
            view.showForm(showParameter);
        } else if (targetVocuhers.size() > 1) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId("gl_voucher");
            list.setFormId("bos_list");
            list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            list.getOpenStyle().setTargetKey("tabap");
            targetVocuhers.forEach(list::addLinkQueryPkId);
            view.showForm(list);
        }
    }

    public static List<Long> getTargetVocuhers(Collection<Object> srcVoucherIds) {
        // Sized to the input, but a row is added only for sources that have an effective relation,
        // so the result can be shorter than the input and follows database order.
        List<Long> targetVoucherIds = new ArrayList<>(srcVoucherIds.size());
        // Only effective relations are read, and MAX picks the highest target id per source; e.g.
        // source 10 with targets 21 and 35 yields 35.
        SqlBuilder sqlBuilder = new SqlBuilder()
                .appendIn("SELECT FSRCENTITYID, MAX(FTARGENTITYID) LATESTVOUCHERID FROM t_gl_reverserelation WHERE FISEFFECTIVE = '1'" +
                        "AND FSRCENTITYID", srcVoucherIds.toArray())
                .append(" GROUP BY FSRCENTITYID");
        try (DataSet dataSet = DB.queryDataSet("VoucherAgainst#getTargetVouchers", DBRoute.of("fi"), sqlBuilder)) {
            dataSet.forEachRemaining(row -> targetVoucherIds.add(row.getLong("LATESTVOUCHERID")));
        }
        return targetVoucherIds;
    }

    /**
     * @title exist
     * @description whether exist source voucher
     */
    @Deprecated
    public static boolean exist(long sourceId, String type) {

        // Matches relations by source voucher id and reversal type together.
        QFilter[] qf = new QFilter[] {new QFilter(SOURCE_ENTITY_ID, "=", sourceId),
                new QFilter(AGAINSTTYPE, "=", type)};

        return QueryServiceHelper.exists(REVERSE_RELATION, qf);
    }

    public static String judgeBalance(DynamicObject srcVchDyn) {
        // With a null filter array, no relation is excluded from the balance query.
        Map<Integer, WriteOffBalance> writeOffBalance = getWriteOffBalance(srcVchDyn, null);
        // One row with any remaining amount is enough; an empty map (no balance data) makes
        // anyMatch false, so the message is returned.
        boolean canReverse = writeOffBalance.values().stream().anyMatch(WriteOffBalance::hasRemaining);// 任何一行有余额
        if (!canReverse) {
            return ResManager.loadKDString("该凭证未冲销金额为零或为负，不可进行冲销。", "VoucherAgainst_2", "fi-gl-common");//整张凭证的每一分录都不能进行冲销
        }
        return "";
    }

    /**
     * @title judgeBalanceBatch
     * @description 判断冲销状态批量版本
     * @param srcVchDyn 源凭证对象
     * @param excludeTargetIds 排除的目标id
     * @return 源凭证id到分录行号余额的映射
     */
    public static Map<Long, Map<Integer, WriteOffBalance>> judgeBalanceBatch(Map<Long, DynamicObject> srcVchDyn, Collection<Long> excludeTargetIds) {
        // Relations whose target id is in excludeTargetIds are left out of the balances; sources
        // with no result are absent from the returned map.
        Map<Long, WriteOffBalanceMap> sourceVoucherBalances = WriteOffService.querySourceVoucherBalances(srcVchDyn.keySet(),
                new QFilter(VoucherAgainst.AGAINST_VOUCHER_ID, "not in", excludeTargetIds).toArray(), MulLocalConfig.getEnabledAmountFields());
        return sourceVoucherBalances.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().getEntrySeqValueMap()));
    }

    /**
     * @title judgeBalance
     * @description checks the local balance of the first entry, excluding the given target voucher
     */
    @Deprecated
    public static String judgeBalance(DynamicObject loadSingle, Object revPK) {
        QFilter qf = null;
        // When revPK is blank no relation is excluded; otherwise the balance ignores the relation
        // to that reversal voucher.
        if (StringUtils.isNotBlank(revPK)) {
            qf = new QFilter(AGAINST_VOUCHER_ID, "!=", revPK);
        }
        Map<Integer, WriteOffBalance> calculateAmount = getWriteOffBalance(loadSingle, qf == null ? null : qf.toArray());
        if (calculateAmount.size() > 0) {
            // Only the first row in the map's iteration order is checked, and only its
            // local-currency remainder.
            WriteOffBalance next = calculateAmount.values().iterator().next();
            if (!next.hasRemainingLocal()) {
                return ResManager.loadKDString("该凭证未冲销金额为零或为负，不可进行冲销。", "VoucherAgainst_2", "fi-gl-common");
            }
        }
        return "";
    }

    /**
     * Returns an empty string when the reversal voucher passes, otherwise the first error message
     * found.
     */
    public static String saveValidator(DynamicObject reverseVoucher, boolean isSave, boolean fromDap) {
        // 获取源凭证，本凭证的信息
        long againstVchId = reverseVoucher.getLong("id");
        DynamicObject voucher;
        if (isSave) {
            // On save, the source voucher is taken from a thread-cached map keyed by source
            // voucher id, which must be filled earlier in the same thread; an empty or missing map
            // falls back to a database load.
            Map<Long, DynamicObject> srcVchDyn = (Map<Long, DynamicObject>) ThreadCache.get(CacheKey.getCacheKey(CacheKeyPrefix.REVERSEVOU_DYN).toString());
            if (!CollectionUtils.isEmpty(srcVchDyn)) {
                voucher = srcVchDyn.get(reverseVoucher.getLong("sourcebill"));
            } else {
                voucher = BusinessDataServiceHelper.loadSingle(reverseVoucher.get("sourcebill"), "gl_voucher");
            }
        } else {
            voucher = BusinessDataServiceHelper.loadSingle(reverseVoucher.get("sourcebill"), "gl_voucher");
        }

        DynamicObjectCollection sourceEntries = voucher.getDynamicObjectCollection("entries");
        // The reversal voucher is reloaded in full when this is not an edit action, when its
        // entity type has no entries property, or when it came from the database and the source
        // has more than BATCHSIZE entries.
        if (!VoucherOpOption.isEditAction() || Objects.isNull(reverseVoucher.getDataEntityType().getProperties().get("entries"))
                || (reverseVoucher.getDataEntityState().getFromDatabase() && sourceEntries.size() > BATCHSIZE)) {
            reverseVoucher = BusinessDataServiceHelper.loadSingle(againstVchId, "gl_voucher");
        }


        // 冲销凭证日期不能早于源凭证日期
        if (reverseVoucher.getDate("bookeddate").compareTo(voucher.getDate("bookeddate")) < 0) {
            return ResManager.loadKDString("冲销凭证记账日期不能早于源凭证记账日期。", "VoucherAgainst_13", "fi-gl-common");
        }
        // 源凭证和目标凭证的科目、币别等要素的校验
        if (!fromDap && !ReverseRelationUtil.isCreateFromDap(againstVchId)) {
            DynamicWriteOffVoucher writeOffVoucher = new DynamicWriteOffVoucher(reverseVoucher, new DynamicVoucher(voucher));
            // Keyed by source entry id: (foreign unsettled balance, local unsettled balance, entry
            // ids linked through reciprocal logs).
            Map<Long, ThreeTuple<BigDecimal, BigDecimal, Set<Long>>> accurentVchIdSet = getOriVchWriteOffBal(voucher);
            int index = 0;
            long orgId = reverseVoucher.getLong("org.id");
            long bookTypeId = reverseVoucher.getLong("booktype.id");
            AmountField[] localAmountFields = MulLocalConfig.getEnabledLocalAmountFields(orgId, bookTypeId);

            for (DynamicObject sourceEntry : sourceEntries) {
                //关联凭证行
                DynamicObject mappingEntry = writeOffVoucher.findMappingEntry(sourceEntry).orElse(null);
                if (mappingEntry == null) {
                    continue;
                }
                ThreeTuple<BigDecimal, BigDecimal, Set<Long>> tuple = accurentVchIdSet.get(sourceEntry.getLong("id"));
                BigDecimal amountbalfor = Objects.isNull(tuple) ? null : tuple.item1;
                BigDecimal amountbal = Objects.isNull(tuple) ? null : tuple.item2;
                // The original-currency amount is |debitori| unless that is zero, then
                // |creditori|; e.g. debitori 0, creditori -50 gives 50.
                BigDecimal oriamount = mappingEntry.getBigDecimal("debitori").abs()
                        .compareTo(BigDecimal.ZERO) == 0 ? mappingEntry.getBigDecimal("creditori").abs() :
                        mappingEntry.getBigDecimal("debitori").abs();
                index++;
                // 分录冲销金额不能大于往来账的未核销余额(原币及本位币)
                if (!isSave && ((Objects.nonNull(amountbalfor) && oriamount.compareTo(amountbalfor.abs()) > 0)
                        || (Objects.nonNull(amountbal)
                                && (mappingEntry.getBigDecimal("debitlocal").abs().compareTo(amountbal.abs()) > 0
                                || mappingEntry.getBigDecimal("creditlocal").abs().compareTo(amountbal.abs()) > 0)))
                        && !tuple.item3.contains(mappingEntry.getLong("id"))) {
                    return String.format(ResManager.loadKDString("凭证%1$s冲销失败，第%2$s行冲销金额不得大于往来账的未核销余额。",
                            "VoucherAgainst_14", "fi-gl-common"), voucher.getString("billno"), index);
                }

                // 校验其他字段信息
                WriteOffTypeEnum type = WriteOffTypeEnum.get(reverseVoucher.getString("againsttype"));
                Optional<String> error = type.validate(sourceEntry, mappingEntry, localAmountFields);
                if (error.isPresent()) {
                    return String.format(ResManager.loadKDString("第%1$s行，%2$s", "VoucherAgainst_15",
                            GLApp.instance.commonModule()), index, error.get());
                }
            }
            // Source type "e" marks a reclassification voucher, which judgeBalanceIsZero requires
            // to be reversed in full.
            boolean isReClass = "e".equals(reverseVoucher.getString("sourcetype"));
            Optional<String> isCanRev = judgeBalanceIsZero(writeOffVoucher, isSave, isReClass, localAmountFields);
            return isCanRev.orElse("");
        }
        return "";
    }

    private static Map<Long, ThreeTuple<BigDecimal, BigDecimal, Set<Long>>>
    getOriVchWriteOffBal(DynamicObject voucher) {
        // Sized to the entry count; at most one tuple per voucher entry is kept, and a later row
        // for the same entry overwrites an earlier one.
        Map<Long, ThreeTuple<BigDecimal, BigDecimal, Set<Long>>> accurentVchIdSet = new HashMap<>(voucher.getDynamicObjectCollection("entries").size());
        DynamicObjectCollection acccurent = null;

        // The sharding hint, on org and booked date, wraps only the first query; the follow-up
        // query by id runs outside it.
        try (
                ShardingHintContext ctx = ShardingHintContext.createAndSet(
                        "t_gl_acccurrent",
                        new HintCondition("forgid", "=", voucher.getLong("org_id")),
                        new HintCondition("fbookeddate", "=", voucher.getDate("bookeddate")))
                .prepareShardingIndex()
        ) {
            QFilter fentryId = new QFilter("voucherid", "=", voucher.getLong("id"));
            // Rows whose status is "0" are excluded.
            QFilter fstatus = new QFilter("status", "!=", "0");
            acccurent = QueryServiceHelper.query("gl_acccurrent",
                    "id,voucherid,voucherentry,amountbalfor,amountbal",
                    new QFilter[] {fentryId, fstatus});
        }

        Set<Long> accCurrentIds = acccurent.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        // Log rows are matched on both the buyer side and the write-off side, so links in either
        // direction are found.
        Set<Long> allAccCurrentIds = getAllVchEntryId("buyerentry", accCurrentIds);
        allAccCurrentIds.addAll(getAllVchEntryId("writeoffentry", accCurrentIds));
        DynamicObjectCollection allAcccurent = QueryServiceHelper.query("gl_acccurrent",
                "id,voucherid,voucherentry,amountbalfor,amountbal",
                new QFilter("id", "in", allAccCurrentIds).toArray());
        // Every tuple shares this one set of voucher entry ids, collected from all linked
        // reciprocal rows, including this voucher's own rows.
        Set<Long> allVchEntryIds = allAcccurent.stream().map(v -> v.getLong("voucherentry"))
                .collect(Collectors.toSet());
        for (DynamicObject dyn : acccurent) {
            long voucherentry = dyn.getLong("voucherentry");
            BigDecimal amountbalfor = dyn.getBigDecimal("amountbalfor");
            BigDecimal amountbal = dyn.getBigDecimal("amountbal");
            accurentVchIdSet.put(voucherentry, new ThreeTuple<>(amountbalfor, amountbal, allVchEntryIds));
        }
        return accurentVchIdSet;
    }

    /**
     * Returns both buyerentry and writeoffentry of each matching log row, so the result also
     * contains ids from the input set itself.
     */
    private static Set<Long> getAllVchEntryId(String filedName, Set<Long> accCurrentIds){
        QFilter faccCCurrentids = new QFilter(filedName, "in", accCurrentIds);
        DynamicObjectCollection entryDyns = QueryServiceHelper.query("gl_reciprocal_log", "buyerentry,writeoffentry",
                faccCCurrentids.toArray());
        return entryDyns.stream()
                .flatMap(v -> Stream.of(v.getLong("buyerentry"), v.getLong("writeoffentry"))).collect(Collectors.toSet());
    }

    public static Map<Integer, WriteOffBalance> getWriteOffBalance(DynamicObject sourceVoucher, QFilter[] filters) {
        long id = sourceVoucher.getLong("id");
        return getWriteOffBalance(id, filters);
    }

    public static Map<Integer, WriteOffBalance> getWriteOffBalance(long sourceVoucherId, QFilter[] filters) {
        // A source with no balance data yields an empty map; otherwise the map is keyed by source
        // entry seq.
        WriteOffBalanceMap sourceBalance = WriteOffService.querySourceVoucherBalances(Collections.singletonList(sourceVoucherId), filters, MulLocalConfig
                .getEnabledAmountFields()).get(sourceVoucherId);
        return sourceBalance == null ? Collections.emptyMap() : sourceBalance.getEntrySeqValueMap();
    }

    /**
     * @title calculateAmount
     * @description always returns an empty map
     */
    @Deprecated
    public static Map<Integer, List<Object>> calculateAmount(DynamicObject srcVchDyn, QFilter[] qFilters) {
        return new HashMap<>();
    }

    /**
     * Despite its name, returns the first row-balance violation as a message, or empty when every
     * mapped row fits its remaining balance.
     */
    private static Optional<String> judgeBalanceIsZero(DynamicWriteOffVoucher writeOffVoucher, boolean isSave, boolean isReclass,
                                                       AmountField... amountFields) {
        // Relations targeting this reversal voucher are excluded so that its own previously saved
        // amounts are not counted against it twice.
        List<QFilter> filters = Lists.newArrayList(new QFilter(AGAINST_VOUCHER_ID, "!=", writeOffVoucher.getId()));

        Map<Integer, WriteOffBalance> writeOffBalance;
        if (isSave) {
            // On save, per-row balances come from a thread-cached map keyed by source voucher id;
            // an empty or missing cache falls back to a query.
            Map<Long, Map<Integer, WriteOffBalance>> map =
                    (Map<Long, Map<Integer, WriteOffBalance>>) ThreadCache.get(CacheKey.getCacheKey(CacheKeyPrefix.REVERSE_INFO).toString());
            if (!CollectionUtils.isEmpty(map)) {
                writeOffBalance = map.get(writeOffVoucher.getSourceVoucherId());
            } else {
                writeOffBalance = getWriteOffBalance(writeOffVoucher.getSourceVoucherId(), filters.toArray(new QFilter[0]));
            }
        } else {
            writeOffBalance = getWriteOffBalance(writeOffVoucher.getSourceVoucherId(), filters.toArray(new QFilter[0]));
        }

        // One WriteOffEntry is reused for all rows; reset() after each add keeps one row's amounts
        // from carrying into the next.
        WriteOffEntry writeOffEntry = new WriteOffEntry();
        for (DynamicObject mappingEntry : writeOffVoucher.getEntries()) {
            DynamicObject sourceEntry = writeOffVoucher.findSourceEntry(mappingEntry).orElse(null);
            if (sourceEntry == null) {
                continue;
            }

            // The balance row is chosen by the source entry's seq, matching the keys of the
            // balance map.
            WriteOffBalance rowBal = writeOffBalance.get(sourceEntry.getInt("seq"));
            writeOffEntry.setDc(mappingEntry.getString("entrydc"));
            writeOffEntry.resetQuantity(mappingEntry.getBigDecimal("quantity"));
            writeOffEntry.resetAmount(AmountField.LOCAL, mappingEntry.getBigDecimal("debitlocal"),
                    mappingEntry.getBigDecimal("creditlocal"));
            writeOffEntry.resetAmount(AmountField.ORIGINAL, mappingEntry.getBigDecimal("debitori"),
                    mappingEntry.getBigDecimal("creditori"));
            if (amountFields != null) {
                for (AmountField amountField : amountFields) {
                    writeOffEntry.resetAmount(amountField, mappingEntry.getBigDecimal(amountField.getDebitField()),
                            mappingEntry.getBigDecimal(amountField.getCreditField()));
                }
            }

            // The row's amounts are added to the balance before the checks below, so each check
            // compares the remainder after this reversal.
            rowBal.addWriteOffEntry(writeOffEntry);
            writeOffEntry.reset();

            int seq = mappingEntry.getInt("seq");
            // Checks run in a fixed order (local, original, quantity, reclass full-reversal, then
            // each extra amount field), and the first failure is returned with the reversal row's
            // seq.
            if (rowBal.isLocalBalanceBeyond()) {
                return Optional.of(String.format(ResManager.loadKDString("第%d行冲销凭证本位币金额超过未冲销金额，请进行修改。", "VoucherAgainst_12", "fi-gl-common"),
                        seq));
            }
            if (rowBal.isOriginalBalanceBeyond()) {
                return Optional.of(String.format(ResManager.loadKDString("第%d行冲销凭证原币金额超过未冲销金额，请进行修改。", "VoucherAgainst_16", "fi-gl-common"),
                        seq));
            }
            if (rowBal.isQuantityBalanceBeyond()) {
                return Optional.of(String.format(ResManager.loadKDString("第%d行冲销凭证数量超过未冲销数量，请进行修改。", "VoucherAgainst_17", "fi-gl-common"),
                        seq));
            }
            // For reclassification vouchers, any nonzero local, original or quantity remainder
            // after this reversal is a partial reversal and is rejected.
            if (isReclass) {
                if (!rowBal.isLocalBalanceZero() || !rowBal.isOriginalBalanceZero() || !rowBal.isQuantityBalanceZero()) {
                    return Optional.of(ResManager.loadKDString("重分类凭证不允许部分冲销。", "VoucherAgainst_19", "fi-gl-common"));
                }
            }

            // Each enabled extra amount field gets the same overrun check and, for
            // reclassification, the same zero-remainder check.
            if (amountFields != null) {
                for (AmountField amountField : amountFields) {
                    if (rowBal.getAmountBalance(amountField).isBeyond()) {
                        return Optional.of(ResManager.loadKDString("第%1$s行冲销凭证%2$s金额超过未冲金额，请进行修改。", "VoucherAgainst_18", "fi-gl-common",
                                seq, amountField.getCurrencyField().getDesc()));
                    }
                    if (isReclass) {
                        if (!rowBal.getAmountBalance(amountField).isZero()) {
                            return Optional.of(ResManager.loadKDString("重分类凭证不允许部分冲销。", "VoucherAgainst_19", "fi-gl-common"));
                        }
                    }
                }
            }

        }

        return Optional.empty();
    }

    public static boolean isFromDapOption(OperateOption operateOption) {
        // Reads operate option "fah_reverse_voucher", defaulting to "false"; only a
        // case-insensitive "true" gives true.
        return Boolean.parseBoolean(operateOption.getVariableValue("fah_reverse_voucher", "false"));
    }
}
