/*
 * Base for subledger summary workers. It resolves column indexes and display flags from the
 * current SubLedgerQueryContext's RowMeta when an instance is constructed, so the context must
 * already be set then. Its default consumeGoods adds a detail row's debit and credit amounts into
 * the current product and increments detailcount. It also lazily builds the dimension and
 * copy-field lists from the column managers, and checks whether two rows share every base
 * dimension. Optional columns are resolved without failing, and the checks against -1 treat them
 * as absent.
 */
package kd.fi.gl.report.subledger.export.worker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.RowMeta;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;
import kd.fi.gl.report.subledger.export.cms.SubLedgerColumnManager;

public abstract class SubLedgerSummaryWorker extends AbstractSummaryWorker<SubLedgerRow, SubLedgerRow> {

    /**
     * Built on first use and then cached, so column-manager changes made after that first call are
     * not seen.
     */
    private List<String> baseDimensionColumns;
    private List<String> copyFields;

    /**
     * Local amounts are always summed. Foreign amounts are summed only when both foreign columns
     * exist, and quantities only when the quantity summary is shown.
     */
    @Override
    public void consumeGoods(SubLedgerRow current, SubLedgerRow nextDetailRow) {
        current.setValue(debitLocalIndex, current.getBigDecimal(debitLocalIndex).add(nextDetailRow.getBigDecimal(debitLocalIndex)));
        current.setValue(creditLocalIndex, current.getBigDecimal(creditLocalIndex).add(nextDetailRow.getBigDecimal(creditLocalIndex)));

        if (debitForIndex != -1 && creditForIndex != -1) {
            current.setValue(debitForIndex, current.getBigDecimal(debitForIndex).add(nextDetailRow.getBigDecimal(debitForIndex)));
            current.setValue(creditForIndex, current.getBigDecimal(creditForIndex).add(nextDetailRow.getBigDecimal(creditForIndex)));
        }

        if (isShowQtySum) {
            current.setValue(debitQtyIndex, current.getBigDecimal(debitQtyIndex).add(nextDetailRow.getBigDecimal(debitQtyIndex)));
            current.setValue(creditQtyIndex, current.getBigDecimal(creditQtyIndex).add(nextDetailRow.getBigDecimal(creditQtyIndex)));
        }

        // Counts how many detail rows have been folded into the product.
        current.setValue(detailCountIndex, current.getInteger(detailCountIndex) + 1);
    }

    protected final List<String> getDimensionColumns() {
        if (baseDimensionColumns == null) {
            baseDimensionColumns = new LinkedList<>();
            // Each column manager appends its own dimension fields, so the list follows the
            // context's manager order.
            for (SubLedgerColumnManager cm : SubLedgerQueryContext.getCurrent().getCms()) {
                cm.addDimensionFields(baseDimensionColumns);
            }
        }
        return baseDimensionColumns;
    }

    /**
     * Fields carried onto a summary row alongside the dimension columns.
     */
    private static final List<String> baseCopyFields =
            Arrays.asList("orgname",
                    "accountname",
                    "basecurrency",
                    "accountmasterid");

    protected final List<String> getCopyFields() {
        if (copyFields == null) {
            copyFields = new ArrayList<>(baseCopyFields);
            copyFields.addAll(getDimensionColumns());
            // currencyrptid is copied only when the report currency is shown.
            if (context.getStateChart().showReportCurrency()) {
                copyFields.add("currencyrptid");
            }
        }
        return copyFields;
    }

    /**
     * True only if every base dimension is equal, and true for an empty dimension list. A null
     * value on either side is logged and raises IllegalStateException instead of counting as a
     * mismatch.
     */
    protected boolean isBaseDimensionMatched(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
        List<String> baseDims = getDimensionColumns();
        return baseDims.stream()
                .allMatch(column -> {
                    Object o1 = currentProduct.get(column);
                    Object o2 = nextGoods.get(column);
                    if (o1 == null || o2 == null) {
                        logger.warn(String.format("%s caught empty base dimension with cur[%s] next[%s].", this.getClass().getSimpleName(), currentProduct, nextGoods));
                        throw new IllegalStateException("caught empty base dimension.");
                    }
                    return Objects.equals(o1, o2);
                });
    }

    @Override
    public boolean isEnable() {
        return true;
    }

    /**
     * These initializers run in declaration order, so context, stateChart and rowMeta must stay
     * above the index fields that read them.
     */
    protected final SubLedgerQueryContext context = SubLedgerQueryContext.getCurrent();
    protected final SubLedgerQueryContext.QueryStateChart stateChart = context.getStateChart();
    protected final RowMeta rowMeta = context.getRowMeta();
    protected final int dcIndex = rowMeta.getFieldIndex("dc");
    /**
     * Indexes resolved with the false argument are optional columns. Code elsewhere compares them
     * with -1 before use.
     */
    protected final int localRateIndex = rowMeta.getFieldIndex("localrate", false);
    protected final int rowTypeIndex = rowMeta.getFieldIndex("rowtype");
    protected final int detailCountIndex = rowMeta.getFieldIndex("detailcount");

    // 本币信息
    protected final int creditLocalIndex = rowMeta.getFieldIndex("creditlocal");
    protected final int debitLocalIndex = rowMeta.getFieldIndex("debitlocal");
    protected final int endLocalIndex = rowMeta.getFieldIndex("endlocal");

    // 原币信息
    protected final int creditForIndex = rowMeta.getFieldIndex("creditfor", false);
    protected final int debitForIndex = rowMeta.getFieldIndex("debitfor", false);
    protected final int endForIndex = rowMeta.getFieldIndex("endfor", false);

    protected final int endRptIndex = rowMeta.getFieldIndex("endrpt", false);

    // 数量信息
    protected final boolean isShowQty = context.getStateChart().showQty();
    protected final boolean isShowQtySum = context.getStateChart().showQtySummary();
    protected final boolean isShowRpt = context.getStateChart().showReportCurrency();
    protected final int creditQtyIndex = rowMeta.getFieldIndex("creditqty", false);
    protected final int debitQtyIndex = rowMeta.getFieldIndex("debitqty", false);
    protected final int endQtyIndex = rowMeta.getFieldIndex("endqty", false);

    // 单价信息
    protected final int creditPriceIndex = rowMeta.getFieldIndex("creditprice", false);
    protected final int debitPriceIndex = rowMeta.getFieldIndex("debitprice", false);
    protected final int endPriceIndex = rowMeta.getFieldIndex("endprice", false);




}
