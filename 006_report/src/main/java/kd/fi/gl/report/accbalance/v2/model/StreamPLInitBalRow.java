/*
 * Turns a row's year-to-date columns, less their "yearprofit" portions, into an opening entry with
 * no period movement. The private getOri helpers compute each adjusted year debit or credit. End
 * is the negated difference of those helpers, and begin returns end unchanged. Year totals are the
 * negated helpers, and only when the context asks for init-year amounts. Debit, credit and count
 * are always zero.
 */
package kd.fi.gl.report.accbalance.v2.model;

import java.math.BigDecimal;

import kd.bos.algo.Row;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;

public class StreamPLInitBalRow extends AbstractStreamBalRow {

    /**
     * Read once from the context. It gates only the year-to-date getters; begin and end figures
     * are produced either way.
     */
    private final boolean queryYearAmount;

    public StreamPLInitBalRow(Row streamRow, AccBalQueryContext context) {
        super(streamRow, context);
        this.queryYearAmount = context.isQueryInitYearAmount();
    }

    @Override
    public BigDecimal getEndQty() {
        // Example: yeardebitqty 100 less yearprofitdebitqty 20 gives 80; yearcreditqty 30 less
        // yearprofitcreditqty 0 gives 30. The end is then -(80 - 30) = -50.
        return getOriYearDebitQty().subtract(getOriYearCreditQty()).negate();
    }

    @Override
    public BigDecimal getEndFor() {
        return getOriYearDebitFor().subtract(getOriYearCreditFor()).negate();
    }

    @Override
    public BigDecimal getEndLocal() {
        return getOriYearDebitLocal().subtract(getOriYearCreditLocal()).negate();
    }

    /**
     * The row stands for no postings of its own, so it adds nothing to the count.
     */
    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public BigDecimal getBeginQty() {
        // Begin and end are equal and movements are zero, so the row shifts opening and closing by
        // the same amount.
        return getEndQty();
    }

    @Override
    public BigDecimal getBeginFor() {
        return getEndFor();
    }

    @Override
    public BigDecimal getBeginLocal() {
        return getEndLocal();
    }

    @Override
    public BigDecimal getDebitQty() {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getDebitFor() {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getDebitLocal() {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getCreditQty() {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getCreditFor() {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getCreditLocal() {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getYearDebitQty() {
        // When enabled, each side is negated on its own. With the example above this gives year
        // debit -80 and year credit -30.
        return !queryYearAmount ? BigDecimal.ZERO : getOriYearDebitQty().negate();
    }
    private BigDecimal getOriYearDebitQty(){
        return streamRow.getBigDecimal("yeardebitqty").subtract(streamRow.getBigDecimal("yearprofitdebitqty"));
    }

    @Override
    public BigDecimal getYearDebitFor() {
        return !queryYearAmount ? BigDecimal.ZERO : getOriYearDebitFor().negate();
    }
    private BigDecimal getOriYearDebitFor(){
        return streamRow.getBigDecimal("yeardebitfor").subtract(streamRow.getBigDecimal("yearprofitdebitfor"));
    }

    @Override
    public BigDecimal getYearDebitLocal() {
        return !queryYearAmount ? BigDecimal.ZERO :  getOriYearDebitLocal().negate();
    }
    private BigDecimal getOriYearDebitLocal(){
        return streamRow.getBigDecimal("yeardebitlocal").subtract(streamRow.getBigDecimal("yearprofitdebitlocal"));
    }

    @Override
    public BigDecimal getYearCreditQty() {
        return !queryYearAmount ? BigDecimal.ZERO :  getOriYearCreditQty().negate();
    }
    private BigDecimal getOriYearCreditQty(){
        return streamRow.getBigDecimal("yearcreditqty").subtract(streamRow.getBigDecimal("yearprofitcreditqty"));
    }

    @Override
    public BigDecimal getYearCreditFor() {
        return !queryYearAmount ? BigDecimal.ZERO : getOriYearCreditFor().negate();
    }
    private BigDecimal getOriYearCreditFor(){
        return streamRow.getBigDecimal("yearcreditfor").subtract(streamRow.getBigDecimal("yearprofitcreditfor"));
    }

    @Override
    public BigDecimal getYearCreditLocal() {
        return !queryYearAmount ? BigDecimal.ZERO : getOriYearCreditLocal().negate();
    }
    private BigDecimal getOriYearCreditLocal(){
        return streamRow.getBigDecimal("yearcreditlocal").subtract(streamRow.getBigDecimal("yearprofitcreditlocal"));
    }
}
