/*
 * Post-processes the subsidiary ledger rows of one query and describes how they are sorted and
 * output. fireFinished first fills balances through a BalanceAccumulator that looks up each
 * account's direction in the context cache. It then drops groups whose balance or amount is zero,
 * as the query options ask, and hides empty period or year rows when the context requests it. The
 * end values of dropped groups' last-period rows are summed per assist value group and kept across
 * calls in the context cache, Base64-serialized, until a total row of that assist group absorbs
 * them. The context comes from SubsidiaryQueryContext.getCurrent() at construction, so the handler
 * must be created where that context is already set.
 */
package kd.fi.gl.report.subsidiary.v2.core.handler.impl;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.subsidiary.v2.core.BalanceAccumulator;
import kd.fi.gl.report.subsidiary.v2.core.ResultField;
import kd.fi.gl.report.subsidiary.v2.core.SubsidiaryQueryContext;
import kd.fi.gl.report.subsidiary.v2.core.handler.IReportQueryHandler;
import kd.fi.gl.report.subsidiary.v2.core.model.AssistValueGroup;
import kd.fi.gl.report.subsidiary.v2.core.model.RowType;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryGroup;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryRow;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.Predicate;

public class SubsidiaryQueryHandler implements IReportQueryHandler<SubsidiaryRow> {
    private static final Log LOG = LogFactory.getLog(SubsidiaryQueryHandler.class);
    /**
     * Captured once in the constructor; every method reads query options, caches and sort settings
     * from this same context.
     */
    private final SubsidiaryQueryContext context;

    private final BalanceAccumulator balanceAccumulator;

    public SubsidiaryQueryHandler() {
        this.context = SubsidiaryQueryContext.getCurrent();
        // The direction function parses the account's cached direction string with
        // Integer.parseInt, so a cached value that is not an integer string throws
        // NumberFormatException here.
        balanceAccumulator = new BalanceAccumulator(context.getOrgId(), row -> {
            long acctMID = row.getAccountMasterId();
            return Integer.parseInt(context.getAccountDcFromCache(acctMID));
        });
    }

    @Override
    public List<SubsidiaryRow> fireFinished(List<SubsidiaryRow> subsidiaryRows) {
        // Balances are filled before any filtering because the zero-balance checks read endLocal,
        // endFor and endQty.
        subsidiaryRows.forEach(balanceAccumulator::sumAndSetBalanceFields);

        boolean selNoZeroBalance = this.context.getQueryParam().isNoZeroBalance();
        boolean selNoZeroAmount = this.context.getQueryParam().isNoZeroAmount();
        if (selNoZeroBalance || selNoZeroAmount) {
            subsidiaryRows = filterZeroBalOrAmt(subsidiaryRows, selNoZeroBalance, selNoZeroAmount);
        }

        // Runs after zero filtering and drops PERIOD and YEAR rows whose count is zero or below,
        // whether or not their group was retained.
        if (context.isNoZeroAmountHidePeriod()) {
            subsidiaryRows.removeIf(row -> (row.getRowType() == RowType.PERIOD
                    || row.getRowType() == RowType.YEAR)
                    && row.getCount() <= 0);
        }

        // Debug output only: logs the non-leaf rows in batches of five.
        if (DebugTrace.enable()) {
            List<SubsidiaryRow> sumRows = subsidiaryRows.stream()
                    .filter(r -> r.getRowType() != RowType.LEAF)
                    .collect(Collectors.toList());
            ListUtils.partition(sumRows, 5).forEach(rows -> LOG.info("sumRows:" + rows));
        }

        return subsidiaryRows;
    }

