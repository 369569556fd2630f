/*
 * Holds one balance-report row: quantity, original, local and report-currency amounts for opening,
 * period debit and credit, year debit and credit, and closing, plus its place in the row tree and
 * display flags. Rows come from create, which draws a row id from the query context. The add
 * methods then sum inputs into fields that start at zero. Organisation, account, currency, unit
 * and assist ids are not stored on the row but read through its BalSumGroup and BalDetailGroup.
 * Report-currency amounts are either added directly or converted from the matching local amount
 * with a RateBean. Year-opening values are derived from closing and year totals on first read and
 * then cached.
 */
package kd.fi.gl.report.accbalance.v2.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.vo.RateBean;

public class BalanceRow implements IBalanceRow, Serializable {
	private static final long serialVersionUID = 8028656156612308683L;
	/**
	 * Zero until create or setRowId assigns one, so a row built with the plain constructor keeps
	 * the value that pid uses to mean the root.
	 */
	private int rowId = 0;
	private int pid = 0;// 父节点的rowId，0为根节点
	private boolean sumRow = false;// 合计行置为true
	private RowType rowType = RowType.DEFAULT;
	/**
	 * Both groups start as EMPTY rather than null, so the delegating id getters below work on a
	 * fresh row; a setter given null would break them.
	 */
	private BalSumGroup balSumGroup = BalSumGroup.EMPTY;
	private BalDetailGroup balDetailGroup = BalDetailGroup.EMPTY;

	/**
	 * No initialiser, so it is 0 until setLocalCurr is called.
	 */
	private long localCurr;
	private String orgLongNum = "";// 分录默认为空
	private String acctLongNum = "";// 分录默认为空
	/**
	 * Summed through addCount alongside the amounts; getCount exposes it through IBalanceRow.
	 */
	private int count = 0;
	private int orgLevel = 0;
	private BigDecimal beginLocal = BigDecimal.ZERO;
	private BigDecimal debitLocal = BigDecimal.ZERO;
	private BigDecimal creditLocal = BigDecimal.ZERO;
	private BigDecimal yearDebitLocal = BigDecimal.ZERO;
	private BigDecimal yearCreditLocal = BigDecimal.ZERO;
	private BigDecimal endLocal = BigDecimal.ZERO;

	private BigDecimal beginFor = BigDecimal.ZERO;
	private BigDecimal debitFor = BigDecimal.ZERO;
	private BigDecimal creditFor = BigDecimal.ZERO;
	private BigDecimal yearDebitFor = BigDecimal.ZERO;
	private BigDecimal yearCreditFor = BigDecimal.ZERO;
	private BigDecimal endFor = BigDecimal.ZERO;

	private BigDecimal beginQty = BigDecimal.ZERO;
	private BigDecimal debitQty = BigDecimal.ZERO;
	private BigDecimal creditQty = BigDecimal.ZERO;
	private BigDecimal yearDebitQty = BigDecimal.ZERO;
	private BigDecimal yearCreditQty = BigDecimal.ZERO;
	private BigDecimal endQty = BigDecimal.ZERO;

	private BigDecimal beginRpt = BigDecimal.ZERO;
	private BigDecimal debitRpt = BigDecimal.ZERO;
	private BigDecimal creditRpt = BigDecimal.ZERO;
	private BigDecimal yearDebitRpt = BigDecimal.ZERO;
	private BigDecimal yearCreditRpt = BigDecimal.ZERO;
	private BigDecimal endRpt = BigDecimal.ZERO;
	/**
	 * Null means not yet computed; each getYearBeginXxx fills its field on the first call and
	 * returns that same value afterwards, even if later adds change the inputs.
	 */
	private BigDecimal yearBeginQty = null;
	private BigDecimal yearBeginFor = null;
	private BigDecimal yearBeginLocal = null;
	private BigDecimal yearBeginRpt = null;
	private String accountDc="0";
	/**
	 * An unset level is Integer.MAX_VALUE, not 0, so it cannot be mistaken for a real level set by
	 * setAccountLevel.
	 */
	private int accountLevel = Integer.MAX_VALUE;

	// 展示相关，这部分不该放到数据对象上
	private boolean detailOrg = false;
	private boolean detailSumRow = false;
	private boolean leafAcctRow = false;// 末级科目
	// 是否是联查数据
	private boolean link = true;
	private boolean detailRow = false;// 是否明细行

	/**
	 * Draws the next id from the context, so each row made here gets whatever sequence the context
	 * keeps; rows made with new BalanceRow() stay at id 0.
	 */
	public static BalanceRow create(AccBalQueryContext context) {
		BalanceRow newRow = new BalanceRow();
		newRow.setRowId(context.nextRowId());
		return newRow;
	}

