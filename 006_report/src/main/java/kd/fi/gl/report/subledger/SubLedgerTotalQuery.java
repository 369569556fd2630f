/*
 * Produces the two subtotal rows of the sub-ledger report: the current-period total and the
 * year-to-date total, returned as a two-row DataSet. The opening-balance row and the prior
 * cumulative row are read, in that order, from a dataset cached under the context key
 * beginAndYearCacheID. getVchSumRow then sums the vouchers that match the cumulative row's org,
 * assists, currency, unit and period. Those sums fill the period row, whose closing balances are
 * opening plus debit minus credit. The year row adds the period amounts and takes over the
 * period's closing balances, while the detail-based overload yields no rows.
 */
package kd.fi.gl.report.subledger;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.SettableArrayRow;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.model.Context;
import kd.fi.bd.model.schema.property.Prop;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.model.schema.VoucherSchema;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.report.subsidiary.TotalQuery;
import kd.fi.gl.util.BusinessLimitService;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.MulCurReportUtil;

/**
 * 小计数据：本期合计与本年累计
 */
public class SubLedgerTotalQuery implements TotalQuery<Object> {


    /**
     * The cached dataset must hold at least two rows, because the two next() calls below take the
     * first as the opening balance and the second as the cumulative amounts before this period.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj, Context context) {

        DataSet beginAndYearDS = Algo.getCacheDataSet((String)context.query("beginAndYearCacheID"))
             .toDataSet(Algo.create(getClass().getSimpleName()+"#rebuild"), false);
        RowMeta rowMeta = beginAndYearDS.getRowMeta();
        Row beginRow = beginAndYearDS.next();
        Row remRow = beginAndYearDS.next();
        // yearRow starts from the cumulative row and becomes the year-to-date output. Its
        // dimension fields also supply the equality filters built in getVchSumRow.
        SettableArrayRow yearRow = new SettableArrayRow(rowMeta, ((AbstractRow) remRow).values(), false);
        SettableArrayRow periodRow = null;

        // A fresh report query and voucher selector are built from the same parameters, so the
        // voucher filters follow the report's own conditions together with the gl_voucher common
        // filter.
        SubLedgerQueryRpt subLedgerQueryRpt = new SubLedgerQueryRpt(queryParam, selectedObj);
        subLedgerQueryRpt.initReportQuery();
        SubLedgerReportQuery reportQuery = subLedgerQueryRpt.getReportQuery();
        SubLedgerVouSelector selector = new SubLedgerVouSelector(reportQuery,
            queryParam.getFilter().getCommFilter("gl_voucher"));
        Row vchSum = getVchSumRow(selector, yearRow);
        DataSetHelper.logRow("vchSum", (AbstractRow) vchSum);

        SubLedgerOutPutIndex outPutIndex = new SubLedgerOutPutIndex(reportQuery);
        periodRow = new SettableArrayRow(rowMeta);
        // periodRow inherits every field of yearRow, dimensions included, before its row type and
        // amounts are overwritten.
        System.arraycopy(yearRow.values(), 0, periodRow.values(), 0, rowMeta.getFieldCount());

        periodRow.setValue(outPutIndex.getRowTypeIndex(), "4");
        int[] creditIndexes = outPutIndex.getCreditIndexes();
        int[] debitIndexes = outPutIndex.getDebitIndexes();
        int[] endIndexes = outPutIndex.getEndIndexesArr();
        copyFields(vchSum, creditIndexes, periodRow, creditIndexes);
        copyFields(vchSum, debitIndexes, periodRow, debitIndexes);
        // Debit, credit and end index arrays are paired by position. For example, an opening end
        // of 100 with period debit 30 and credit 10 gives a closing balance of 100 + (30 − 10) =
        // 120.
        for (int i = 0; i < endIndexes.length; i++) {
            BigDecimal vchSumEnd = (BigDecimal) RptUtil.subtract(periodRow.get(debitIndexes[i]), periodRow.get(creditIndexes[i]));
            periodRow.setValue(endIndexes[i], RptUtil.sum(beginRow.getBigDecimal(endIndexes[i]), vchSumEnd));
        }
        // Year-to-date debit and credit are the prior cumulative value plus this period, e.g. 50 +
        // 30 = 80. The period's closing balance is copied over only afterwards, since the year's
        // closing equals the period's.
        for (int i = 0; i < debitIndexes.length; i++) {
            yearRow.setValue(debitIndexes[i], RptUtil.sum(yearRow.getBigDecimal(debitIndexes[i]), periodRow.getBigDecimal(debitIndexes[i])));
            yearRow.setValue(creditIndexes[i], RptUtil.sum(yearRow.getBigDecimal(creditIndexes[i]), periodRow.getBigDecimal(creditIndexes[i])));
        }
        copyFields(periodRow,outPutIndex.getEndIndexesArr(),yearRow,outPutIndex.getEndIndexesArr());

        // Appending the period row first and the year row second fixes the order of the two output
        // rows.
        DataSetBuilder resultBuilder = Algo.create(getClass().getSimpleName()+"#resultBuild").createDataSetBuilder(rowMeta);
        resultBuilder.append(periodRow);
        resultBuilder.append(yearRow);

        return resultBuilder.build();
    }

    /**
     * Sums the local, original and quantity debits and credits of the vouchers matching yearRow's
     * dimensions. The result comes back as one row in the report query's output layout, and fields
     * missing from that layout stay unset.
     */
    private Row getVchSumRow(SubLedgerVouSelector selector, Row yearRow) {
        SubLedgerOutPutIndex outPutIndex = selector.getReportQuery().getOutPutIndex();
        // 过滤条件：组织、辅助核算、币别、计量单位、期间取本年累计行的值，其余沿用原条件
        VoucherSchema schema = VoucherSchema.instance;
        // A mutable copy lets filters be removed and appended without touching the selector's
        // array.
        List<QFilter> originFilters = Arrays.stream(selector.getFilters()).collect(Collectors.toList());
        Map<String, QFilter> dimKey2FilterMap = new HashMap<>(originFilters.size());
        dimKey2FilterMap.put(schema.org.toFullName(),
            new QFilter(schema.org.toFullName(), "=", yearRow.getLong(outPutIndex.getOrgIndex())));
        if (selector.getReportQuery().getQueryParam().isShowComAssistSum()) {
            // With common-assist summing on, every filter whose property contains comassist is
            // dropped. One equality filter per common assist, read from the matching output
            // column, takes its place.
            originFilters.removeIf(filter -> filter.getProperty().contains("comassist"));
            List<String> commonAssists = selector.qpRpt.getCommonAssistsForGroup();
            for (int i = 0; i < commonAssists.size(); i++) {
                String key = "entries." + commonAssists.get(i);
                dimKey2FilterMap.put(key, new QFilter(key, "=", yearRow.getLong(outPutIndex.getComAssistIndex(i))));
            }
        }
        if(outPutIndex.getCurrencyIndex()!=-1){
            dimKey2FilterMap.put(schema.currency.toFullName(),new QFilter(schema.currency.toFullName(),"=", yearRow.getLong(outPutIndex.getCurrencyIndex())));
        }
        // The unit filter applies only when the unit column exists and quantity summing is on.
        if(outPutIndex.getMeasureunitIndex()!=-1 && selector.getReportQuery().getQueryParam().isShowSumQty()){
            dimKey2FilterMap.put(schema.unit.toFullName(),new QFilter(schema.unit.toFullName(),"=", yearRow.getLong(outPutIndex.getMeasureunitIndex())));
        }
        dimKey2FilterMap.put(schema.period.toFullName(),new QFilter(schema.period.toFullName(),"=", yearRow.getLong(outPutIndex.getPeriodIndex())));

        // Any filter on a property that has a replacement is removed before the replacements are
        // appended, so each of these dimensions ends with a single equality filter taken from
        // yearRow.
        originFilters.removeIf(filter -> dimKey2FilterMap.containsKey(filter.getProperty()));
        originFilters.addAll(dimKey2FilterMap.values());
        String localeAmtFields = MulCurReportUtil.getVoucherLocalAmountFields4(selector.getReportQuery().getQueryParam().getLocaleCurType());
        DataSet vouchers = BusinessLimitService.voucherQueryWithTimeOut(
            () -> VoucherQueryUtils.queryDataSet(
                localeAmtFields + ", " + Prop.toSelectFieldStr(new Prop[]{schema.creditOri, schema.debitOri, schema.qty, schema.dc}),
                originFilters.toArray(new QFilter[0]), null, -1));

        // Quantity is split by entry direction: entrydc '1' counts as debit, '-1' counts as
        // credit, and any other value counts as zero on both sides. groupBy() with no keys folds
        // all matched vouchers into one total row.
        DataSet vchSum = vouchers
            .addField("case when entries.entrydc='-1' then entries.quantity else 0 end", "creditQty")
            .addField("case when entries.entrydc='1' then entries.quantity else 0 end", "debitQty")
            .select(new String[]{schema.debitLocal.toFullName(), schema.creditLocal.toFullName(), schema.creditOri.toFullName(), schema.debitOri.toFullName(), "creditQty", "debitQty"})
            .groupBy().sum(schema.debitLocal.toFullName()).sum(schema.creditLocal.toFullName()).sum(schema.creditOri.toFullName())
            .sum(schema.debitOri.toFullName()).sum("creditQty").sum("debitQty").finish();
        // The assert is evaluated only when Java assertions are enabled; otherwise next() is
        // called unchecked.
        assert vchSum.hasNext();

        Row vchSumRow = vchSum.next();
        RowMeta rowMeta = outPutIndex.getRowMeta();
        SettableArrayRow row = new SettableArrayRow(rowMeta);
        setIfExist(row, rowMeta, "creditlocal",vchSumRow.getBigDecimal(schema.creditLocal.toFullName()));
        setIfExist(row, rowMeta, "creditfor",vchSumRow.getBigDecimal(schema.creditOri.toFullName()));
        setIfExist(row, rowMeta, "creditqty",vchSumRow.getBigDecimal("creditQty"));
        setIfExist(row,rowMeta,"debitlocal",vchSumRow.getBigDecimal(schema.debitLocal.toFullName()));
        setIfExist(row, rowMeta, "debitfor",vchSumRow.getBigDecimal(schema.debitOri.toFullName()));
        setIfExist(row, rowMeta, "debitqty",vchSumRow.getBigDecimal("debitQty"));
        // Both datasets are closed only after every value has been read from vchSumRow.
        vchSum.close();
        vouchers.close();
        return row;
    }

    /**
     * getFieldIndex returns -1 for a name absent from the layout, and in that case nothing is
     * written.
     */
    private void setIfExist(SettableArrayRow row, RowMeta rowMeta,String field,BigDecimal value){
        int fieldIndex = rowMeta.getFieldIndex(field, false);
        if(fieldIndex!=-1){
            row.setValue(fieldIndex,value);
        }
    }

    /**
     * Copies values pair by pair, so srcIndexes must be at least as long as dstIndexes.
     */
    private void copyFields(Row src, int[] srcIndexes, SettableArrayRow dst, int[] dstIndexes) {
        for (int i = 0; i < dstIndexes.length; i++) {
            dst.setValue(dstIndexes[i], src.get(srcIndexes[i]));
        }
    }

    /**
     * No totals are derived from the detail dataset; the result is an empty DataSet with the
     * detail's column layout.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj, DataSet detailDS, Context context) {
        return Algo.create(getClass().getName() + "#emptyDs " ).createDataSet(Collections.emptyIterator(), detailDS.getRowMeta());
    }
}
