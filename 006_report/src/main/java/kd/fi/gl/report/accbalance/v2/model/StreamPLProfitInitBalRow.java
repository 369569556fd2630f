package kd.fi.gl.report.accbalance.v2.model;

import java.math.BigDecimal;

import kd.bos.algo.Row;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;

/**
 * Books the same adjusted year figures as its parent to the organization's profit account,
 * returned by the context for the row's "org", with the signs reversed. The end figures negate the
 * parent's result. Because the inherited begin getters call getEndQty and its siblings, they flip
 * too. The year debit and credit sides are swapped.
 */
public class StreamPLProfitInitBalRow extends StreamPLInitBalRow{

    public StreamPLProfitInitBalRow(Row streamRow, AccBalQueryContext context) {
        super(streamRow, context);
    }

    @Override
    public long getAccountMid() {
        return context.getProfitAcct(streamRow.getLong("org"));
    }

    @Override
    public BigDecimal getEndQty() {
        // Example: a parent end of -50 becomes 50 here, and so does the inherited begin figure.
        return super.getEndQty().negate();
    }

    @Override
    public BigDecimal getEndFor() {
        return super.getEndFor().negate();
    }

    @Override
    public BigDecimal getEndLocal() {
        return super.getEndLocal().negate();
    }

    @Override
    public BigDecimal getYearDebitQty() {
        // Swapping sides keeps the parent's queryYearAmount check, so both year sides are still
        // zero when it is off.
        return super.getYearCreditQty();
    }

    @Override
    public BigDecimal getYearDebitFor() {
        return super.getYearCreditFor();
    }

    @Override
    public BigDecimal getYearDebitLocal() {
        return super.getYearCreditLocal();
    }

    @Override
    public BigDecimal getYearCreditQty() {
        return super.getYearDebitQty();
    }

    @Override
    public BigDecimal getYearCreditFor() {
        return super.getYearDebitFor();
    }

    @Override
    public BigDecimal getYearCreditLocal() {
        return super.getYearDebitLocal();
    }
}
