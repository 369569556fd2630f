/*
 * The column manager declares the four report-currency columns but fills only currencyrptid,
 * taking it from the filter for every row. The three amount columns are filled later by
 * ReportAmountWorker. That worker runs over the built rows, summary rows included, and converts
 * debitlocal, creditlocal and endlocal at a rate looked up by each row's base currency. Both parts
 * switch on and off with the same state-chart flag.
 */
package kd.fi.gl.report.subledger.export.cms;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.FilterInfo;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;
import kd.fi.gl.report.subledger.export.worker.AbstractWorker;

/**
 * Report-currency columns: the local amounts converted into the report currency chosen in the
 * filter, at the rate of the end period. Enabled when the report currency is shown.
 */
public class ReportCurrencyColumn extends SubLedgerColumnManager {

    @Override
    public List<Field> getFields() {
        List<Field> res = new LinkedList<>();
        res.add(new Field("currencyrptid", DataType.LongType));
        res.add(new Field("debitrpt", DataType.BigDecimalType));
        res.add(new Field("creditrpt", DataType.BigDecimalType));
        res.add(new Field("endrpt", DataType.BigDecimalType));
        return res;
    }

    @Override
    public void addDimensionFields(List<String> theirs) {
    }

    @Override
    public boolean enable(FilterInfo filterInfo) {
        return SubLedgerQueryContext.getCurrent().getStateChart().showReportCurrency();
    }

    @Override
    public void fillRow(Row sourceRow, SubLedgerRow newRowToFill) {
        // Overriding fillRow skips the row-type dispatch in the base class, so every row handed in
        // gets the report currency id, whatever its type.
        newRowToFill.setValue(newRowToFill.getRowMeta().getFieldIndex("currencyrptid"),
            context.getFilterInfo().getLong("currencyrpt"));
    }

    /**
     * Converts the local debit, credit and balance of every row (summary rows included) into the
     * report currency.
     */
    public static class ReportAmountWorker extends AbstractWorker<SubLedgerRow, SubLedgerRow> {

        private final SubLedgerQueryContext context = SubLedgerQueryContext.getCurrent();

        @Override
        protected List<SubLedgerRow> process(List<SubLedgerRow> batchEntries) {
            // Starts from the empty output list given by AbstractWorker. Every input row is
            // converted and passed on, and none is dropped.
            List<SubLedgerRow> res = super.process(batchEntries);
            // Column indexes are looked up once per batch from the context's shared row meta. This
            // relies on every row using that layout.
            RowMeta rowMeta = context.getRowMeta();
            int baseCurIndex = rowMeta.getFieldIndex("basecurrency");
            int debitLocal = rowMeta.getFieldIndex("debitlocal");
            int creditLocal = rowMeta.getFieldIndex("creditlocal");
            int endLocal = rowMeta.getFieldIndex("endlocal");
            int debitRpt = rowMeta.getFieldIndex("debitrpt");
            int creditRpt = rowMeta.getFieldIndex("creditrpt");
            int endRpt = rowMeta.getFieldIndex("endrpt");
            for (SubLedgerRow row : batchEntries) {
                Object baseCurrency = row.get(baseCurIndex);
                // Rates come from the context's rate cache, keyed by the base currency id. A row
                // with no base currency gets a null rate, so its local amounts are copied
                // unchanged.
                ExchangeRate rate = baseCurrency == null ? null
                    : context.rateCache.getUnchecked(((Number) baseCurrency).longValue());
                row.setValue(debitRpt, convert(row.getBigDecimal(debitLocal), rate));
                row.setValue(creditRpt, convert(row.getBigDecimal(creditLocal), rate));
                row.setValue(endRpt, convert(row.getBigDecimal(endLocal), rate));
                res.add(row);
            }
            return res;
        }

        private static BigDecimal convert(BigDecimal local, ExchangeRate rate) {
            if (local == null) {
                return BigDecimal.ZERO;
            }
            // A missing or zero rate returns the local amount as is. This also keeps the indirect
            // branch from dividing by zero.
            if (rate == null || rate.getValue() == null || rate.getValue().signum() == 0) {
                return local;
            }
            // The scale is at least 2, or larger when the local amount has more places. An
            // indirect rate divides and any other rate multiplies. For example, 100.00 at rate 8
            // gives 12.50 when indirect and 800.00 when direct.
            int scale = Math.max(local.scale(), 2);
            if (rate.getRateType() == RateType.INDIRECT_RATE) {
                return local.divide(rate.getValue(), scale, RoundingMode.HALF_UP);
            }
            return local.multiply(rate.getValue()).setScale(scale, RoundingMode.HALF_UP);
        }

        @Override
        public boolean isEnable() {
            return context.getStateChart().showReportCurrency();
        }
    }
}