    /**
     * Mutates and returns the row list. A page holding a single TOTAL row is judged on that row
     * alone; otherwise retention is decided per group and totals are corrected for dropped groups.
     */
    List<SubsidiaryRow> filterZeroBalOrAmt(List<SubsidiaryRow> rows,
                                           boolean selNoZeroBalance, boolean selNoZeroAmount) {
        // The list is cleared in place, so the caller's list object also becomes empty.
        if (rows.size() == 1 && rows.get(0).getRowType() == RowType.TOTAL) {
            if (removeTotalRow(rows.get(0), selNoZeroBalance, selNoZeroAmount)) {
                rows.clear();
            }
        } else {
            // Merging with Math::max keeps each group's highest period id; a group with rows in
            // periods 3, 4 and 5 maps to 5.
            Map<SubsidiaryGroup, Long> grp2MaxPeriod = rows.stream()
                    .collect(toMap(
                            SubsidiaryRow::getGroup,
                            SubsidiaryRow::getPeriodId,
                            Math::max));

            Set<SubsidiaryGroup> retainedGrp = getRetainedGroups(rows, selNoZeroBalance, selNoZeroAmount, grp2MaxPeriod);
            Map<AssistValueGroup, SubsidiaryRow> subtractRowMap = new HashMap<>(128);
            // Subtract rows left over from an earlier call are loaded first, so amounts from
            // groups dropped before can still be removed from totals on this call.
            String serializeStr = context.get(SUBTRACT_ROW_CACHE_KEY);
            if (StringUtils.isNotEmpty(serializeStr)) {
                //noinspection unchecked
                subtractRowMap.putAll((Map<AssistValueGroup, SubsidiaryRow>) SerializationUtils
                        .deSerializeFromBase64(serializeStr));
            }

            rows = rows.stream()
                    .peek(r -> {
                        SubsidiaryGroup grp = r.getGroup();
                        // 对最大期间的过滤，需要把期初和本期合计的值过滤掉
                        boolean isLastSumRow = (r.getRowType() == RowType.PERIOD || r.getRowType() == RowType.BEGIN)
                                && r.getPeriodId().equals(grp2MaxPeriod.get(grp));

                        // A dropped group's BEGIN and PERIOD rows of its last period are folded
                        // into one subtract row per assist value group. End amounts are signed by
                        // endDC: endLocal 100 with endDC -1 adds -100.
                        if (isLastSumRow && !retainedGrp.contains(grp)) {
                            SubsidiaryRow subtractRow = subtractRowMap.computeIfAbsent(grp.getAssistValueGroup(), avGrp -> new SubsidiaryRow());
                            subtractRow.setCount(subtractRow.getCount() + r.getCount());
                            subtractRow.setDebitLocal(subtractRow.getDebitLocal().add(r.getDebitLocal()));
                            subtractRow.setCreditLocal(subtractRow.getCreditLocal().add(r.getCreditLocal()));
                            subtractRow.setEndLocal(subtractRow.getEndLocal()
                                    .add(r.getEndLocal().multiply(BigDecimal.valueOf(r.getEndDC().intValue()))));
                        }
                    })
                    // 保留过滤后的数据
                    .filter(r -> retainedGrp.contains(r.getGroup()))
                    .collect(toList());

            // 删除无用的合计行
            List<SubsidiaryRow> removeRows = new ArrayList<>(32);
            // Flags are collected before any removal, so each check sees the unfiltered order. A
            // TOTAL row at index 0 or right after another TOTAL has no detail rows above it; in
            // [TOTAL A, PERIOD B, TOTAL B, TOTAL C] both TOTAL A and TOTAL C go.
            for (int i = 0; i < rows.size(); i++) {
                boolean needRemove = rows.get(i).getRowType() == RowType.TOTAL
                        && (i - 1 < 0 || rows.get(i - 1).getRowType() == RowType.TOTAL);
                if (needRemove) {
                    removeRows.add(rows.get(i));
                }
            }
            rows.removeAll(removeRows);

            // 当前页中没有被过滤掉的 最大期间合计行，需要减掉 结转的行
            rows.stream().filter(r -> r.getRowType() == RowType.TOTAL)
                    .forEach(totalRow -> {
                        // Removing the entry makes each subtract row correct at most one total
                        // row; entries with no matching total here stay in the map for the cache.
                        SubsidiaryRow subtractRow = subtractRowMap.remove(totalRow.getGroup().getAssistValueGroup());
                        if (subtractRow != null) {
                            totalRow.setCount(totalRow.getCount() - subtractRow.getCount());
                            totalRow.setDebitLocal(totalRow.getDebitLocal().subtract(subtractRow.getDebitLocal()));
                            totalRow.setCreditLocal(totalRow.getCreditLocal().subtract(subtractRow.getCreditLocal()));
                            // Signed end value minus the subtract row; the new direction is the
                            // sign from compareTo. Example: endLocal 300 with endDC 1, minus 500,
                            // gives -200, so endDC becomes -1 and endLocal 200.
                            BigDecimal oriDebitLocal = totalRow.getEndLocal().multiply(BigDecimal.valueOf(totalRow.getEndDC().intValue()));
                            BigDecimal newEndLocal = oriDebitLocal.subtract(subtractRow.getEndLocal());
                            totalRow.setEndDC(newEndLocal.compareTo(BigDecimal.ZERO));
                            totalRow.setEndLocal(newEndLocal.abs());
                        }
                    });

            // An empty map is written back only when an earlier call left a cache entry, so that
            // entry is replaced.
            if (!subtractRowMap.isEmpty() || StringUtils.isNotEmpty(serializeStr)) {
                context.cache(SUBTRACT_ROW_CACHE_KEY, SerializationUtils.serializeToBase64(subtractRowMap));
            }
        }
        return rows;
    }

