/*
 * Builds the rows of a general-ledger subsidiary report from opening balances and voucher entries.
 * calculateWithPeriodBegin groups voucher rows by group key and period, then walks each opening
 * row across the periods in periodMap. It carries a running clone forward, writes running end
 * balances onto each voucher row, and appends a period-total row (type "4") and a year-to-date row
 * (type "5") per period. Every row then goes through showByAccountDc, which applies the account's
 * debit/credit direction to the end balances. The other helpers turn a DataSet into rows, merge
 * opening rows that share a group key, and write restored flex filter values back to the report
 * cache.
 */
package kd.fi.gl.report;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.enums.AssistBalBatchQueryType;
import kd.fi.gl.report.export.convert.IDatasetRowTypeConverter;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryRow;
import kd.fi.gl.util.GLUtil;
import kd.sdk.annotation.SdkDeprecated;

public class ReportBalanceUtil {
	/**
	 * Keys into the ReportQueryParam custom parameter map; calculateWithPeriodBegin reads the
	 * QueryParamRpt under QUERY_PARAM_RPT and expects a "periodMap" entry beside it.
	 */
	public static final String QUERY_PARAM_RPT = "queryParamRpt";
	public static final String ACCT_MID2ID_MAP = "acctMID2IDMap";
	public static final String ACCT_ID2MID_MAP = "acctID2MIDMap";
	public static final String ASSTYPENAME_LIST = "assTypenameList";

