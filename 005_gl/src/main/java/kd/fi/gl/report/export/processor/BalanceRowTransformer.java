/*
 * Turns batches of ledger detail rows into balance report rows. Rows that share flex items,
 * organisation, account, direction, currency and unit form a group. Each row in a group gets a
 * running end balance, and each period of the group gets a period-total row and a year-to-date
 * row, all seeded from opening-balance records. reset() must run first, because
 * initPeriodBeginData fills periodBeginMap and creates the grand-total row that later steps add
 * into. When a batch's last group may continue into the next batch, its unfinished period is
 * parked in lastTmpGroupData, and the next process() call either resumes it or flushes it through
 * getPreGroupList. On the last batch, afterProcess adds groups that had only an opening balance
 * and the grand-total row, and convertTo lays every row out by column index into Algo data sets.
 */
package kd.fi.gl.report.export.processor;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.report.export.convert.IDatasetRowTypeConverter;
import kd.fi.gl.report.export.convert.PeriodBeginConverter;
import kd.fi.gl.report.subsidiary.SubsidiaryColIndex;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryReportDatasetBuilder;
import kd.fi.gl.report.subsidiary.SubsidiaryRow;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SubsiDiaryHelper;
import kd.fi.gl.vo.ReportFieldSettingVo;

/**
 * State kept in the fields below carries from one process() call to the next, so batches must
 * arrive in order and reset() must run before the first one.
 */
public class BalanceRowTransformer extends AbstractBatchTransformer<SubsidiaryRow, Row> {
    private static final Log logger = LogFactory.getLog(BalanceRowTransformer.class);

    /**
     * Opening-balance row per group key, filled by initPeriodBeginData with year-to-date debit and
     * credit merged in. process() removes an entry once its group has been passed, so on the last
     * batch only groups that never had a voucher row remain here.
     */
    private Map<String, SubsidiaryRow> periodBeginMap = new LinkedHashMap<>(64);
    /**
     * Group key last handled in process(); its opening row stays in periodBeginMap until a
     * different key is reached, because that group may still continue in the next batch.
     */
    private String lastSubsidiaryKey = "";
    /**
     * Carries an unfinished group across batches: the row key is the group key, the columns are
     * lastVoucherData, periodData and yearData, plus an empty crossYear marker row when the parked
     * period starts a new year. process() clears it before parking, so it holds at most one group,
     * and it always writes the three main columns together.
     */
    private Table<String, String, SubsidiaryRow> lastTmpGroupData = HashBasedTable.create();
    /**
     * Grand-total row (type 5). It starts with the signed sum of opening local balances and
     * collects the local debit and credit of period rows built in process() and getPreGroupList.
     * It stays null when no opening row was read.
     */
    private SubsidiaryRow periodTotalDataRow = null;

    public BalanceRowTransformer(int batchSize) {
        super(batchSize);
    }

    /**
     * Reads the filter, combined-assist settings and account-name field from the chain context,
     * and the org from the export option. It loads year balances into yearMap first, then opening
     * balances, whose year debit and credit fields are copied from the year row with the same
     * group key. In both maps a later row with an existing key replaces the earlier one.
     */
    private void initPeriodBeginData() {

        long tick = System.currentTimeMillis();
        IDatasetRowTypeConverter<SubsidiaryRow> converter = new PeriodBeginConverter();
        FilterInfo filterInfo = getOwnedChain().getContextProp("filterInfo");
        Tuple<List<String>, List<QFilter>> balComAssist =
                getOwnedChain().getContextProp("balComAssist");
        String accountNameField =
            getOwnedChain().getContextProp("accountNameField");
        Long orgId = getOwnedChain().getExportOption().getOrgId();

        Map<String, SubsidiaryRow> yearMap = new HashMap<>(64);
        DataSet yearDataSet = SubsidiaryReportDatasetBuilder.buildYearBalanceSource(orgId, filterInfo, accountNameField, balComAssist);
        while (yearDataSet.hasNext()) {
            SubsidiaryRow row = converter.convertTo(getOwnedChain().getContext(), yearDataSet.next());
            String subsidiaryKey = buildSubsidiaryKey(row);
            yearMap.put(subsidiaryKey, row);
        }

        DataSet periodBeginDataSet = SubsidiaryReportDatasetBuilder.buildPeriodBeginBalanceSource(orgId, filterInfo, accountNameField, balComAssist);
        while (periodBeginDataSet.hasNext()) {
            SubsidiaryRow row = converter.convertTo(getOwnedChain().getContext(), periodBeginDataSet.next());
            String subsidiaryKey = buildSubsidiaryKey(row);
            // Direction and sign are normalised before the row is stored, so opening rows follow
            // the same endDC/endLocal convention as the voucher rows computed from them later.
            showByAccountDc(row, filterInfo);
            // An opening row without a year row keeps the year totals the converter gave it.
            SubsidiaryRow yearRow = yearMap.get(subsidiaryKey);
            if (null != yearRow) {
                row.setYearDebitFor(yearRow.getYearDebitFor());
                row.setYearDebitLocal(yearRow.getYearDebitLocal());
                row.setYearDebitQty(yearRow.getYearDebitQty());
                row.setYearCreditFor(yearRow.getYearCreditFor());
                row.setYearCreditLocal(yearRow.getYearCreditLocal());
                row.setYearCreditQty(yearRow.getYearCreditQty());
            }
            periodBeginMap.put(subsidiaryKey, row);

            // Created once, on the first opening row; its base currency comes from that row alone,
            // and its amounts start at zero.
            if (Objects.isNull(periodTotalDataRow)) {
                periodTotalDataRow = new SubsidiaryRow();
                periodTotalDataRow.setRowtype("5");// 本期总合计
                periodTotalDataRow.setVoucherDesc(ResManager
                    .loadKDString("本期总合计", "ReportRowType_4", "fi-gl-common"));
                periodTotalDataRow.setDebitLocal(BigDecimal.ZERO);
                periodTotalDataRow.setCreditLocal(BigDecimal.ZERO);
                periodTotalDataRow.setEndLocal(BigDecimal.ZERO);
                periodTotalDataRow.setBaseCurrency(row.getBaseCurrency());
            }

            // Restores the signed opening balance: showByAccountDc multiplied endLocal by the
            // direction, and negating it when endDC is negative undoes that. Example: accountDc -1
            // with a raw balance of -100 is stored as endDC -1 and endLocal 100, and it
            // contributes -100 here. A zero balance has endDC 0 and contributes 0.
            BigDecimal periodBeginEndLocal = row.getEndLocal();
            if (row.getEndDC() < 0) {
                periodBeginEndLocal = periodBeginEndLocal.negate();
            }
            periodTotalDataRow.setEndLocal(
                periodTotalDataRow.getEndLocal().add(periodBeginEndLocal));
        }
        logger.info("subsidiary_multiorg init periodBeginData.orgId:{},cost:{}ms",
                orgId, (System.currentTimeMillis() - tick));
    }

    /**
     * Calls the base reset first, then loads opening balances, which need the chain's context and
     * export option to be in place.
     */
    @Override
    public void reset() {
        super.reset();
        initPeriodBeginData();
    }

