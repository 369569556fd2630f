/*
 * Records one change to account balances: besides the inherited debit and credit amounts it keeps
 * begin, end, year-to-date debit and year-to-date credit totals, each in foreign currency, local
 * currency and quantity. add and subtract fold another log into this one field by field, negate
 * flips every sign, and isZero reports whether all amounts, inherited ones included, compare equal
 * to zero. Each override calls the BalanceLog version first, so the inherited fields are combined
 * before the ones declared here.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;

/**
 * Every amount starts at BigDecimal.ZERO, so a freshly built instance can serve as an accumulator:
 * adding logs into it yields their sum without any starting value to set.
 */
public class AcctBalanceLog extends BalanceLog{
    private BigDecimal beginFor = BigDecimal.ZERO;
    private BigDecimal beginLocal = BigDecimal.ZERO;
    private BigDecimal beginQty = BigDecimal.ZERO;

    private BigDecimal endFor = BigDecimal.ZERO;
    private BigDecimal endLocal = BigDecimal.ZERO;
    private BigDecimal endQty = BigDecimal.ZERO;

    /**
     * Year-to-date debit and credit totals are kept apart from the period debit and credit amounts
     * inherited from BalanceLog.
     */
    private BigDecimal yearDebitFor = BigDecimal.ZERO;
    private BigDecimal yearDebitLocal = BigDecimal.ZERO;
    private BigDecimal yearDebitQty = BigDecimal.ZERO;

    private BigDecimal yearCreditFor = BigDecimal.ZERO;
    private BigDecimal yearCreditLocal = BigDecimal.ZERO;
    private BigDecimal yearCreditQty = BigDecimal.ZERO;

    @Override
    public void add(Log log){
        // As in subtract, the inherited add runs for any Log. The fields declared here change only
        // when the argument is an AcctBalanceLog.
        super.add(log);
        if (log instanceof AcctBalanceLog){
            AcctBalanceLog data = (AcctBalanceLog) log;
                // Each field adds on its own and the argument is not modified: with beginFor 100
                // here and -40 in data, beginFor becomes 60.
                beginFor = beginFor.add(data.beginFor);
                beginLocal = beginLocal.add(data.beginLocal);
                beginQty = beginQty.add(data.beginQty);

                endFor = endFor.add(data.endFor);
                endLocal = endLocal.add(data.endLocal);
                endQty = endQty.add(data.endQty);

                yearDebitFor = yearDebitFor.add(data.yearDebitFor);
                yearDebitLocal = yearDebitLocal.add(data.yearDebitLocal);
                yearDebitQty = yearDebitQty.add(data.yearDebitQty);
                yearCreditFor = yearCreditFor.add(data.yearCreditFor);
                yearCreditLocal = yearCreditLocal.add(data.yearCreditLocal);
                yearCreditQty = yearCreditQty.add(data.yearCreditQty);
        }
    }

    @Override
    public void subtract(Log log){
        super.subtract(log);
        if (log instanceof AcctBalanceLog) {
            AcctBalanceLog data = (AcctBalanceLog) log;
            // Subtraction mirrors add: beginFor 100 minus data's 30 leaves 70, so adding and then
            // subtracting the same log restores the starting values of these fields.
            beginFor = beginFor.subtract(data.beginFor);
            beginLocal = beginLocal.subtract(data.beginLocal);
            beginQty = beginQty.subtract(data.beginQty);

            endFor = endFor.subtract(data.endFor);
            endLocal = endLocal.subtract(data.endLocal);
            endQty = endQty.subtract(data.endQty);

            yearDebitFor = yearDebitFor.subtract(data.yearDebitFor);
            yearDebitLocal = yearDebitLocal.subtract(data.yearDebitLocal);
            yearDebitQty = yearDebitQty.subtract(data.yearDebitQty);

            yearCreditFor = yearCreditFor.subtract(data.yearCreditFor);
            yearCreditLocal = yearCreditLocal.subtract(data.yearCreditLocal);
            yearCreditQty = yearCreditQty.subtract(data.yearCreditQty);
        }
    }