    /**
     * 按期间依次计算
     * @param beginList 期初
     * @param voucherList 分录数据
     */
    @SdkDeprecated
    public static List<SubsidiaryRow> calculateWithPeriodBegin(ReportQueryParam param, List<SubsidiaryRow> beginList,
            List<SubsidiaryRow> voucherList) {

        // Result rows, plus two tables keyed by group key and period id: one holds the output rows
        // for each cell, the other holds the raw voucher rows for each cell.
        List<SubsidiaryRow> resultList = new LinkedList<>();
        Table<String, Long, List<SubsidiaryRow>> subsidiaryTable = HashBasedTable.create();
        Table<String, Long, List<SubsidiaryRow>> voucherTable = HashBasedTable.create();

        QueryParamRpt qpRpt = (QueryParamRpt)param.getCustomParam().get(QUERY_PARAM_RPT);
        Map<Long, SubsidiaryPeriod> periodMap = (Map<Long, SubsidiaryPeriod>)param.getCustomParam().get("periodMap");

        // Buckets each voucher row by its group key and period, so each period's entries can be
        // fetched in one lookup.
        voucherList.stream().forEach(x -> {
            List<SubsidiaryRow> voucherRows = voucherTable.get(x.getGroupKey(), x.getPeriodId());
            if (CollectionUtils.isNotEmpty(voucherRows)) {
                voucherRows.add(x);
            } else {
                voucherRows = new LinkedList<>();
                voucherRows.add(x);
                voucherTable.put(x.getGroupKey(), x.getPeriodId(), voucherRows);
            }
        });
        // Each opening row becomes its own cell under its own period id. A clone, beginDataRow,
        // then serves as the running accumulator through every period.
        beginList.forEach(row -> {
            List<SubsidiaryRow> beginRows = new ArrayList<>(1);
            beginRows.add(row);
            subsidiaryTable.put(row.getGroupKey(), row.getPeriodId(), beginRows);
            SubsidiaryRow beginDataRow = (SubsidiaryRow)row.clone();
            SubsidiaryRow preYearDataRow = null;
            // Periods are visited in the map's iteration order, and preYearDataRow links each
            // year-to-date row to the one built for the previous period.
            for (SubsidiaryPeriod subsidiaryPeriod : periodMap.values()) {
                List<SubsidiaryRow> voucherRows;
                beginDataRow.clearBalanceAmount();
                // Year-level amounts restart only when the period's year differs from the
                // accumulator's year.
                if (!Objects.equals(beginDataRow.getPeriodYear(), subsidiaryPeriod.getPeriodyear())) {
                    beginDataRow.clearBalanceYearAmount();
                }
                voucherRows = voucherTable.get(row.getGroupKey(), subsidiaryPeriod.getPeriod());
                // With isNoZeroSumAmount set, a period with no entries is skipped entirely and
                // gets no total rows. Otherwise an empty list still gets its period and year rows.
                if (CollectionUtils.isEmpty(voucherRows)) {
                    if (qpRpt.isNoZeroSumAmount()) {
                        continue;
                    }
                    voucherRows = new LinkedList<>();
                }
                subsidiaryTable.put(row.getGroupKey(), subsidiaryPeriod.getPeriod(), voucherRows);
                // Entries are sorted by voucher key before accumulating, so the running balance
                // written onto each row follows that order.
                voucherRows.sort(Comparator.comparing(SubsidiaryRow::getVoucherKey));
                for (int i = 0; i < voucherRows.size(); i++) {
                    SubsidiaryRow voucherRow = voucherRows.get(i);
                    voucherRow.setAccountName(beginDataRow.getAccountName());
                    beginDataRow.setDebitQty(beginDataRow.getDebitQty().add(voucherRow.getDebitQty()));
                    beginDataRow.setCreditQty(beginDataRow.getCreditQty().add(voucherRow.getCreditQty()));
                    beginDataRow.setDebitLocal(beginDataRow.getDebitLocal().add(voucherRow.getDebitLocal()));
                    beginDataRow.setCreditLocal(beginDataRow.getCreditLocal().add(voucherRow.getCreditLocal()));
                    // Running balance: from an opening endLocal of 100, entries with endLocal 30
                    // and -10 are left holding 130 and 120.
                    beginDataRow.setEndLocal(beginDataRow.getEndLocal().add(voucherRow.getEndLocal()));
                    voucherRow.setEndLocal(beginDataRow.getEndLocal());

                    beginDataRow.setDebitFor(beginDataRow.getDebitFor().add(voucherRow.getDebitFor()));
                    beginDataRow.setCreditFor(beginDataRow.getCreditFor().add(voucherRow.getCreditFor()));
                    beginDataRow.setEndFor(beginDataRow.getEndFor().add(voucherRow.getEndFor()));
                    voucherRow.setEndFor(beginDataRow.getEndFor());

                    beginDataRow.setEndQty(beginDataRow.getEndQty().add(voucherRow.getEndQty()));
                    voucherRow.setEndQty(beginDataRow.getEndQty());
                }
                // The total rows are cloned from the accumulator after all entries are added, so
                // they carry the period's summed debit and credit and the closing balance.
                SubsidiaryRow periodDataRow = getPeriodDataRow(beginDataRow, subsidiaryPeriod);
                voucherRows.add(periodDataRow);
                SubsidiaryRow yearDataRow = getYearDataRow(beginDataRow, subsidiaryPeriod, preYearDataRow);
                voucherRows.add(yearDataRow);
                preYearDataRow = yearDataRow;
            }
        });
        QFilter commonFilter = param.getFilter().getCommFilter("gl_voucher");
        // When zero-amount rows are hidden or a voucher filter is set, groups with no type "2" row
        // are dropped. Clearing the Guava row view removes those cells from subsidiaryTable
        // itself.
        if (qpRpt.isNoZeroAmount() || commonFilter!=null) {
            List<String> keyList = new ArrayList<>(subsidiaryTable.rowKeySet());
            int groupCount = keyList.size();
            for (int k = 0; k < groupCount; k++) {
                Map<Long, List<SubsidiaryRow>> rowMap = subsidiaryTable.row(keyList.get(k));
                List<SubsidiaryRow> rowList = new ArrayList<>( 64 );
                rowMap.values().stream().forEach(x -> rowList.addAll( x));
                boolean hasVoucher = rowList.stream().anyMatch(x -> "2".equals(x.getRowtype()));
                if (!hasVoucher) {
                    rowMap.clear();
                }
            }
        }

        // Flattens every cell into one list, then converts each row's end balances to display
        // direction.
        subsidiaryTable.values().stream().forEach(x -> resultList.addAll(x));
        resultList.stream().forEach((x) -> showByAccountDc(x, qpRpt));
        return resultList;
    }

    /**
     * 计算期间合计行数据
     */
    private static SubsidiaryRow getPeriodDataRow(SubsidiaryRow beginDataRow,
            SubsidiaryPeriod subsidiaryPeriod) {
        // The clone keeps the accumulator's debit and credit amounts and end balance. Quantities
        // are zeroed on the total row.
        SubsidiaryRow periodDataRow = (SubsidiaryRow)beginDataRow.clone();
        // 本期合计
        periodDataRow.setRowtype("4");
        periodDataRow.setPeriodId(subsidiaryPeriod.getPeriod());
        periodDataRow.setPeriodYear(subsidiaryPeriod.getPeriodyear());
        // 排序时，本期合计应当排在最后
        periodDataRow.setBookedDate(subsidiaryPeriod.getEnddate());
        // The end date and the "z" date string make this row sort after the period's entries.
        periodDataRow.setBookedDateStr("z");
        periodDataRow.setVoucherDesc(ResManager.loadKDString("本期合计", "ReportRowType_2", "fi-gl-common",
            new Object[0]));
        periodDataRow.setDebitQty(BigDecimal.ZERO);
        periodDataRow.setCreditQty(BigDecimal.ZERO);
        periodDataRow.setEndQty(BigDecimal.ZERO);
        return periodDataRow;
    }

