/*
 * Base for totals that keep debit and credit sums apart for each key combination. Subclasses
 * choose through getAmount which amount of an entry is summed, and also report its field and
 * precision.
 */
package kd.fi.gl.voucher.util;

import kd.fi.gl.business.vo.voucher.Amount;
import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.util.AmountDimensionalMap;

public abstract class AmountAggregator {
    private final AmountDimensionalMap<Object> debitTotal = new AmountDimensionalMap();
    private final AmountDimensionalMap<Object> creditTotal = new AmountDimensionalMap();

    /**
     * Each call adds the entry's debit and credit into the two separate totals under the same
     * keys, so repeated keys accumulate.
     */
    public void sum(IVoucherEntry entry, Object[] keys) {
        Amount amount = this.getAmount(entry);
        this.debitTotal.accumulate(amount.getDebit(), keys);
        this.creditTotal.accumulate(amount.getCredit(), keys);
    }

    public AmountDimensionalMap<Object> getDebitTotal() {
        return this.debitTotal;
    }

    public AmountDimensionalMap<Object> getCreditTotal() {
        return this.creditTotal;
    }

    public abstract Amount getAmount(IVoucherEntry entry);

    public abstract AmountField getField();

    public abstract int getAmtPrecision();
}
