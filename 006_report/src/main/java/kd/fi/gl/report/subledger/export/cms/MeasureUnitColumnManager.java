/*
 * Declares the measure-unit and quantity columns, with debit, credit and balance prices alongside.
 * It adds the measure unit as a grouping dimension and fills the columns by row type. Voucher rows
 * split the entry's unsigned quantity into debit or credit by the "dc" field. They then price each
 * side as that side's amount over its quantity, rounded by the unit's settings. Opening rows carry
 * a signed quantity in endqty. Year rows carry differences of the selected totals. Every price and
 * balance not worked out is set to zero.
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;

/**
 * Quantity columns: the measure unit (a grouping dimension), the debit, credit and balance
 * quantities and their unit prices. Enabled when quantities are shown.
 */
public class MeasureUnitColumnManager extends SubLedgerColumnManager {

    @Override
    public List<Field> getFields() {
        List<Field> res = new LinkedList<>();
        res.add(new Field("measureunit", DataType.LongType));
        res.add(new Field("debitqty", DataType.BigDecimalType));
        res.add(new Field("creditqty", DataType.BigDecimalType));
        res.add(new Field("endqty", DataType.BigDecimalType));
        res.add(new Field("debitprice", DataType.BigDecimalType));
        res.add(new Field("creditprice", DataType.BigDecimalType));
        res.add(new Field("endprice", DataType.BigDecimalType));
        return res;
    }

    @Override
    public void addDimensionFields(List<String> theirs) {
        // Adding measureunit to the dimension list keeps quantities in different units in separate
        // groups, so they are never summed together.
        theirs.add("measureunit");
    }

    @Override
    public boolean enable(FilterInfo filterInfo) {
        return SubLedgerQueryContext.getCurrent().getStateChart().showQty();
    }

    @Override
    public Set<String> getVoucherSelectors() {
        Set<String> res = super.getVoucherSelectors();
        res.add("entries.measureunit measureunit");
        // Only the unsigned quantity is selected here; its side comes from the row's "dc" value.
        res.add("entries.quantity quantity");
        return res;
    }

    @Override
    public Set<String> getBeginBalSelectors() {
        Set<String> res = super.getBeginBalSelectors();
        res.add("measureunit measureunit");
        res.add("beginqty beginqty");
        return res;
    }

    @Override
    public Set<String> getYearBalSelectors() {
        Set<String> res = super.getYearBalSelectors();
        res.add("measureunit measureunit");
        res.add("yeardebitqty yeardebitqty");
        res.add("yearcreditqty yearcreditqty");
        res.add("debitqty debitqty");
        res.add("creditqty creditqty");
        return res;
    }

    @Override
    protected void fillVoucherRow(Row sourceRow, SubLedgerRow newRowToFill) {
        RowMeta rowMeta = newRowToFill.getRowMeta();
        Long unitId = sourceRow.getLong("measureunit");
        newRowToFill.setValue(rowMeta.getFieldIndex("measureunit"), unitId);
        BigDecimal qty = ForeignCurrencyColumn.nvl(sourceRow.getBigDecimal("quantity"));
        // "dc" equal to "1" means debit; any other value, null included, counts as credit. For
        // example, quantity 5 with dc "1" gives debitqty 5 and creditqty 0.
        boolean debit = "1".equals(sourceRow.getString("dc"));
        BigDecimal debitQty = debit ? qty : BigDecimal.ZERO;
        BigDecimal creditQty = debit ? BigDecimal.ZERO : qty;
        newRowToFill.setValue(rowMeta.getFieldIndex("debitqty"), debitQty);
        newRowToFill.setValue(rowMeta.getFieldIndex("creditqty"), creditQty);
        newRowToFill.setValue(rowMeta.getFieldIndex("endqty"), BigDecimal.ZERO);
        // The price is the entry's amount (original currency when shown) over its quantity.
        BigDecimal debitAmt = amount(sourceRow, "debitfor", "debitlocal");
        BigDecimal creditAmt = amount(sourceRow, "creditfor", "creditlocal");
        newRowToFill.setValue(rowMeta.getFieldIndex("debitprice"), price(debitAmt, debitQty, unitId));
        newRowToFill.setValue(rowMeta.getFieldIndex("creditprice"), price(creditAmt, creditQty, unitId));
        newRowToFill.setValue(rowMeta.getFieldIndex("endprice"), BigDecimal.ZERO);
    }