	public BalSumGroup getBalSumGroup() {
		return balSumGroup;
	}

	public void setBalSumGroup(BalSumGroup balSumGroup) {
		this.balSumGroup = balSumGroup;
	}

	public BalDetailGroup getBalDetailGroup() {
		return balDetailGroup;
	}

	public void setBalDetailGroup(BalDetailGroup balDetailGroup) {
		this.balDetailGroup = balDetailGroup;
	}

	/**
	 * Delegates to the sum group, so the result changes when setBalSumGroup replaces it; on an
	 * EMPTY group it returns whatever EMPTY holds.
	 */
	@JsonIgnore
	public long getOrgId() {
		return balSumGroup.getOrgId();
	}

	@JsonIgnore
	public long getAccountMid() {
		return balSumGroup.getAccountId();
	}

	@JsonIgnore
	public long getCurrencyId() {
		return balSumGroup.getCurrencyId();
	}

	@JsonIgnore
	public long getMeasureUnit() {
		return balDetailGroup.getMeasureUnit();
	}

	@JsonIgnore
	public long getAssgrpId() {
		return balDetailGroup.getAssgrpId();
	}

	@JsonIgnore
	public long[] getComAssistIds() {
		return balDetailGroup.getComAssistIds();
	}

	@Override
	public BigDecimal getBeginQty() {
		return beginQty;
	}

	/**
	 * Each add replaces the field with a new BigDecimal sum, and BigDecimal.add throws
	 * NullPointerException on a null argument, so callers must pass zero rather than null for a
	 * missing amount. The same holds for every add method in this class.
	 */
	public void addBeginQty(BigDecimal beginQty) {
		this.beginQty = this.beginQty.add(beginQty);
	}

	@Override
	public BigDecimal getBeginFor() {
		return beginFor;
	}

	public void addBeginFor(BigDecimal beginFor) {
		this.beginFor = this.beginFor.add(beginFor);
	}

	@Override
	public BigDecimal getBeginLocal() {
		return beginLocal;
	}

	public void addBeginLocal(BigDecimal beginLocal) {
		this.beginLocal = this.beginLocal.add(beginLocal);
	}

	@Override
	public BigDecimal getDebitQty() {
		return debitQty;
	}

	public void addDebitQty(BigDecimal debitQty) {
		this.debitQty = this.debitQty.add(debitQty);
	}

	@Override
	public BigDecimal getDebitFor() {
		return debitFor;
	}

	public void addDebitFor(BigDecimal debitFor) {
		this.debitFor = this.debitFor.add(debitFor);
	}

	@Override
	public BigDecimal getDebitLocal() {
		return debitLocal;
	}

	public void addDebitLocal(BigDecimal debitLocal) {
		this.debitLocal = this.debitLocal.add(debitLocal);
	}

	@Override
	public BigDecimal getCreditQty() {
		return creditQty;
	}

	public void addCreditQty(BigDecimal creditQty) {
		this.creditQty = this.creditQty.add(creditQty);
	}

	@Override
	public BigDecimal getCreditFor() {
		return creditFor;
	}

	public void addCreditFor(BigDecimal creditFor) {
		this.creditFor = this.creditFor.add(creditFor);
	}

	@Override
	public BigDecimal getCreditLocal() {
		return creditLocal;
	}

	public void addCreditLocal(BigDecimal creditLocal) {
		this.creditLocal = this.creditLocal.add(creditLocal);
	}

	@Override
	public BigDecimal getEndQty() {
		return endQty;
	}

	/**
	 * Closing amounts feed getYearBeginQty, so all closing and year additions must be done before
	 * the first read of the year-opening value, or the cached figure will be stale.
	 */
	public void addEndQty(BigDecimal endQty) {
		this.endQty = this.endQty.add(endQty);
	}

	@Override
	public BigDecimal getEndFor() {
		return endFor;
	}

	public void addEndFor(BigDecimal endFor) {
		this.endFor = this.endFor.add(endFor);
	}

	@Override
	public BigDecimal getEndLocal() {
		return endLocal;
	}

	public void addEndLocal(BigDecimal endLocal) {
		this.endLocal = this.endLocal.add(endLocal);
	}

	@Override
	public BigDecimal getYearDebitQty() {
		return yearDebitQty;
	}

	public void addYearDebitQty(BigDecimal yearDebitQty) {
		this.yearDebitQty = this.yearDebitQty.add(yearDebitQty);
	}

	@Override
	public BigDecimal getYearDebitFor() {
		return yearDebitFor;
	}