    @Override
    public void negate(){
        // The inherited amounts flip first, then each of the twelve amounts declared here, so 25
        // becomes -25 and zero stays zero.
        super.negate();
        beginFor = beginFor.negate();
        beginLocal = beginLocal.negate();
        beginQty = beginQty.negate();

        endFor = endFor.negate();
        endLocal = endLocal.negate();
        endQty = endQty.negate();

        yearDebitFor = yearDebitFor.negate();
        yearDebitLocal = yearDebitLocal.negate();
        yearDebitQty = yearDebitQty.negate();

        yearCreditFor = yearCreditFor.negate();
        yearCreditLocal = yearCreditLocal.negate();
        yearCreditQty = yearCreditQty.negate();
    }

    private void negate(BigDecimal[] fields){
        for (BigDecimal field : fields) {
            field = field.negate();
        }
    }

	public BigDecimal getBeginFor() {
		return beginFor;
	}

	public void setBeginFor(BigDecimal beginFor) {
		this.beginFor = beginFor;
	}

	public BigDecimal getBeginLocal() {
		return beginLocal;
	}

	public void setBeginLocal(BigDecimal beginLocal) {
		this.beginLocal = beginLocal;
	}

	public BigDecimal getBeginQty() {
		return beginQty;
	}

	public void setBeginQty(BigDecimal beginQty) {
		this.beginQty = beginQty;
	}

	public BigDecimal getEndFor() {
		return endFor;
	}

	public void setEndFor(BigDecimal endFor) {
		this.endFor = endFor;
	}

	public BigDecimal getEndLocal() {
		return endLocal;
	}

	public void setEndLocal(BigDecimal endLocal) {
		this.endLocal = endLocal;
	}

	public BigDecimal getEndQty() {
		return endQty;
	}

	public void setEndQty(BigDecimal endQty) {
		this.endQty = endQty;
	}

	public BigDecimal getYearDebitFor() {
		return yearDebitFor;
	}

	public void setYearDebitFor(BigDecimal yearDebitFor) {
		this.yearDebitFor = yearDebitFor;
	}

	public BigDecimal getYearDebitLocal() {
		return yearDebitLocal;
	}

	public void setYearDebitLocal(BigDecimal yearDebitLocal) {
		this.yearDebitLocal = yearDebitLocal;
	}

	public BigDecimal getYearDebitQty() {
		return yearDebitQty;
	}

	public void setYearDebitQty(BigDecimal yearDebitQty) {
		this.yearDebitQty = yearDebitQty;
	}

	public BigDecimal getYearCreditFor() {
		return yearCreditFor;
	}

	public void setYearCreditFor(BigDecimal yearCreditFor) {
		this.yearCreditFor = yearCreditFor;
	}

	public BigDecimal getYearCreditLocal() {
		return yearCreditLocal;
	}

	public void setYearCreditLocal(BigDecimal yearCreditLocal) {
		this.yearCreditLocal = yearCreditLocal;
	}

	public BigDecimal getYearCreditQty() {
		return yearCreditQty;
	}

	public void setYearCreditQty(BigDecimal yearCreditQty) {
		this.yearCreditQty = yearCreditQty;
	}

    /**
     * Short-circuits on the inherited check, so the twelve fields here are tested only when the
     * BalanceLog amounts and map are zero. compareTo is used rather than equals, so a value such
     * as 0.00, whose scale differs from ZERO, still counts as zero.
     */
    public boolean isZero(){
        return super.isZero() && isZero(beginFor, beginLocal, beginQty,
                endFor, endLocal, endQty,
                yearDebitFor, yearDebitLocal,yearDebitQty,
                yearCreditFor, yearCreditLocal, yearCreditQty);
    }

    /**
     * Returns false at the first field that is not numerically zero and true when none is,
     * including when called with no arguments.
     */
    private boolean isZero(BigDecimal... fields){
		for (BigDecimal field : fields) {
			if (BigDecimal.ZERO.compareTo(field) != 0)
				return false;
		}
		return true;
    }

	/**
	 * Of the amounts declared here only beginFor and beginLocal are printed; the inherited text
	 * follows the closing brace.
	 */
	public String toString() {
		return "AcctBalanceLog{" +
                "beginFor=" + beginFor +
				", beginLocal=" + beginLocal +
				'}' + super.toString();
	}
}