    /**
     * Builds one batch in stages. First it flushes or keeps the parked group. Then it groups this
     * batch's rows by key and period. Finally it walks each group period by period, computing
     * running balances and summary rows. A group with no opening row yields nothing. The batch
     * must not be empty, since getPreGroupList reads its first entry.
     */
    @Override
    protected List<Row> process(List<SubsidiaryRow> batchEntries) {
        // periodMap supplies the periods walked for every group, in its iteration order.
        // orgBookStartPeriodMap gives the first usable period per org; an org missing from it
        // fails when the value is unboxed in the comparisons below.
        Map<Long, SubsidiaryPeriod> periodMap =
            (Map)getOwnedChain().getContext().query("periodMap");
        Map<Long, Long> orgBookStartPeriodMap =
            (Map)getOwnedChain().getContext().query("orgBookStartPeriodMap");
        FilterInfo filterInfo =
            (FilterInfo)getOwnedChain().getContext().query("filterInfo");

        // 此处无法确保相同的科目分组都会出现在同一个List之中,即使进行排序也不起作用,只能进行这样的处理
        // 此处要考虑两种情况,一种是前一个批次刚好完整分组,那么这个批次第一条数据仍然是新分组,第二种情况是前一个批次并未同一个组的数据处理完
        // 那么这个批次此分组数据后面仍会有,此时需将前一批次的汇总数据加上
        List<SubsidiaryRow> preGroupList = getPreGroupList(batchEntries, filterInfo, periodMap);

        // 以科目+辅助项分组并以期间作为Map的key,所以此处第一层是科目+辅助项,第二层是期间,第三层是凭证行
        Table<String, Long, List<SubsidiaryRow>> subsidiaryTable = HashBasedTable.create();
        // getPreGroupList has already run against the stash, so a parked group whose key does not
        // open this batch is output before new groups are built.
        batchEntries.forEach(row -> {
            String subsidiaryKey1 = buildSubsidiaryKey(row);

            Long period = row.getPeriodId();
            // On the first row of a key, an empty list is created for every period at or after the
            // book start period of that row's org; later rows of the key reuse those lists.
            if (!subsidiaryTable.containsRow(subsidiaryKey1)) {
                for (SubsidiaryPeriod subsidiaryPeriod1 : periodMap.values()) {
                    if (subsidiaryPeriod1.getPeriod() < orgBookStartPeriodMap.get(row.getOrgId())) {
                        continue;
                    }
                    subsidiaryTable.put(subsidiaryKey1, subsidiaryPeriod1.getPeriod(),
                        new LinkedList<>());
                }
            }
            List<SubsidiaryRow> rows = subsidiaryTable.get(subsidiaryKey1, period);
            // A row whose period got no list, because it falls before book start or is absent from
            // periodMap, is dropped here.
            if (null != rows) {
                rows.add(row);
            }
        });

        // keyList fixes the group order. k == groupCount - 1 marks the batch's last group, the
        // only one that can be parked for the next batch.
        List<String> keyList = new ArrayList<>(subsidiaryTable.rowKeySet());
        int groupCount = keyList.size();
        for (int k = 0; k < groupCount; k++) {
            // 根据分组的key取出对应一行期间与数据
            String subsidiaryKey = keyList.get(k);
            // Holds the year row of this group's previous period. That object's year totals are
            // filled in after it is assigned, so the next period reads finished totals and the
            // final end balance from it.
            SubsidiaryRow lastYearData = null;
            // 期初余额有数据,即期初凭证数据也有
            if (periodBeginMap.get(subsidiaryKey) != null) {

                SubsidiaryRow periodBeginData =
                    (SubsidiaryRow)periodBeginMap.get(subsidiaryKey).clone();

                // 处理完上一科目后将上一科目期初目清除
                if (StringUtils.isEmpty(lastSubsidiaryKey)) {
                    lastSubsidiaryKey = subsidiaryKey;
                } else if (!subsidiaryKey.equals(lastSubsidiaryKey)) {
                    // Reaching a new key drops the previous group's opening row. The current key's
                    // row stays because its group may continue in the next batch, and rows still
                    // left at the end are output by processOnlyPeriodBeginData.
                    periodBeginMap.remove(lastSubsidiaryKey);
                    lastSubsidiaryKey = subsidiaryKey;
                }
                // key为期间,value为凭证行
                Map<Long, List<SubsidiaryRow>> periodVoucherMap = subsidiaryTable.row(subsidiaryKey);
                // 内层循环,期间
                for (SubsidiaryPeriod subsidiaryPeriod : periodMap.values()) {

                    // 当前期间小于启用期间的放弃进行组装
                    if (subsidiaryPeriod.getPeriod() < orgBookStartPeriodMap.get(periodBeginData
                        .getOrgId()))
                        continue;

                    SubsidiaryRow tmpPeriodDataRow = null;
                    // When the group is resumed from the stash, periods before the parked period
                    // were output in the previous batch and are skipped. The parked period's row
                    // seeds the sums, so vouchers from both batches add up.
                    if (lastTmpGroupData.containsRow(subsidiaryKey)) {
                        SubsidiaryRow lastTmpPeriodDataRow =
                            lastTmpGroupData.get(subsidiaryKey, "periodData");
                        if (subsidiaryPeriod.getPeriod() < lastTmpPeriodDataRow.getPeriodId()) {
                            continue;
                        }
                        if (Objects.equals(subsidiaryPeriod.getPeriod(), lastTmpPeriodDataRow.getPeriodId())) {
                            tmpPeriodDataRow = lastTmpPeriodDataRow;
                        }
                    }

                    List<SubsidiaryRow> voucherRows = periodVoucherMap.get(subsidiaryPeriod.getPeriod());
                    // With nozeroperiod set, a period without voucher rows gets neither a period
                    // row nor a year row and leaves lastYearData unchanged. Only the opening row
                    // is still placed in its own period, and only when the group was not resumed.
                    if (filterInfo.getBoolean("nozeroperiod") && voucherRows.size() == 0) {
                        if (periodBeginData.getPeriodId().equals(subsidiaryPeriod.getPeriod())
                            && !lastTmpGroupData.containsRow(subsidiaryKey)) {
                            voucherRows.add(0, periodBeginData);
                        }
                        continue;
                    }
                    // 无凭证行数据,用期初行数据对本期与本年数据进行初始化
                    SubsidiaryRow lastVoucherData =
                        null != lastYearData ? lastYearData : periodBeginData;

                    // Sums start from the parked period's totals when this same period is being
                    // resumed, otherwise from zero. Example: a debit of 80 parked from the
                    // previous batch plus a 20 debit voucher here gives a period debit of 100.
                    BigDecimal creditforSum = null != tmpPeriodDataRow ? tmpPeriodDataRow.getCreditFor() : BigDecimal.ZERO;
                    BigDecimal creditlocalSum = null != tmpPeriodDataRow ? tmpPeriodDataRow.getCreditLocal() : BigDecimal.ZERO;
                    BigDecimal creditqtySum = null != tmpPeriodDataRow ? tmpPeriodDataRow.getCreditQty() : BigDecimal.ZERO;
                    BigDecimal debitforSum = null != tmpPeriodDataRow ? tmpPeriodDataRow.getDebitFor() : BigDecimal.ZERO;
                    BigDecimal debitlocalSum = null != tmpPeriodDataRow ? tmpPeriodDataRow.getDebitLocal() : BigDecimal.ZERO;
                    BigDecimal debitqtySum = null != tmpPeriodDataRow ? tmpPeriodDataRow.getDebitQty() : BigDecimal.ZERO;
                    if (!CollectionUtils.isEmpty(voucherRows)) {
                        // The period's end balance comes from its last voucher row. With no
                        // vouchers it stays that of the previous period's year row or of the
                        // opening row.
                        lastVoucherData = voucherRows.get(voucherRows.size() - 1);
                        for (int i = 0; i < voucherRows.size(); i++) {
                            SubsidiaryRow voucherData = voucherRows.get(i);
                            // Voucher rows take account name and number from the opening row, so
                            // every row of a group shows the same account texts.
                            voucherData.setAccountName(periodBeginData.getAccountName());
                            voucherData.setAccountNumber(periodBeginData.getAccountNumber());
                            // 如果拆单了那么取临时数据上一号的最后期间的数据
                            SubsidiaryRow preVoucherData;
                            if (i == 0) {
                                // The first voucher chains onto the parked last voucher when this
                                // period was split across batches, else onto the previous period's
                                // year row, else onto the opening row. Later vouchers chain onto
                                // the row before them.
                                Optional<SubsidiaryRow> tmpLastVoucherDataRowOp = getTmpDataRow(subsidiaryPeriod, subsidiaryKey, "lastVoucherData");
                                SubsidiaryRow lastVoucherDataRow = tmpLastVoucherDataRowOp.isPresent() ? tmpLastVoucherDataRowOp.get() : lastYearData;
                                preVoucherData = null != lastVoucherDataRow ? lastVoucherDataRow : periodBeginData;
                            } else {
                                preVoucherData = voucherRows.get(i - 1);
                            }

                            // 若期初余额方向为贷,此处乘-1还原真实的期末余额
                            BigDecimal endDc = new BigDecimal(preVoucherData.getEndDC());
                            // Each balance is debit minus credit plus the previous balance signed
                            // by its endDC. Example: with a previous endDC of -1 and endLocal of
                            // 50, a debit of 30 and a credit of 10 give 20 - 50 = -30 before
                            // normalising. A previous endDC of 0 contributes nothing to the
                            // foreign amount or quantity either.
                            voucherData.setEndLocal(voucherData.getDebitLocal().subtract(voucherData.getCreditLocal())
                                    .add(preVoucherData.getEndLocal().multiply(endDc)));
                            voucherData.setEndFor(voucherData.getDebitFor().subtract(voucherData.getCreditFor())
                                    .add(preVoucherData.getEndFor().multiply(endDc)));
                            voucherData.setEndQty(voucherData.getDebitQty().subtract(voucherData.getCreditQty())
                                    .add(preVoucherData.getEndQty().multiply(endDc)));

                            // Normalising happens after the balance is computed and before the row
                            // acts as the previous row of the next voucher, matching the
                            // convention the multiplication above undoes.
                            showByAccountDc(voucherData, filterInfo);

                            // Sums read the debit and credit fields, which showByAccountDc leaves
                            // unchanged.
                            creditforSum = creditforSum.add(voucherData.getCreditFor());
                            creditlocalSum = creditlocalSum.add(voucherData.getCreditLocal());
                            creditqtySum = creditqtySum.add(voucherData.getCreditQty());
                            debitforSum = debitforSum.add(voucherData.getDebitFor());
                            debitlocalSum = debitlocalSum.add(voucherData.getDebitLocal());
                            debitqtySum = debitqtySum.add(voucherData.getDebitQty());
                        }
                    }

                    // The opening row goes first in its own period unless the group was resumed,
                    // because a resumed group already output it in an earlier batch.
                    if (periodBeginData.getPeriodId().equals(subsidiaryPeriod.getPeriod())
                        && !lastTmpGroupData.containsRow(subsidiaryKey)) {
                        voucherRows.add(0, periodBeginData);
                    }
                    // Period row: a copy of the opening row stamped with this period's year, id
                    // and end date, the summed activity and the end balance of lastVoucherData.
                    SubsidiaryRow periodDataRow = (SubsidiaryRow)periodBeginData.clone();
                    periodDataRow.setRowtype("3");// 本期合计行
                    periodDataRow.setPeriodYear(subsidiaryPeriod.getPeriodyear());
                    periodDataRow.setPeriodId(subsidiaryPeriod.getPeriod());
                    periodDataRow.setBookedDate(subsidiaryPeriod.getEnddate());
                    periodDataRow.setVoucherDesc(ResManager
                        .loadKDString("本期合计", "ReportRowType_2", "fi-gl-common"));
                    periodDataRow.setCreditFor(creditforSum);
                    periodDataRow.setCreditLocal(creditlocalSum);
                    periodDataRow.setCreditQty(creditqtySum);
                    periodDataRow.setDebitFor(debitforSum);
                    periodDataRow.setDebitLocal(debitlocalSum);
                    periodDataRow.setDebitQty(debitqtySum);
                    periodDataRow.setEndDC(lastVoucherData.getEndDC());
                    periodDataRow.setEndLocal(lastVoucherData.getEndLocal());
                    periodDataRow.setEndFor(lastVoucherData.getEndFor());
                    periodDataRow.setEndQty(lastVoucherData.getEndQty());

                    // The year row starts as a copy of the period row, so it shares period, date
                    // and end balance; its debit and credit are replaced below.
                    SubsidiaryRow yearDataRow = (SubsidiaryRow)periodDataRow.clone();
                    yearDataRow.setRowtype("4");// 本年累计行
                    yearDataRow.setVoucherDesc(ResManager
                        .loadKDString("本年累计", "ReportRowType_3", "fi-gl-common"));

                    boolean isCrossYear = false;// 记录此表是否跨年,定义lastYearData表示延续上一期间最后一行的本年累计值与余额(单次进到批次内存中时),或者上一期间最后一行的本年累计值与余额(多次进到批次内存中走if里)或者是期初
                    // A change of year between the previous period's year row and this period
                    // clears lastYearData, so year totals restart from zero unless the stash holds
                    // a year row for this period.
                    if (null != lastYearData && !Objects.equals(lastYearData.getPeriodYear(), periodDataRow.getPeriodYear())) {
                        isCrossYear = true;
                        lastYearData = null;
                    }

                    Optional<SubsidiaryRow> tmpYearDataRowOp = getTmpDataRow(subsidiaryPeriod, subsidiaryKey, "yearData");
                    // Baseline year totals before this period's activity: the parked year row for
                    // this period comes first, then the previous period's year row, then, in the
                    // first period walked, the opening row's year totals.
                    SubsidiaryRow tmpYearDataRow = tmpYearDataRowOp.isPresent() ? tmpYearDataRowOp.get() : lastYearData;
                    BigDecimal lastYearCreditfor = BigDecimal.ZERO;
                    BigDecimal lastYearCreditlocal = BigDecimal.ZERO;
                    BigDecimal lastYearCreditqty = BigDecimal.ZERO;
                    BigDecimal lastYearDebitfor = BigDecimal.ZERO;
                    BigDecimal lastYearDebitlocal = BigDecimal.ZERO;
                    BigDecimal lastYearDebitqty = BigDecimal.ZERO;
                    if (isCrossYear) {
                        if (null != tmpYearDataRow) {
                            lastYearCreditfor = tmpYearDataRow.getCreditFor();
                            lastYearCreditlocal = tmpYearDataRow.getCreditLocal();
                            lastYearCreditqty = tmpYearDataRow.getCreditQty();
                            lastYearDebitfor = tmpYearDataRow.getDebitFor();
                            lastYearDebitlocal = tmpYearDataRow.getDebitLocal();
                            lastYearDebitqty = tmpYearDataRow.getDebitQty();
                        }
                    } else {
                        lastYearCreditfor = null != tmpYearDataRow ? tmpYearDataRow.getCreditFor() : periodBeginData.getYearCreditFor();
                        lastYearCreditlocal = null != tmpYearDataRow ? tmpYearDataRow.getCreditLocal() : periodBeginData.getYearCreditLocal();
                        lastYearCreditqty = null != tmpYearDataRow ? tmpYearDataRow.getCreditQty() : periodBeginData.getYearCreditQty();
                        lastYearDebitfor = null != tmpYearDataRow ? tmpYearDataRow.getDebitFor() : periodBeginData.getYearDebitFor();
                        lastYearDebitlocal = null != tmpYearDataRow ? tmpYearDataRow.getDebitLocal() : periodBeginData.getYearDebitLocal();
                        lastYearDebitqty = null != tmpYearDataRow ? tmpYearDataRow.getDebitQty() : periodBeginData.getYearDebitQty();
                    }

                    yearDataRow.setEndDC(lastVoucherData.getEndDC());
                    yearDataRow.setEndLocal(lastVoucherData.getEndLocal());
                    yearDataRow.setEndFor(lastVoucherData.getEndFor());
                    yearDataRow.setEndQty(lastVoucherData.getEndQty());
                    // 内循环赋上期间,为下一期间的计算提供基础值
                    lastYearData = yearDataRow;
                    /*
                     * 此if语句为判断是否为一个批次内最后一个科目的最后一个期间并且是跨批次的，
                     * 周期性累计与本期合计还不确定将来是否会有凭证记录，先暂存到下一批次再处理
                     */
                    if (k == groupCount - 1
                        && Objects.equals(getLastItemOfPreBatch(), lastVoucherData)
                        && !isLastBatchFlag()) {
                        // Reached for the last group of a batch that is not the final one, when
                        // its last voucher is the batch's final item, so more vouchers of this
                        // period may follow. The year row keeps only the baseline totals, so the
                        // resumed period's full sums are added once. The period row is not yet
                        // output or added to the grand total, and the break leaves later periods
                        // to the next call or to getPreGroupList.
                        lastTmpGroupData.clear();
                        lastTmpGroupData.put(subsidiaryKey, "lastVoucherData", lastVoucherData);
                        lastTmpGroupData.put(subsidiaryKey, "periodData", periodDataRow);
                        if (isCrossYear) {
                            lastTmpGroupData.put(subsidiaryKey, "crossYear", new SubsidiaryRow());
                        }

                        yearDataRow.setCreditFor(lastYearCreditfor);
                        yearDataRow.setCreditLocal(lastYearCreditlocal);
                        yearDataRow.setCreditQty(lastYearCreditqty);
                        yearDataRow.setDebitFor(lastYearDebitfor);
                        yearDataRow.setDebitLocal(lastYearDebitlocal);
                        yearDataRow.setDebitQty(lastYearDebitqty);
                        lastTmpGroupData.put(subsidiaryKey, "yearData", yearDataRow);
                        break;
                    }

                    // Unit prices are set on the finished period row before it is appended after
                    // its vouchers, and its local activity is added to the grand total.
                    dealPrice(filterInfo, periodDataRow);
                    voucherRows.add(periodDataRow);
                    sumPeriodTotalDataRow(periodDataRow);

                    /*
                     * 非期初期间的本年累计为本期发生额+上期最后的本年累计
                     */
                    if (!Objects.equals(yearDataRow.getPeriodId(), periodBeginData.getPeriodId())) {
                        // Example: a baseline year debit of 500 and a period debit of 40 give a
                        // year debit of 540. This object is also lastYearData, so the next period
                        // starts from 540.
                        yearDataRow.setCreditFor(periodDataRow.getCreditFor().add(lastYearCreditfor));
                        yearDataRow.setCreditLocal(periodDataRow.getCreditLocal().add(lastYearCreditlocal));
                        yearDataRow.setCreditQty(periodDataRow.getCreditQty().add(lastYearCreditqty));
                        yearDataRow.setDebitFor(periodDataRow.getDebitFor().add(lastYearDebitfor));
                        yearDataRow.setDebitLocal(periodDataRow.getDebitLocal().add(lastYearDebitlocal));
                        yearDataRow.setDebitQty(periodDataRow.getDebitQty().add(lastYearDebitqty));
                    } else {
                        // 其余情况本年累计还原为期初的值(包括存在拆单的期间)
                        yearDataRow.setCreditFor(lastYearCreditfor);
                        // In the opening period the baseline is used as is and that period's
                        // activity is not added. Example: an opening year debit of 500 and an
                        // opening-period debit of 100 still give 500.
                        yearDataRow.setCreditLocal(lastYearCreditlocal);
                        yearDataRow.setCreditQty(lastYearCreditqty);
                        yearDataRow.setDebitFor(lastYearDebitfor);
                        yearDataRow.setDebitLocal(lastYearDebitlocal);
                        yearDataRow.setDebitQty(lastYearDebitqty);
                    }

                    dealPrice(filterInfo, yearDataRow);
                    // Each period's list ends up as the opening row (in its own period), then the
                    // vouchers, then the period row, then the year row.
                    voucherRows.add(yearDataRow);
                }
            } else {
                // Groups without an opening row are emptied, so their voucher rows produce no
                // output.
                subsidiaryTable.row(subsidiaryKey).clear();
            }
        }

        List<Row> batchResultList = afterProcess(periodMap, preGroupList, subsidiaryTable);
        return batchResultList;
    }