	public void addYearDebitFor(BigDecimal yearDebitFor) {
		this.yearDebitFor = this.yearDebitFor.add(yearDebitFor);
	}

	@Override
	public BigDecimal getYearDebitLocal() {
		return yearDebitLocal;
	}

	public void addYearDebitLocal(BigDecimal yearDebitLocal) {
		this.yearDebitLocal = this.yearDebitLocal.add(yearDebitLocal);
	}

	@Override
	public BigDecimal getYearCreditQty() {
		return yearCreditQty;
	}

	public void addYearCreditQty(BigDecimal yearCreditQty) {
		this.yearCreditQty = this.yearCreditQty.add(yearCreditQty);
	}

	@Override
	public BigDecimal getYearCreditFor() {
		return yearCreditFor;
	}

	public void addYearCreditFor(BigDecimal yearCreditFor) {
		this.yearCreditFor = this.yearCreditFor.add(yearCreditFor);
	}

	@Override
	public BigDecimal getYearCreditLocal() {
		return yearCreditLocal;
	}

	public void addYearCreditLocal(BigDecimal yearCreditLocal) {
		this.yearCreditLocal = this.yearCreditLocal.add(yearCreditLocal);
	}

	@Override
	public String toString() {
		// The JSON form comes from GLUtil.toJsonStr.
		return GLUtil.toJsonStr(this);
	}

	public String getOrgLongNum() {
		return orgLongNum;
	}

	public void setOrgLongNum(String orgLongNum) {
		this.orgLongNum = orgLongNum;
	}

	public String getAcctLongNum() {
		return acctLongNum;
	}

	public void setAcctLongNum(String acctLongNum) {
		this.acctLongNum = acctLongNum;
	}

	public int getRowId() {
		return rowId;
	}

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public boolean isSumRow() {
		return sumRow;
	}

	public void setSumRow(boolean sumRow) {
		this.sumRow = sumRow;
	}

	public boolean isDetailOrg() {
		return detailOrg;
	}

	public void setDetailOrg(boolean detailOrg) {
		this.detailOrg = detailOrg;
	}

	public boolean isDetailSumRow() {
		return detailSumRow;
	}

	public void setDetailSumRow(boolean detailSumRow) {
		this.detailSumRow = detailSumRow;
	}

	public boolean isLeafAcctRow() {
		return leafAcctRow;
	}

	public void setLeafAcctRow(boolean leafAcctRow) {
		this.leafAcctRow = leafAcctRow;
	}
	//年初数 = 期末数 - (本年借方 - 本年贷方)，首次取值时计算并缓存
	public BigDecimal getYearBeginQty() {
		// Example: closing 100, year debit 30, year credit 10 gives 100 - (30 - 10) = 80.
		if (yearBeginQty == null) {
			yearBeginQty = getEndQty().subtract(getYearDebitQty().subtract(getYearCreditQty()));
		}
		return yearBeginQty;
	}

	public BigDecimal getYearBeginFor() {
		if (yearBeginFor == null) {
			yearBeginFor = getEndFor().subtract(getYearDebitFor().subtract(getYearCreditFor()));
		}
		return yearBeginFor;
	}

	public BigDecimal getYearBeginLocal() {
		if (yearBeginLocal == null) {
			yearBeginLocal = getEndLocal().subtract(getYearDebitLocal().subtract(getYearCreditLocal()));
		}
		return yearBeginLocal;
	}

	/**
	 * Uses the report-currency closing and year totals, so these must be set by the setXxxRpt or
	 * addXxxRpt methods before the first call; otherwise the zero defaults are cached.
	 */
	public BigDecimal getYearBeginRpt() {
		if (yearBeginRpt == null) {
			yearBeginRpt = getEndRpt().subtract(getYearDebitRpt().subtract(getYearCreditRpt()));
		}
		return yearBeginRpt;
	}

	public String getAccountDc() {
		return accountDc;
	}

	public void setAccountDc(String accountDc) {
		this.accountDc = accountDc;
	}

	public RowType getRowType() {
		return rowType;
	}

	public void setRowType(RowType rowType) {
		this.rowType = rowType;
	}

	public BigDecimal getBeginRpt() {
		return beginRpt;
	}

	public void addBeginRpt(BigDecimal beginRpt) {
		this.beginRpt = this.beginRpt.add(beginRpt);
	}