    /**
     * The clone starts from the accumulator's amounts for the current period. Earlier year-to-date
     * figures are then added on top.
     */
    private static SubsidiaryRow getYearDataRow(SubsidiaryRow beginDataRow,
                                                SubsidiaryPeriod subsidiaryPeriod,
                                                SubsidiaryRow preYearDataRow) {
        SubsidiaryRow yearDataRow = (SubsidiaryRow)beginDataRow.clone();
        // 本年累计
        yearDataRow.setRowtype("5");
        yearDataRow.setPeriodId(subsidiaryPeriod.getPeriod());
        yearDataRow.setPeriodYear(subsidiaryPeriod.getPeriodyear());
        // 排序时，本年累计应当排在最后
        yearDataRow.setBookedDate(subsidiaryPeriod.getEnddate());
        yearDataRow.setBookedDateStr("z");
        yearDataRow.setVoucherDesc(ResManager.loadKDString("本年累计", "ReportRowType_3", "fi-gl-common",
            new Object[0]));
        yearDataRow.setDebitQty(BigDecimal.ZERO);
        yearDataRow.setCreditQty(BigDecimal.ZERO);
        yearDataRow.setEndQty(BigDecimal.ZERO);
        // For a later period in the same year, the previous year-to-date row is added; when the
        // year changes, only the current period counts. For the first period, the opening year
        // amounts are added instead. Example: period debit 50 plus opening year debit 200 gives
        // 250; a next same-year period with debit 30 gives 280.
        if( null != preYearDataRow ) {
        	if (Objects.equals(yearDataRow.getPeriodYear(), preYearDataRow.getPeriodYear())) {
                yearDataRow.setDebitLocal(yearDataRow.getDebitLocal().add(preYearDataRow.getDebitLocal()));
                yearDataRow.setDebitFor(yearDataRow.getDebitFor().add(preYearDataRow.getDebitFor()));
                yearDataRow.setCreditLocal(yearDataRow.getCreditLocal().add(preYearDataRow.getCreditLocal()));
                yearDataRow.setCreditFor(yearDataRow.getCreditFor().add(preYearDataRow.getCreditFor()));
            }
        } else {
        	yearDataRow.setDebitLocal(yearDataRow.getDebitLocal().add(beginDataRow.getYearDebitLocal()));
            yearDataRow.setDebitFor(yearDataRow.getDebitFor().add(beginDataRow.getYearDebitFor()));
            yearDataRow.setCreditLocal(yearDataRow.getCreditLocal().add(beginDataRow.getYearCreditLocal()));
            yearDataRow.setCreditFor(yearDataRow.getCreditFor().add(beginDataRow.getYearCreditFor()));
        }
        return yearDataRow;
    }

    /**
     * 按要求显示方向
     */
    public static void showByAccountDc(SubsidiaryRow row, QueryParamRpt qpRpt) {
        BigDecimal endlocal = row.getEndLocal();
        // A null or zero local end balance gets direction 0, and its amounts are left untouched.
        if (endlocal == null || GLUtil.isZero(endlocal) ) {
            row.setEndDC(0);
            return;
        }
        int accountDc = row.getAccountDc();
        // End foreign, local and quantity balances are multiplied by the account direction, and
        // that direction becomes the row's end direction.
        BigDecimal amountDcVal = new BigDecimal(accountDc);
        BigDecimal endForVal = row.getEndFor().multiply(amountDcVal);
        BigDecimal endLocalVal = row.getEndLocal().multiply(amountDcVal);
        BigDecimal endQtyVal = row.getEndQty().multiply(amountDcVal);
        row.setEndDC(accountDc);

        // 如果不需要按发生方向显示，金额为负数的时候，方向取反，金额取正
        if (!qpRpt.isShowDataByDC()) {
            // 是否按本位币查询
            boolean isBaseCurrency = false ;
            FilterInfo filterInfo = qpRpt.getFilterInfo();
            // Base-currency mode applies only when the currency filter has exactly one item whose
            // value is "basecurrency".
            if(filterInfo.getFilterItems("currency")!= null){
                List<FilterItemInfo> listExps = filterInfo.getFilterItems("currency");
                if (listExps.size() == 1){
                    FilterItemInfo eInfo = listExps.get(listExps.size() -1);
                    if ("basecurrency".equals(eInfo.getValue())) {
                        isBaseCurrency = true ;
                    }
                }
            }
            // A negative balance flips direction and sign. Example: direction 1 with endFor -20
            // becomes direction -1 with endFor 20. Outside base-currency mode, a zero foreign
            // balance defers to the local balance.
            if (
                    // 期末原币小于0，或期末原币为零且期末本币小于0
                    ( !isBaseCurrency && (endForVal.compareTo(BigDecimal.ZERO) < 0 || (BigDecimal.ZERO.compareTo(endForVal)==0 && BigDecimal.ZERO.compareTo(endLocalVal) > 0))  )
                            ||
                            // 按本位币查询时，期末本币小于0
                            (isBaseCurrency && BigDecimal.ZERO.compareTo(endLocalVal) > 0 )){
                accountDc = -accountDc;
                endQtyVal = endQtyVal.negate();
                endForVal = endForVal.negate();
                endLocalVal = endLocalVal.negate();
                row.setEndDC(accountDc);
            }
        }
        row.setEndQty(endQtyVal);
        row.setEndLocal(endLocalVal);
        row.setEndFor(endForVal);
    }