    // 单价处理
    private static void dealPrice(FilterInfo filterInfo, SubsidiaryRow subsidiaryRow) {
        // Sets end, debit and credit unit prices only when showqty is set, as the absolute foreign
        // amount per unit rounded half-up to 10 decimals. A zero quantity leaves that price
        // unchanged. Example: endFor -150 and endQty 4 give an end price of 37.5.
        if (filterInfo.getBoolean("showqty")) {
            if (subsidiaryRow.getEndQty().compareTo(BigDecimal.ZERO) != 0) {
                subsidiaryRow.setEndPrice(subsidiaryRow.getEndFor()
                        .divide(subsidiaryRow.getEndQty(), 10, RoundingMode.HALF_UP).abs());
            }
            if (subsidiaryRow.getDebitQty().compareTo(BigDecimal.ZERO) != 0) {
                subsidiaryRow.setDebitPrice(subsidiaryRow.getDebitFor()
                        .divide(subsidiaryRow.getDebitQty(), 10, RoundingMode.HALF_UP).abs());
            }
            if (subsidiaryRow.getCreditQty().compareTo(BigDecimal.ZERO) != 0) {
                subsidiaryRow.setCreditPrice(subsidiaryRow.getCreditFor()
                        .divide(subsidiaryRow.getCreditQty(), 10, RoundingMode.HALF_UP).abs());
            }
        }
    }