    /**
     * Groups with a TOTAL row are always kept. With only the amount option, groups having a
     * positive-count PERIOD row are added. With both options, groups that pass either test are
     * added. Otherwise only groups with a non-zero balance are added.
     */
    private Set<SubsidiaryGroup> getRetainedGroups(List<SubsidiaryRow> subsidiaryRows,
                                                   boolean selNoZeroBalance, boolean selNoZeroAmount,
                                                   Map<SubsidiaryGroup, Long> grp2MaxPeriod) {
        Set<SubsidiaryGroup> retainedGrp = new HashSet<>(64);
        subsidiaryRows.stream()
                .filter(r -> r.getRowType() == RowType.TOTAL)
                .map(SubsidiaryRow::getGroup)
                .forEach(retainedGrp::add);
        if (selNoZeroAmount) {
            retainedGrp.addAll(getNotZeroAmtGrp(subsidiaryRows));
            if (selNoZeroBalance) {
                retainedGrp.addAll(getNotZeroBalGrp(subsidiaryRows, grp2MaxPeriod));
            }
        } else {
            retainedGrp.addAll(getNotZeroBalGrp(subsidiaryRows, grp2MaxPeriod));
        }
        return retainedGrp;
    }

    /**
     * Uses the same option logic as getRetainedGroups. With both options set, the total row goes
     * only when it has no amount and a zero balance.
     */
    private boolean removeTotalRow(SubsidiaryRow totalRow, boolean selNoZeroBalance, boolean selNoZeroAmount) {
        boolean remove = false;
        // A balance counts as zero only when local, foreign and quantity end values are all zero.
        boolean zeroBal = totalRow.getEndLocal().compareTo(BigDecimal.ZERO) == 0
                && totalRow.getEndFor().compareTo(BigDecimal.ZERO) == 0
                && totalRow.getEndQty().compareTo(BigDecimal.ZERO) == 0;
        // A count of zero or less is taken as no amount for the period.
        boolean zeroAmt = totalRow.getCount() <= 0;

        if (selNoZeroAmount) {
            if (selNoZeroBalance) {
                remove = zeroAmt && zeroBal;
            } else {
                remove = zeroAmt;
            }
        } else {
            remove = zeroBal;
        }
        return remove;
    }

    /**
     * A group has a non-zero balance when its TOTAL row or its PERIOD row at the max period has
     * any non-zero end value in local, foreign or quantity.
     */
    Set<SubsidiaryGroup> getNotZeroBalGrp(List<SubsidiaryRow> rows, Map<SubsidiaryGroup, Long> grp2MaxPeriod) {
        long endPeriod = this.context.getQueryParam().getEndPeriod();
        // 默认按查询的结束期间取期间合计行
        Predicate<SubsidiaryRow> maxPeriodPred = r -> r.getPeriodId().equals(endPeriod);
        // 如果勾选了“无本期金额，隐藏参照期间”，那么每个科目分录的最大期间行不一样
        if (context.isNoZeroAmountHidePeriod()) {
            // Hidden periods leave groups ending at different periods, so each group's own highest
            // period from grp2MaxPeriod is used instead of the query end period.
            maxPeriodPred = r -> r.getPeriodId().equals(grp2MaxPeriod.get(r.getGroup()));
        }

        // Copied into an effectively final variable so the lambda below can capture it after the
        // reassignment above.
        Predicate<SubsidiaryRow> finalMaxPeriodPred = maxPeriodPred;
        return rows.stream()
                .filter(r -> r.getRowType() == RowType.PERIOD && finalMaxPeriodPred.evaluate(r)
                        || r.getRowType() == RowType.TOTAL)
                .filter(r -> r.getEndLocal().compareTo(BigDecimal.ZERO) != 0
                        || r.getEndFor().compareTo(BigDecimal.ZERO) != 0
                        || r.getEndQty().compareTo(BigDecimal.ZERO) != 0)
                .map(SubsidiaryRow::getGroup)
                .collect(toSet());
    }

