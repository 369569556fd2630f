/*
 * Declares five original-currency output columns, adds the source fields that each row source must
 * select, and fills the columns by row type. Voucher rows take the entry's currency, rate and
 * original debit and credit, with endfor set to zero. Opening rows take only a balance in endfor.
 * Year-balance rows take debit and credit worked out by subtraction. Currency is added as a
 * grouping dimension, so rows in different currencies form separate groups. nvl is shared with the
 * quantity columns.
 */
package kd.fi.gl.report.subledger.export.cms;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.entity.report.FilterInfo;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;

/**
 * Original-currency columns: the currency (a grouping dimension), the entry's exchange rate and the
 * original-currency debit, credit and balance. Enabled when a currency other than the base
 * currency is queried.
 */
public class ForeignCurrencyColumn extends SubLedgerColumnManager {

    @Override
    public List<Field> getFields() {
        List<Field> res = new LinkedList<>();
        res.add(new Field("currency", DataType.LongType));
        res.add(new Field("localrate", DataType.BigDecimalType));
        res.add(new Field("debitfor", DataType.BigDecimalType));
        res.add(new Field("creditfor", DataType.BigDecimalType));
        res.add(new Field("endfor", DataType.BigDecimalType));
        return res;
    }

    @Override
    public void addDimensionFields(List<String> theirs) {
        // Appending currency to the dimension list puts it in the group key built from
        // addDimensionFields, so each currency is grouped and summed on its own.
        theirs.add("currency");
    }

    @Override
    public boolean enable(FilterInfo filterInfo) {
        return SubLedgerQueryContext.getCurrent().getStateChart().queryForeignCurrency();
    }

    @Override
    public Set<String> getVoucherSelectors() {
        Set<String> res = super.getVoucherSelectors();
        res.add("entries.currency currency");
        res.add("entries.localrate localrate");
        // The entry fields debitori and creditori are aliased to debitfor and creditfor, the names
        // fillVoucherRow reads.
        res.add("entries.debitori debitfor");
        res.add("entries.creditori creditfor");
        return res;
    }

    @Override
    public Set<String> getBeginBalSelectors() {
        Set<String> res = super.getBeginBalSelectors();
        res.add("currency currency");
        res.add("beginfor beginfor");
        return res;
    }

    @Override
    public Set<String> getYearBalSelectors() {
        Set<String> res = super.getYearBalSelectors();
        res.add("currency currency");
        res.add("yeardebitfor yeardebitfor");
        res.add("yearcreditfor yearcreditfor");
        res.add("debitfor debitfor");
        res.add("creditfor creditfor");
        return res;
    }

    @Override
    protected void fillVoucherRow(Row sourceRow, SubLedgerRow newRowToFill) {
        RowMeta rowMeta = newRowToFill.getRowMeta();
        newRowToFill.setValue(rowMeta.getFieldIndex("currency"), sourceRow.getLong("currency"));
        newRowToFill.setValue(rowMeta.getFieldIndex("localrate"), sourceRow.getBigDecimal("localrate"));
        newRowToFill.setValue(rowMeta.getFieldIndex("debitfor"), nvl(sourceRow.getBigDecimal("debitfor")));
        newRowToFill.setValue(rowMeta.getFieldIndex("creditfor"), nvl(sourceRow.getBigDecimal("creditfor")));
        // Voucher rows carry no balance of their own here, so endfor starts at zero.
        newRowToFill.setValue(rowMeta.getFieldIndex("endfor"), BigDecimal.ZERO);
    }

    @Override
    protected void fillBeginBalanceRow(Row sourceRow, SubLedgerRow newRowToFill) {
        RowMeta rowMeta = newRowToFill.getRowMeta();
        newRowToFill.setValue(rowMeta.getFieldIndex("currency"), sourceRow.getLong("currency"));
        newRowToFill.setValue(rowMeta.getFieldIndex("debitfor"), BigDecimal.ZERO);
        newRowToFill.setValue(rowMeta.getFieldIndex("creditfor"), BigDecimal.ZERO);
        // Opening rows built from vouchers carry debit and credit; balance rows carry the opening.
        BigDecimal endFor;
        // getFieldIndex with false returns -1 instead of failing when the column is missing. For
        // example, a voucher-sourced row with debitfor 100 and creditfor 30 gives endfor 70, and a
        // balance row whose beginfor is null gives 0.
        if (((AbstractRow) sourceRow).getRowMeta().getFieldIndex("voucherid", false) != -1) {
            endFor = nvl(sourceRow.getBigDecimal("debitfor")).subtract(nvl(sourceRow.getBigDecimal("creditfor")));
        } else {
            endFor = nvl(sourceRow.getBigDecimal("beginfor"));
        }
        newRowToFill.setValue(rowMeta.getFieldIndex("endfor"), endFor);
    }

    @Override
    protected void fillYearBalanceRow(Row sourceRow, SubLedgerRow newRowToFill) {
        RowMeta rowMeta = newRowToFill.getRowMeta();
        newRowToFill.setValue(rowMeta.getFieldIndex("currency"), sourceRow.getLong("currency"));
        // The debit shown is yeardebitfor minus debitfor, and likewise for credit. For example,
        // 500 minus 120 gives 380, and a null on either side counts as zero.
        newRowToFill.setValue(rowMeta.getFieldIndex("debitfor"),
            nvl(sourceRow.getBigDecimal("yeardebitfor")).subtract(nvl(sourceRow.getBigDecimal("debitfor"))));
        newRowToFill.setValue(rowMeta.getFieldIndex("creditfor"),
            nvl(sourceRow.getBigDecimal("yearcreditfor")).subtract(nvl(sourceRow.getBigDecimal("creditfor"))));
        newRowToFill.setValue(rowMeta.getFieldIndex("endfor"), BigDecimal.ZERO);
    }

    /**
     * Maps null to zero so that subtract and the filled cells never see null. It is
     * package-visible so that MeasureUnitColumnManager can reuse it.
     */
    static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