    /**
     * Puts rows flushed from the parked group first, then every list in the table. The last batch
     * also drops the current group's opening row, since that group was already output, and adds
     * opening-only groups and the grand total before clearing the stash.
     */
    private List<Row> afterProcess(Map<Long, SubsidiaryPeriod> periodMap,
            List<SubsidiaryRow> preGroupList,
            Table<String, Long, List<SubsidiaryRow>> subsidiaryTable) {
        // 合并上一批次遗留的分组数据与本批次的分组数据
        List<SubsidiaryRow> resultList = new LinkedList<>();
        if (!CollectionUtils.isEmpty(preGroupList)) {
            resultList.addAll(preGroupList);
        }
        subsidiaryTable.values().stream().forEach(x -> resultList.addAll(x));

        if (isLastBatchFlag()) {
            // 最后移除最后科目的期初
            periodBeginMap.remove(lastSubsidiaryKey);

            // 最后再处理不存在的凭证数据
            if (!CollectionUtils.isEmpty(periodMap)) {
                // Skipped when periodMap is empty, in which case opening-only groups are not
                // output.
                resultList.addAll(processOnlyPeriodBeginData());
            }

            // Only when the chain marks this as the final data set and an opening row created the
            // total row.
            if (getOwnedChain().isFinalDataSetFlag() && periodTotalDataRow != null) {
                // 借方
                BigDecimal debitLocal = periodTotalDataRow.getDebitLocal();
                // 贷方
                BigDecimal creditLocal = periodTotalDataRow.getCreditLocal();
                // 期初
                BigDecimal endLocal = periodTotalDataRow.getEndLocal();

                // 借方-贷方+期初
                endLocal = debitLocal.subtract(creditLocal).add(endLocal);
                // 正负方向设置
                periodTotalDataRow.setEndDC(endLocal.compareTo(BigDecimal.ZERO));
                // The end balance is debit minus credit plus the signed opening sum, stored as a
                // sign in endDC and an absolute amount. Example: a debit of 300, a credit of 500
                // and an opening sum of 100 give -100, so endDC is -1 and endLocal is 100.
                periodTotalDataRow.setEndLocal(endLocal.abs());
                resultList.add(periodTotalDataRow);
            }
            lastTmpGroupData.clear();
            lastSubsidiaryKey = null;
        }
        return convertTo(resultList);
    }