    /**
     * Dataset ->List
     */
    @SdkDeprecated
    public static List<SubsidiaryRow> convertDataSetToList(ReportQueryParam param, DataSet dataSet,IDatasetRowTypeConverter<SubsidiaryRow> converter) {
        // Consumes the DataSet once, converting each Row through the supplied converter in read
        // order.
        List<SubsidiaryRow> dataList = new ArrayList<>(1024);
        for(Row row : dataSet) {
            SubsidiaryRow subsidiaryRow = converter.convertTo(param,row);
            dataList.add(subsidiaryRow);
        }
        return dataList;
    }

    @SdkDeprecated
    public static List<SubsidiaryRow> groupBalance(List<SubsidiaryRow> balanceList) {
        // Sorts the list in place so equal group keys sit next to each other. Each later duplicate
        // is then folded into the first row of its run and removed through the iterator, so the
        // list must support removal. Example: keys A, A, B leave one merged A and B.
        balanceList.sort(Comparator.comparing(SubsidiaryRow::getGroupKey));
        SubsidiaryRow preRow = null;
        for(Iterator<SubsidiaryRow> iterator = balanceList.iterator(); iterator.hasNext();) {
            SubsidiaryRow row = iterator.next();
            if( preRow == null ) {
                preRow = row;
            } else if (Objects.equals(row.getGroupKey(),preRow.getGroupKey())) {
                ReportBalanceUtil.mergeAmount(preRow, row);
                iterator.remove();
            } else {
                preRow = row;
            }
        }
        return balanceList;
    }

    /**
     * Adds row's local and foreign debit and credit, year amounts, end balances and count into
     * preRow; row itself is left unchanged.
     */
    private static void mergeAmount(SubsidiaryRow preRow, SubsidiaryRow row) {
        preRow.setDebitLocal(preRow.getDebitLocal().add(row.getDebitLocal()));
        preRow.setDebitFor(preRow.getDebitFor().add(row.getDebitFor()));
        preRow.setYearDebitLocal(preRow.getYearDebitLocal().add(row.getYearDebitLocal()));
        preRow.setYearDebitFor(preRow.getYearDebitFor().add(row.getYearDebitFor()));
        preRow.setCreditLocal(preRow.getCreditLocal().add(row.getCreditLocal()));
        preRow.setCreditFor(preRow.getCreditFor().add(row.getCreditFor()));
        preRow.setYearCreditLocal(preRow.getYearCreditLocal().add(row.getYearCreditLocal()));
        preRow.setYearCreditFor(preRow.getYearCreditFor().add(row.getYearCreditFor()));
        preRow.setEndLocal(preRow.getEndLocal().add(row.getEndLocal()));
        preRow.setEndFor(preRow.getEndFor().add(row.getEndFor()));
        preRow.setCount(preRow.getCount()+row.getCount());
    }

    /**
     * 用自定义参数恢复弹性过滤项的值，并写回报表缓存
     */
    @SdkDeprecated
    public static void clearCustomParam(ReportQueryParam reportQueryParam) {
        // Nothing is restored when the current batch is empty, or when the first column of its
        // first row names the ORG batch type.
        List<Row> batchRows = reportQueryParam.byBatchInfo().getCurrentBatchRows();
        if (batchRows.size() <= 0) {
            return;
        }
        String batchType = batchRows.get(0).getString(0);

        if( Objects.equals(batchType, AssistBalBatchQueryType.ORG.name())) {
            return;
        }
        Map<String, Object> cusParamMap = reportQueryParam.getCustomParam();
        String pageId = (String)cusParamMap.get( "pageId");
        List<FilterItemInfo> flexFilterItems = reportQueryParam.getFilter().getFlexFilterItems();
        // Each flex filter item takes the custom parameter stored under its property name. An
        // absent key sets the value to null.
        for (int i = 0; i < flexFilterItems.size(); i++) {
            FilterItemInfo flexFilter = flexFilterItems.get(i);
            flexFilter.setValue(cusParamMap.get(flexFilter.getPropName()));
        }
        // Writes the updated query parameters into the report cache under the page id from the
        // custom parameters.
        IReportCache reportCache = ReportCacheManager.getInstance().getCache();
        reportCache.setReportQueryParam(pageId, reportQueryParam);
    }
}