	/**
	 * Overwrites the report amount, unlike addBeginRpt, and uses only the local amount present at
	 * call time. A direct rate multiplies then rounds to the rate precision with HALF_UP;
	 * otherwise it divides at that precision. Example: local 100, rate 6.5, precision 2: direct
	 * gives 650.00, indirect gives 100 / 6.5 = 15.3846… rounded to 15.38. On the divide path a
	 * zero rate makes BigDecimal.divide throw ArithmeticException.
	 */
	public void setBeginRpt(RateBean rate) {
		BigDecimal localB = getBeginLocal();
		this.beginRpt = rate.isDirect() ?  localB.multiply(rate.getRateVal()).setScale(rate.getPrecision(), RoundingMode.HALF_UP) : localB.divide(rate.getRateVal(), rate.getPrecision(), RoundingMode.HALF_UP);
	}

	public BigDecimal getDebitRpt() {
		return debitRpt;
	}

	public void addDebitRpt(BigDecimal debitRpt) {
		this.debitRpt = this.debitRpt.add(debitRpt);
	}

	/**
	 * Same conversion as setBeginRpt, applied to the local period debit.
	 */
	public void setDebitRpt(RateBean rate) {
		BigDecimal localB = getDebitLocal();
		this.debitRpt = rate.isDirect() ?  localB.multiply(rate.getRateVal()).setScale(rate.getPrecision(), RoundingMode.HALF_UP) : localB.divide(rate.getRateVal(), rate.getPrecision(), RoundingMode.HALF_UP);
	}

	public BigDecimal getCreditRpt() {
		return creditRpt;
	}

	public void addCreditRpt(BigDecimal creditRpt) {
		this.creditRpt = this.creditRpt.add(creditRpt);
	}

	public void setCreditRpt(RateBean rate) {
		BigDecimal localB = getCreditLocal();
		this.creditRpt = rate.isDirect() ?  localB.multiply(rate.getRateVal()).setScale(rate.getPrecision(), RoundingMode.HALF_UP) : localB.divide(rate.getRateVal(), rate.getPrecision(), RoundingMode.HALF_UP);
	}

	public BigDecimal getYearDebitRpt() {
		return yearDebitRpt;
	}

	public void addYearDebitRpt(BigDecimal yearDebitRpt) {
		this.yearDebitRpt = this.yearDebitRpt.add(yearDebitRpt);
	}

	public void setYearDebitRpt(RateBean rate) {
		BigDecimal localB = getYearDebitLocal();
		this.yearDebitRpt = rate.isDirect() ?  localB.multiply(rate.getRateVal()).setScale(rate.getPrecision(), RoundingMode.HALF_UP) : localB.divide(rate.getRateVal(), rate.getPrecision(), RoundingMode.HALF_UP);
	}

	public BigDecimal getYearCreditRpt() {
		return yearCreditRpt;
	}

	public void addYearCreditRpt(BigDecimal yearCreditRpt) {
		this.yearCreditRpt = this.yearCreditRpt.add(yearCreditRpt);
	}

	public void setYearCreditRpt(RateBean rate) {
		BigDecimal localB = getYearCreditLocal();
		this.yearCreditRpt = rate.isDirect() ?  localB.multiply(rate.getRateVal()).setScale(rate.getPrecision(), RoundingMode.HALF_UP) : localB.divide(rate.getRateVal(), rate.getPrecision(), RoundingMode.HALF_UP);
	}

	public BigDecimal getEndRpt() {
		return endRpt;
	}

	public void addEndRpt(BigDecimal endRpt) {
		this.endRpt = this.endRpt.add(endRpt);
	}
	/**
	 * Each report amount is converted and rounded on its own, so getYearBeginRpt, computed from
	 * these rounded parts, can differ by rounding from converting the local year-opening amount
	 * directly.
	 */
	public void setEndRpt(RateBean rate) {
		BigDecimal localB = getEndLocal();
		this.endRpt = rate.isDirect() ?  localB.multiply(rate.getRateVal()).setScale(rate.getPrecision(), RoundingMode.HALF_UP) : localB.divide(rate.getRateVal(), rate.getPrecision(), RoundingMode.HALF_UP);
	}

	public int getAccountLevel() {
		return accountLevel;
	}

	public void setAccountLevel(int accountLevel) {
		this.accountLevel = accountLevel;
	}

	@Override
	public int getCount() {
		return count;
	}

	public void addCount(int count) {
		this.count += count;
	}

	public int getOrgLevel() {
		return orgLevel;
	}

	public void setOrgLevel(int orgLevel) {
		this.orgLevel = orgLevel;
	}

	public boolean isLink() {
		return link;
	}

	public void setLink(boolean link) {
		this.link = link;
	}

	public long getLocalCurr() {
		return localCurr;
	}

	public void setLocalCurr(long localCurr) {
		this.localCurr = localCurr;
	}

	public boolean isDetailRow() {
		return detailRow;
	}

	public void setDetailRow(boolean detailRow) {
		this.detailRow = detailRow;
	}

}