    /**
     * 处理只有期初没有凭证的数据
     */
    private List<SubsidiaryRow> processOnlyPeriodBeginData() {
        // Outputs groups that had an opening row but no voucher rows. Each gets its opening row in
        // its own period and, unless nozeroperiod is set, a period row and a year row for every
        // period in periodMap. Period rows keep the opening row's amounts. Year rows take the
        // opening year totals within the opening row's year and zero after a year change.
        // periodBeginMap is emptied at the end, so a second call returns nothing.
        List<SubsidiaryRow> resultList = new LinkedList<>();
        Map<Long, SubsidiaryPeriod> periodMap =
            (Map)getOwnedChain().getContext().query("periodMap");
        FilterInfo filterInfo =
            (FilterInfo)getOwnedChain().getContext().query("filterInfo");

        Table<String, Long, List<SubsidiaryRow>> subsidiaryTable = HashBasedTable.create();
        periodBeginMap.forEach((k, v) -> {
            List<SubsidiaryRow> rows = new LinkedList<>();
            rows.add(v);
            subsidiaryTable.put(k, v.getPeriodId(), rows);
        });

        List<String> keyList = new ArrayList<>(subsidiaryTable.rowKeySet());
        int groupCount = keyList.size();
        for (int k = 0; k < groupCount; k++) {
            // 根据分组的key取出对应一行期间与数据
            String subsidiaryKey = keyList.get(k);
            SubsidiaryRow periodBeginData = periodBeginMap.get(subsidiaryKey);

            // key为期间,value为凭证行
            Map<Long, List<SubsidiaryRow>> periodVoucherMap = subsidiaryTable.row(subsidiaryKey);
            // 内层循环,期间
            for (SubsidiaryPeriod subsidiaryPeriod : periodMap.values()) {
                List<SubsidiaryRow> voucherRows = periodVoucherMap.get(subsidiaryPeriod.getPeriod());

                // 不显示零发生额期间时只有期初的数据不生成合计行
                if (filterInfo.getBoolean("nozeroperiod")) {
                    // With nozeroperiod set, only the opening row itself is output for such a
                    // group.
                    continue;
                }

                // Periods other than the opening one get a fresh list here.
                if (CollectionUtils.isEmpty(voucherRows)) {
                    voucherRows = new ArrayList<>(2);
                    subsidiaryTable.put(subsidiaryKey, subsidiaryPeriod.getPeriod(), voucherRows);
                }

                SubsidiaryRow periodDataRow = (SubsidiaryRow)periodBeginData.clone();
                periodDataRow.setRowtype("3");// 本期合计行
                periodDataRow.setPeriodYear(subsidiaryPeriod.getPeriodyear());
                periodDataRow.setPeriodId(subsidiaryPeriod.getPeriod());
                periodDataRow.setBookedDate(subsidiaryPeriod.getEnddate());
                periodDataRow.setVoucherDesc(ResManager
                    .loadKDString("本期合计", "ReportRowType_2", "fi-gl-common"));
                dealPrice(filterInfo, periodDataRow);
                voucherRows.add(periodDataRow);

                SubsidiaryRow yearDataRow = (SubsidiaryRow)periodDataRow.clone();
                yearDataRow.setRowtype("4");// 本年累计行
                yearDataRow.setVoucherDesc(ResManager
                    .loadKDString("本年累计", "ReportRowType_3", "fi-gl-common"));
                if (Objects.equals(periodBeginData.getPeriodYear(), yearDataRow.getPeriodYear())) {
                    yearDataRow.setCreditFor(periodBeginData.getYearCreditFor());
                    yearDataRow.setCreditLocal(periodBeginData.getYearCreditLocal());
                    yearDataRow.setCreditQty(periodBeginData.getYearCreditQty());
                    yearDataRow.setDebitFor(periodBeginData.getYearDebitFor());
                    yearDataRow.setDebitLocal(periodBeginData.getYearDebitLocal());
                    yearDataRow.setDebitQty(periodBeginData.getYearDebitQty());
                } else {
                    // 到了下一年本年累计行全部置0
                    yearDataRow.setCreditFor(BigDecimal.ZERO);
                    yearDataRow.setCreditLocal(BigDecimal.ZERO);
                    yearDataRow.setCreditQty(BigDecimal.ZERO);
                    yearDataRow.setDebitFor(BigDecimal.ZERO);
                    yearDataRow.setDebitLocal(BigDecimal.ZERO);
                    yearDataRow.setDebitQty(BigDecimal.ZERO);
                }
                dealPrice(filterInfo, yearDataRow);
                voucherRows.add(yearDataRow);
            }
        }
        subsidiaryTable.values().stream().forEach(x -> resultList.addAll(x));
        periodBeginMap.clear();
        return resultList;
    }