    @Override
    protected void fillBeginBalanceRow(Row sourceRow, SubLedgerRow newRowToFill) {
        RowMeta rowMeta = newRowToFill.getRowMeta();
        newRowToFill.setValue(rowMeta.getFieldIndex("measureunit"), sourceRow.getLong("measureunit"));
        newRowToFill.setValue(rowMeta.getFieldIndex("debitqty"), BigDecimal.ZERO);
        newRowToFill.setValue(rowMeta.getFieldIndex("creditqty"), BigDecimal.ZERO);
        BigDecimal endQty;
        // A voucher-sourced opening row signs its quantity by "dc". For example, quantity 3 on the
        // credit side gives endqty -3. Balance rows use beginqty, with null read as 0.
        if (((AbstractRow) sourceRow).getRowMeta().getFieldIndex("voucherid", false) != -1) {
            BigDecimal qty = ForeignCurrencyColumn.nvl(sourceRow.getBigDecimal("quantity"));
            endQty = "1".equals(sourceRow.getString("dc")) ? qty : qty.negate();
        } else {
            endQty = ForeignCurrencyColumn.nvl(sourceRow.getBigDecimal("beginqty"));
        }
        newRowToFill.setValue(rowMeta.getFieldIndex("endqty"), endQty);
        newRowToFill.setValue(rowMeta.getFieldIndex("debitprice"), BigDecimal.ZERO);
        newRowToFill.setValue(rowMeta.getFieldIndex("creditprice"), BigDecimal.ZERO);
        newRowToFill.setValue(rowMeta.getFieldIndex("endprice"), BigDecimal.ZERO);
    }

    @Override
    protected void fillYearBalanceRow(Row sourceRow, SubLedgerRow newRowToFill) {
        RowMeta rowMeta = newRowToFill.getRowMeta();
        newRowToFill.setValue(rowMeta.getFieldIndex("measureunit"), sourceRow.getLong("measureunit"));
        // The debit quantity is yeardebitqty minus debitqty, and the credit quantity is
        // yearcreditqty minus creditqty, with nulls read as zero.
        newRowToFill.setValue(rowMeta.getFieldIndex("debitqty"), ForeignCurrencyColumn
            .nvl(sourceRow.getBigDecimal("yeardebitqty")).subtract(ForeignCurrencyColumn.nvl(sourceRow.getBigDecimal("debitqty"))));
        newRowToFill.setValue(rowMeta.getFieldIndex("creditqty"), ForeignCurrencyColumn
            .nvl(sourceRow.getBigDecimal("yearcreditqty")).subtract(ForeignCurrencyColumn.nvl(sourceRow.getBigDecimal("creditqty"))));
        newRowToFill.setValue(rowMeta.getFieldIndex("endqty"), BigDecimal.ZERO);
        newRowToFill.setValue(rowMeta.getFieldIndex("debitprice"), BigDecimal.ZERO);
        newRowToFill.setValue(rowMeta.getFieldIndex("creditprice"), BigDecimal.ZERO);
        newRowToFill.setValue(rowMeta.getFieldIndex("endprice"), BigDecimal.ZERO);
    }

    private static BigDecimal amount(Row row, String forField, String localField) {
        RowMeta meta = ((AbstractRow) row).getRowMeta();
        // The column-existence lookup with false returns -1 rather than failing. This lets the
        // same code serve rows with or without the original-currency columns. A null amount
        // becomes zero.
        String field = meta.getFieldIndex(forField, false) != -1 ? forField : localField;
        return ForeignCurrencyColumn.nvl(row.getBigDecimal(field));
    }

    private BigDecimal price(BigDecimal amount, BigDecimal qty, Long unitId) {
        // Returning early on a zero quantity avoids the ArithmeticException that divide would
        // throw on a zero divisor.
        if (qty.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // Without a unit id or a cached unit, the price uses two decimals and half-up rounding.
        // Otherwise it uses the unit's "precision" as the scale and parses "precisionaccount" as
        // an int rounding mode; a non-numeric value there makes parseInt throw
        // NumberFormatException.
        DynamicObject unit = unitId == null ? null : context.getUnitFromCache(unitId);
        int precision = unit == null ? 2 : unit.getInt("precision");
        int roundingMode = unit == null ? BigDecimal.ROUND_HALF_UP : Integer.parseInt(unit.getString("precisionaccount"));
        // abs keeps the price non-negative when the amount or the quantity is negative. For
        // example, -50 over 4 at scale 2 gives -12.50, which becomes 12.50.
        return amount.divide(qty, precision, roundingMode).abs();
    }
}