    /**
     * Only PERIOD rows are checked; a group counts as having an amount when any of its period rows
     * has a count above zero.
     */
    Set<SubsidiaryGroup> getNotZeroAmtGrp(List<SubsidiaryRow> rows) {
        return rows.stream()
                .filter(r -> r.getRowType() == RowType.PERIOD && r.getCount() > 0)
                .map(SubsidiaryRow::getGroup).collect(toSet());
    }

    @Override
    public Comparator<SubsidiaryRow> getRowComparator() {
        List<String> voucherSortExtFields = context.getSortExtFieldAlias();
        List<String> sortTypes = context.getSortType();
        // Orders by period group, then row type in enum order. When extra voucher sort fields are
        // configured, they decide alone, each ascending if its sort type is "asc" and descending
        // otherwise. Without them, ties fall to common assist values, booked date, voucher type
        // number and voucher number.
        return (r1, r2) -> {
            int res = r1.getPeriodGroup().compareTo(r2.getPeriodGroup());
            if (res == 0) {
                res = r1.getRowType().compareTo(r2.getRowType());
            }
            if (res == 0) {
                if (!voucherSortExtFields.isEmpty()) {
                    Map<String, Object> s1 = r1.getExtSortVoucherFields();
                    Map<String, Object> s2 = r2.getExtSortVoucherFields();
                    for (int i = 0; i < voucherSortExtFields.size(); i++) {
                        String field = voucherSortExtFields.get(i);
                        // Sort types are read at the same index as the fields, so the context must
                        // supply at least one sort type per field.
                        String sortType = sortTypes.get(i);
                        int c = GLUtil.compareObj(s1.get(field), s2.get(field));
                        res = "asc".equals(sortType) ? c : -c;
                        if (res != 0) {
                            return res;
                        }
                    }
                    return res;
                }
                if ((res = GLUtil.compareLongArr(r1.getComAssistValues(), r2.getComAssistValues())) == 0
                        && (res = r1.getBookedDate().compareTo(r2.getBookedDate())) == 0
                        && (res = r1.getVtNum().compareTo(r2.getVtNum())) == 0
                        && (res = r1.getVoucherNo().compareTo(r2.getVoucherNo())) == 0) {
                    return 0;
                }
            }
            return res;
        };
    }

    /**
     * Cache key under which the serialized map of pending subtract rows is stored in the query
     * context between calls.
     */
    private static final String SUBTRACT_ROW_CACHE_KEY = "subtractRow";