    /**
     * Flushes the parked group when this batch starts with a different key, meaning the parked
     * period gets no more vouchers. It outputs the parked period and year rows, then for each
     * later period a zero-activity period row with the same end balance and a matching year row,
     * and then clears the stash. If the first key matches, it returns an empty list and leaves the
     * stash for process() to resume.
     */
    private List<SubsidiaryRow> getPreGroupList(List<SubsidiaryRow> batchEntries,
            FilterInfo filterInfo, Map<Long, SubsidiaryPeriod> periodMap) {
        // 此处无法确保相同的科目分组都会出现在同一个List之中,即使进行排序也不起作用,只能进行这样的处理
        // 此处要考虑两种情况,一种是前一个批次刚好完整分组,那么这个批次第一条数据仍然是新分组,第二种情况是前一个批次并未同一个组的数据处理完
        // 那么这个批次此分组数据后面仍会有,此时需将前一批次的汇总数据加上
        List<SubsidiaryRow> preGroupList = new LinkedList<>();
        String firstKey = buildSubsidiaryKey(batchEntries.get(0));
        if (!lastTmpGroupData.isEmpty() && !lastTmpGroupData.containsRow(firstKey)) {
            // process() parks a single group, so the first row key is that group.
            String subsidiaryKey = lastTmpGroupData.rowKeySet().iterator().next();
            SubsidiaryRow periodDataRow =
                lastTmpGroupData.get(subsidiaryKey, "periodData");

            // With nozeroperiod set and zero local debit and credit in the parked period, it
            // returns nothing, and the stash is not cleared here.
            if ((filterInfo.getBoolean("nozeroperiod") && periodDataRow.getCreditLocal()
                .compareTo(BigDecimal.ZERO) == 0)
                && (periodDataRow.getDebitLocal().compareTo(BigDecimal.ZERO) == 0)) {
                return preGroupList;
            }

            SubsidiaryRow yearDataRow = lastTmpGroupData.get(subsidiaryKey, "yearData");
            // A clone is taken so the cross-year variant can get its own totals without altering
            // yearDataRow.
            SubsidiaryRow crossYearDataRow = (SubsidiaryRow)yearDataRow.clone();
            for (SubsidiaryPeriod subsidiaryPeriod : periodMap.values()) {
                if (Objects.equals(subsidiaryPeriod.getPeriod(), periodDataRow.getPeriodId())) {
                    preGroupList.add(periodDataRow);
                    sumPeriodTotalDataRow(periodDataRow);
                    // When the parked period began a new year, its year totals are set to this
                    // period's activity alone.
                    if (lastTmpGroupData.containsColumn("crossYear")) {
                        // 跨年金额是根据期间计算的
                        crossYearDataRow.setCreditFor(periodDataRow.getCreditFor());
                        crossYearDataRow.setCreditLocal(periodDataRow.getCreditLocal());
                        crossYearDataRow.setCreditQty(periodDataRow.getCreditQty());
                        crossYearDataRow.setDebitFor(periodDataRow.getDebitFor());
                        crossYearDataRow.setDebitLocal(periodDataRow.getDebitLocal());
                        crossYearDataRow.setDebitQty(periodDataRow.getDebitQty());
                        preGroupList.add(crossYearDataRow);
                    } else {
                        // 当前期间不是起始期间时本年累计需加上本期发生额
                        if (!Objects.equals(subsidiaryPeriod.getPeriod(), filterInfo.getLong("startperiod"))) {
                            // Otherwise the period's activity is added to the parked baseline,
                            // except in the filter's startperiod, where the baseline is kept.
                            // Example: a baseline of 500 and a period debit of 40 give 540.
                            yearDataRow.setCreditFor(
                                periodDataRow.getCreditFor().add(yearDataRow.getCreditFor()));
                            yearDataRow.setCreditLocal(
                                periodDataRow.getCreditLocal().add(yearDataRow.getCreditLocal()));
                            yearDataRow.setCreditQty(
                                periodDataRow.getCreditQty().add(yearDataRow.getCreditQty()));
                            yearDataRow.setDebitFor(
                                periodDataRow.getDebitFor().add(yearDataRow.getDebitFor()));
                            yearDataRow.setDebitLocal(
                                periodDataRow.getDebitLocal().add(yearDataRow.getDebitLocal()));
                            yearDataRow.setDebitQty(
                                periodDataRow.getDebitQty().add(yearDataRow.getDebitQty()));
                        }
                        preGroupList.add(yearDataRow);
                    }
                }
                // Later periods repeat the balance with zero activity, and their year rows repeat
                // the year totals reached so far, or zero once a later year begins.
                if (subsidiaryPeriod.getPeriod() > periodDataRow.getPeriodId()) {
                    SubsidiaryRow nextPeriodDataRow = (SubsidiaryRow)periodDataRow.clone();
                    nextPeriodDataRow.setPeriodYear(subsidiaryPeriod.getPeriodyear());
                    nextPeriodDataRow.setPeriodId(subsidiaryPeriod.getPeriod());
                    nextPeriodDataRow.setBookedDate(subsidiaryPeriod.getEnddate());
                    nextPeriodDataRow.setCreditFor(BigDecimal.ZERO);
                    nextPeriodDataRow.setCreditLocal(BigDecimal.ZERO);
                    nextPeriodDataRow.setCreditQty(BigDecimal.ZERO);
                    nextPeriodDataRow.setDebitFor(BigDecimal.ZERO);
                    nextPeriodDataRow.setDebitLocal(BigDecimal.ZERO);
                    nextPeriodDataRow.setDebitQty(BigDecimal.ZERO);
                    SubsidiaryRow nextPeriodYearRow = null;
                    // Later year rows copy the cross-year row when the marker is present, else the
                    // updated yearDataRow, so the totals carried forward include the parked
                    // period.
                    if (lastTmpGroupData.containsColumn("crossYear")) {
                        nextPeriodYearRow = (SubsidiaryRow)crossYearDataRow.clone();
                    } else {
                        nextPeriodYearRow = (SubsidiaryRow)yearDataRow.clone();
                    }
                    nextPeriodYearRow.setPeriodYear(subsidiaryPeriod.getPeriodyear());
                    nextPeriodYearRow.setPeriodId(subsidiaryPeriod.getPeriod());
                    nextPeriodYearRow.setBookedDate(subsidiaryPeriod.getEnddate());
                    if (!Objects.equals(periodDataRow.getPeriodYear(), nextPeriodYearRow.getPeriodYear())) {
                        nextPeriodYearRow.setCreditFor(BigDecimal.ZERO);
                        nextPeriodYearRow.setCreditLocal(BigDecimal.ZERO);
                        nextPeriodYearRow.setCreditQty(BigDecimal.ZERO);
                        nextPeriodYearRow.setDebitFor(BigDecimal.ZERO);
                        nextPeriodYearRow.setDebitLocal(BigDecimal.ZERO);
                        nextPeriodYearRow.setDebitQty(BigDecimal.ZERO);
                    }
                    preGroupList.add(nextPeriodDataRow);
                    preGroupList.add(nextPeriodYearRow);
                }
            }
            lastTmpGroupData.clear();
            return preGroupList;
        }
        return preGroupList;
    }

