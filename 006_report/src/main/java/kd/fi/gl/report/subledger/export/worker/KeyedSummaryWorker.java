package kd.fi.gl.report.subledger.export.worker;

import java.util.List;

import kd.fi.gl.report.subledger.export.SubLedgerRow;

/**
 * A summary worker whose product sums the rows of one row type with the same key: the product is
 * written out as soon as a row of another type or another key arrives.
 */
abstract class KeyedSummaryWorker extends SubLedgerSummaryWorker {

    /** The key the summed rows share. */
    protected abstract List<Object> key(SubLedgerRow row);

    /** The row type that is summed into the product. */
    protected abstract String consumedType();

    @Override
    public boolean needOutputCurrent(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
        if (currentProduct == null) {
            return false;
        }
        // The product is written out when the next row is of another type or has a different key.
        // Key lists are compared element by element, so the product must carry the same key fields
        // as the rows summed into it.
        return !SummaryRows.isType(nextGoods, consumedType()) || !key(currentProduct).equals(key(nextGoods));
    }

    @Override
    public boolean needConsumeNext(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
        // Rows of the summed type are only consumed into an existing product; without one,
        // createNextProduct decides.
        return currentProduct != null && SummaryRows.isType(nextGoods, consumedType());
    }
}