    @Override
    public List<ResultField<SubsidiaryRow>> getResultFields() {
        List<ResultField<SubsidiaryRow>> fields = new LinkedList<>();
        CurType curType = context.getQueryParam().getCurType();
        // BASE and NATIVE currency types are both treated as base currency for the currency
        // columns below.
        boolean isBaseCurrency = curType == CurType.BASE || curType == CurType.NATIVE;

        fields.add(new ResultField<>("rowtype", DataType.IntegerType, r -> r.getRowType().value));

        // When exporting everything, one column per assist filter entry is added. Manual text
        // values are typed as strings and others as longs, read from the group's assist values by
        // the same index.
        if (context.isExportAll()) {
            // 导出
            List<FlexUtils.AssistFilterEntry> assistEntries = context.getAssistEntries();
            for (int i = 0; i < assistEntries.size(); ++i) {
                final int finalIndex = i;
                FlexUtils.AssistFilterEntry assistFilterEntry = assistEntries.get(i);
                DataType dataType = AssistValueType.isManualTxt(assistFilterEntry.getFlexProperty().getValueType())
                        ? DataType.StringType : DataType.LongType;

                fields.add(new ResultField<>(assistFilterEntry.getProperty(),
                        dataType,
                        row -> row.getGroup().getAssistValueGroup().getSingleBdValue(finalIndex)));
            }
        }

        List<String> comAssist = context.getQueryParam().getCommonAssistKeys();
        for (int i = 0; i < comAssist.size(); ++i) {
            final int finalI = i;
            fields.add(new ResultField<>(comAssist.get(i) + "id",
                    DataType.LongType, r -> {
                long[] comAssistValues = r.getComAssistValues();
                // Rows carrying fewer common assist values than configured keys output 0 for the
                // missing positions.
                return finalI < comAssistValues.length ? comAssistValues[finalI] : 0L;
            }));
        }
        fields.add(new ResultField<>("accountid", DataType.LongType,
                SubsidiaryRow::getAccountId));

        Long curLocal = context.getQueryParam().getCurLocal();
        // The base currency column holds the query's local currency on every row.
        fields.add(new ResultField<>("basecurrency", DataType.LongType, r -> curLocal));
        fields.add(new ResultField<>("currencycolumn", DataType.LongType,
                r -> isBaseCurrency ? curLocal : r.getCurrencyId()));
        // In base currency mode, summary rows show the local currency and leaf rows their own
        // foreign currency; otherwise every row shows its currency id.
        fields.add(new ResultField<>("pricecurrency", DataType.LongType, r -> {
            if (isBaseCurrency) {
                if (r.getRowType() != RowType.LEAF) {
                    return curLocal;
                }
                return r.getForCurrency();
            } else {
                return r.getCurrencyId();
            }
        }));
        fields.add(new ResultField<>("measureunit", DataType.LongType,
                SubsidiaryRow::getMeasureUnitId));
        fields.add(new ResultField<>("period", DataType.LongType,
                SubsidiaryRow::getPeriodId));
        fields.add(new ResultField<>("datefield", DataType.DateType,
                SubsidiaryRow::getBookedDate));

        fields.add(new ResultField<>("creditlocal", DataType.BigDecimalType,
                SubsidiaryRow::getCreditLocal));
        fields.add(new ResultField<>("debitlocal", DataType.BigDecimalType,
                SubsidiaryRow::getDebitLocal));
        fields.add(new ResultField<>("endlocal", DataType.BigDecimalType,
                SubsidiaryRow::getEndLocal));

        // The direction of the end balance, taken as is from the row, goes with endlocal.
        fields.add(new ResultField<>("dc", DataType.IntegerType,
                SubsidiaryRow::getEndDC));

        // Foreign-currency columns are output only when the query includes currency amounts;
        // quantity columns below follow the show-quantity option the same way.
        if (context.getQueryParam().isQueryCurrency()) {
            fields.add(new ResultField<>("creditfor", DataType.BigDecimalType,
                    SubsidiaryRow::getCreditFor));
            fields.add(new ResultField<>("debitfor", DataType.BigDecimalType,
                    SubsidiaryRow::getDebitFor));
            fields.add(new ResultField<>("endfor", DataType.BigDecimalType,
                    SubsidiaryRow::getEndFor));
        }

        if (context.getQueryParam().isShowQty()) {
            fields.add(new ResultField<>("creditqty", DataType.BigDecimalType,
                    SubsidiaryRow::getCreditQty));
            fields.add(new ResultField<>("debitqty", DataType.BigDecimalType,
                    SubsidiaryRow::getDebitQty));
            fields.add(new ResultField<>("endqty", DataType.BigDecimalType,
                    SubsidiaryRow::getEndQty));
        }

        if (context.getQueryParam().isBindDescassgrp()) {
            fields.add(new ResultField<>("descassgrp", DataType.LongType, SubsidiaryRow::getDescAssgrp));
            fields.add(new ResultField<>("descflexes", DataType.LongType, SubsidiaryRow::getDescFlexes));
        }

        fields.add(new ResultField<>("voucherid", DataType.LongType,
                SubsidiaryRow::getVoucherId));
        fields.add(new ResultField<>("fentryid", DataType.LongType,
                SubsidiaryRow::getVoucherEntryId));
        return fields;
    }
}