    //如果拆单了那么取出临时数据对应期间的本期or本年,是按拆单的点去区分本期合计行与本年累计行
    private Optional<SubsidiaryRow> getTmpDataRow(SubsidiaryPeriod subsidiaryPeriod, String subsidiaryKey, String tmpKey){
        // Returns the parked row of the given column only when the group is parked and that row
        // belongs to the given period; callers then fall back to lastYearData or the opening row.
        // The column must exist for a parked group, which holds because process() writes all three
        // main columns together.
        if (lastTmpGroupData.containsRow(subsidiaryKey)) {
            // 拆单情况下取出临时数据展示月份上一值
            SubsidiaryRow tmpDataRow = lastTmpGroupData.get(subsidiaryKey, tmpKey);
            if (Objects.equals(subsidiaryPeriod.getPeriod(), tmpDataRow.getPeriodId())) {
                return Optional.of(tmpDataRow);
            }
        }
        return Optional.empty();
    }

    /**
     * Adds only local debit and credit; foreign amounts and quantities are not totalled. It needs
     * periodTotalDataRow to exist, which initPeriodBeginData ensures once any opening row was
     * read.
     */
    private void sumPeriodTotalDataRow(SubsidiaryRow periodData) {
        periodTotalDataRow.setDebitLocal(
            periodTotalDataRow.getDebitLocal().add(periodData.getDebitLocal()));
        periodTotalDataRow.setCreditLocal(
            periodTotalDataRow.getCreditLocal().add(periodData.getCreditLocal()));
    }

    /**
     * Lays out each row as an Object[] sized to rowMeta, writing fields at the indexes that
     * SubsidiaryColIndex derives from the row meta, flex field names, custom voucher field names
     * and combined-assist keys. Grand-total rows (type 5) are kept apart and appended after all
     * other rows, so the total ends a batch's output.
     */
    private List<Row> convertTo(List<SubsidiaryRow> resultList) {
        List<Row> rowList = new LinkedList<>();
        RowMeta rowMeta = this.getOwnedChain().getContextProp("rowMeta");
        List<String> flexFieldNames = this.getOwnedChain().getContextProp("flexFieldNames");
        boolean bindDescAssgrp = (Boolean)this.getOwnedChain().getContextProp("bindDescAssgrp");
        List<ReportFieldSettingVo> cusVoucherFields =
            this.getOwnedChain().getContextProp("cusVoucherFields");
        // Custom voucher field values are fetched once per batch and looked up by voucher entry
        // id.
        List<String> cusVoucherFieldNames = cusVoucherFields.stream().map(x -> x.getField())
            .collect(Collectors.toList());
        // 获取凭证自定义字段对照值
        Map<Long, DynamicObject> voucherInfoMap =
            ReportUtils.getVoucherInfoMap(cusVoucherFields, resultList);
        List<String> comAssistKeys = this.getOwnedChain().getContextProp("comAssistKeys");
        SubsidiaryColIndex subsidiaryColIndex = SubsidiaryColIndex.of(rowMeta, flexFieldNames,
            cusVoucherFieldNames, comAssistKeys);

        List<Object[]> detailDataList = new ArrayList<>(8);
        List<Object[]> totalDataList = new ArrayList<>(8);
        resultList.forEach(x -> {
            Object[] data = new Object[rowMeta.getFieldCount()];
            data[subsidiaryColIndex.getAccountId()] = x.getAccountId();
            data[subsidiaryColIndex.getAccountName()] = x.getAccountName();
            data[subsidiaryColIndex.getAccountNumber()] = x.getAccountNumber();
            data[subsidiaryColIndex.getAccountDc()] = x.getAccountDc();
            data[subsidiaryColIndex.getOrgName()] = x.getOrgName();
            data[subsidiaryColIndex.getOrgId()] = x.getOrgId();
            data[subsidiaryColIndex.getBizDate()] = x.getBizDate();
            data[subsidiaryColIndex.getDateField()] = x.getBookedDate();
            data[subsidiaryColIndex.getVoucherDesc()] = x.getVoucherDesc();
            data[subsidiaryColIndex.getVoucherId()] = x.getVoucherId();
            Long voucherentryId = x.getVoucherEntryId();
            data[subsidiaryColIndex.getFentryId()] = voucherentryId;
            // 凭证明细行复制自定义项
            if (Objects.equals(x.getRowtype(), "2") && !CollectionUtils.isEmpty(voucherInfoMap)) {
                // Only voucher detail rows (type 2) get custom voucher fields, and their entry id
                // is expected to be present in voucherInfoMap.
                Map<String, Integer> cusVoucherFieldIndexes =
                    subsidiaryColIndex.getCusVoucherFieldIndexes();
                DynamicObject voucherDyn = voucherInfoMap.get(voucherentryId);
                for (ReportFieldSettingVo cusVoucherField : cusVoucherFields) {
                    data[cusVoucherFieldIndexes.get(cusVoucherField.getField())] =
                        voucherDyn.get(cusVoucherField.getFieldMark());
                }
            }
            data[subsidiaryColIndex.getVoucherNumber()] = x.getVoucherNum();
            // Rows of type 1 leave the period column empty.
            if (!Objects.equals(x.getRowtype(), "1")) {
                data[subsidiaryColIndex.getPeriod()] = x.getPeriodId();
            }
            data[subsidiaryColIndex.getLocalRate()] = x.getLocalRate();
            data[subsidiaryColIndex.getMeasureUnit()] = x.getMeasureUnitId();
            data[subsidiaryColIndex.getCurrencyColumn()] = x.getCurrencyId();
            data[subsidiaryColIndex.getBaseCurrency()] = x.getBaseCurrency();
            data[subsidiaryColIndex.getDc()] = x.getEndDC();
            data[subsidiaryColIndex.getEndFor()] = x.getEndFor();
            data[subsidiaryColIndex.getEndLocal()] = x.getEndLocal();
            data[subsidiaryColIndex.getEndQty()] = x.getEndQty();
            data[subsidiaryColIndex.getEndPrice()] = x.getEndPrice();
            data[subsidiaryColIndex.getCreditFor()] = x.getCreditFor();
            data[subsidiaryColIndex.getCreditLocal()] = x.getCreditLocal();
            data[subsidiaryColIndex.getCreditQty()] = x.getCreditQty();
            data[subsidiaryColIndex.getCreditPrice()] = x.getCreditPrice();
            data[subsidiaryColIndex.getDebitFor()] = x.getDebitFor();
            data[subsidiaryColIndex.getDebitLocal()] = x.getDebitLocal();
            data[subsidiaryColIndex.getDebitQty()] = x.getDebitQty();
            data[subsidiaryColIndex.getDebitPrice()] = x.getDebitPrice();
            if (bindDescAssgrp) {
                data[subsidiaryColIndex.getDescAssgrp()] = x.getDescAssgrp();
                data[subsidiaryColIndex.getDescFlexes()] = x.getDescFlexes();
            }
            if (Objects.equals(x.getRowtype(), "5")) {// 本期总合计
                totalDataList.add(data);
            } else {
                // Flex values go to every non-total row by position: the i-th flex tuple fills the
                // i-th flex index, so flexTuple must be at least as long as the index list.
                List<Integer> flexIndexes = subsidiaryColIndex.getFlexIndexes();
                for (int i = 0; i < flexIndexes.size(); i++) {
                    data[flexIndexes.get(i)] = x.getFlexTuple()[i].item2;
                }
                // Combined-assist values are written only on voucher detail rows and only when
                // assist keys are configured.
                if (Objects.equals(x.getRowtype(), "2")
                    && kd.bos.util.CollectionUtils.isNotEmpty(comAssistKeys)) {
                    List<Integer> comAssistIndexes = subsidiaryColIndex.getComAssistIndexes();
                    for (int i = 0; i < comAssistIndexes.size(); i++) {
                        data[comAssistIndexes.get(i)] = x.getComAssistTuple()[i].item2;
                    }
                }
                detailDataList.add(data);
            }
        });

        // Rows pass through an Algo data set built on rowMeta so the batch returns Row objects.
        DataSet detailDataSet = Algo.create("BalanceRowTransformer.rebuildDetailDataSet")
            .createDataSet(detailDataList.iterator(), rowMeta);
        while (detailDataSet.hasNext()) {
            rowList.add(detailDataSet.next());
        }

        if (!CollectionUtils.isEmpty(totalDataList)) {
            // 生成本期总合计Row对象
            DataSet totalDataSet = Algo.create("BalanceRowTransformer.rebuildTotalDataSet")
                .createDataSet(totalDataList.iterator(), rowMeta);
            // Only the first total row is taken; afterProcess adds one grand-total row on the last
            // batch.
            rowList.add(totalDataSet.next());
        }
        return rowList;
    }

    /**
     * Normalises a row's end balance for display. A zero or null local balance sets endDC to 0 and
     * leaves the amounts. Otherwise foreign, local and quantity balances are multiplied by the
     * account direction. When the org does not show by account direction and the balance in the
     * queried currency (local for base currency, else foreign) comes out negative, direction and
     * amounts are flipped. The end price is refreshed when showqty is set.
     */
    private void showByAccountDc(SubsidiaryRow row, FilterInfo filterInfo) {

        Map<Long, Boolean> orgAccountdcMap =
            (Map<Long, Boolean>)getOwnedChain().getContext().query("orgAccountdcMap");

        // An org missing from orgAccountdcMap fails when this Boolean is unboxed in the check
        // below.
        Boolean isShowByAccountDC = orgAccountdcMap.get(row.getOrgId());
        BigDecimal endlocal = row.getEndLocal();
        // 本位币金额为0时，方向置为0
        if (Objects.isNull(endlocal) || GLUtil.isZero(endlocal)) {
            row.setEndDC(0);
            return;
        }

        // Example with accountDc -1 and base currency: a raw local balance of 100 becomes -100. If
        // the org shows by account direction the row keeps endDC -1 and endLocal -100; otherwise
        // it flips to endDC 1 and endLocal 100. A raw balance of -100 gives endDC -1 and endLocal
        // 100 either way.
        int accountDc = row.getAccountDc();
        BigDecimal dcVal = new BigDecimal(accountDc);
        BigDecimal endForVal = row.getEndFor().multiply(dcVal);
        BigDecimal endLocalVal = row.getEndLocal().multiply(dcVal);
        BigDecimal endQtyVal = row.getEndQty().multiply(dcVal);

        boolean isBaseCurrency = SubsiDiaryHelper.isBaseCurrencyByQuery(filterInfo);
        // 若不按科目方向显示并且当前科目为负余额，则反向显示
        if (!isShowByAccountDC && ((!isBaseCurrency && endForVal.compareTo(BigDecimal.ZERO) < 0) || (isBaseCurrency
                && endLocalVal.compareTo(BigDecimal.ZERO) < 0))) {
            dcVal = dcVal.multiply(new BigDecimal("-1"));
            endForVal = endForVal.negate();
            endLocalVal = endLocalVal.negate();
            endQtyVal = endQtyVal.negate();
        }

        row.setEndDC(dcVal.intValue());
        row.setEndQty(endQtyVal);
        row.setEndLocal(endLocalVal);
        row.setEndFor(endForVal);

        if (filterInfo.getBoolean("showqty")) {
            if (row.getEndQty().compareTo(BigDecimal.ZERO) != 0) {
                row.setEndPrice(row.getEndFor().divide(row.getEndQty(), 10, RoundingMode.HALF_UP).abs());
            }
        }
    }

    /**
     * Releases the opening rows after the base class has handled the finish.
     */
    @Override
    public void fireFinished() throws Exception {
        super.fireFinished();
        periodBeginMap.clear();
    }

    // 以辅助项+组织+科目+方向+币别+计量单位拼接分组键
    private String buildSubsidiaryKey(SubsidiaryRow row) {
        // Joins flex values (null as 0), org name, account master id (or account id when there is
        // none), account direction, currency and measure unit with "_". Example: flex values 11
        // and null, org HQ, master 7, direction 1, currency 3 and unit 9 give 11_0_HQ_7_1_3_9.
        // Guava's Joiner rejects null parts, so the parts other than flex values must be set.
        String orgname = row.getOrgName();
        Long accountid = row.getAccountId();
        Long accountmasterid = row.getAccountMasterId();
        Integer accountdc = row.getAccountDc();
        Long currencycolumn = row.getCurrencyId();
        Long measureunit = row.getMeasureUnitId();
        int flexFieldCount = row.getFlexTuple().length;
        Object[] orderKeyArr = new Object[flexFieldCount + 5];
        // 辅助项为空时以0占位
        for (int i = 0; i < flexFieldCount; i++) {
            orderKeyArr[i] =
                Objects.isNull(row.getFlexTuple()[i].item2) ? 0 : row.getFlexTuple()[i].item2;
        }
        // Using the master id puts rows of different account ids that share a master into one
        // group.
        orderKeyArr[flexFieldCount] = orgname;
        // 有科目主表的取科目主表的科目,否则直接取科目
        orderKeyArr[flexFieldCount + 1] =
            Objects.isNull(accountmasterid) ? accountid : accountmasterid;
        orderKeyArr[flexFieldCount + 2] = accountdc;
        // CurrencyId+measureunit 相同才是一组的
        orderKeyArr[flexFieldCount + 3] = currencycolumn;
        orderKeyArr[flexFieldCount + 4] = measureunit;
        return Joiner.on("_").join(orderKeyArr);
    }

    /**
     * Replaces the stash table. The parking logic expects it to hold at most one group key with
     * lastVoucherData, periodData and yearData columns.
     */
    public void setLastTmpGroupData(Table<String, String, SubsidiaryRow> lastTmpGroupData) {
        this.lastTmpGroupData = lastTmpGroupData;
    }
}
