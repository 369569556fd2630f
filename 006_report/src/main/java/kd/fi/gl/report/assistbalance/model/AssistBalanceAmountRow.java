/*
 * Holds one row's balances for the assist-balance report as per-currency units. The local unit is
 * always present, while the origin and quantity units exist only when shown. The
 * reporting-currency unit exists only when a rate is given, and it is derived from local. Every
 * mutating method fans out to whichever units are present, and ventryCount travels with them. Rows
 * are combined either pairwise with merge or as a running total held in a Guava Table keyed by
 * unit name and field name, which toPlainAmount produces and mergeTotal updates.
 */
package kd.fi.gl.report.assistbalance.model;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Objects;
import java.util.Optional;

import kd.bos.exception.KDBizException;
import kd.fi.gl.enums.CurrencyType;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.vo.RateBean;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 辅助核算余额表行核心业务对象，携带<code>原币</code>，<code>本币</code>，<code>数量</code>,<code>折算值</code>的各类实体
 * 注意：相关处理方法要同步更新，因为VO对象合计需要
 */
public class AssistBalanceAmountRow implements Cloneable, Serializable {
    private static final MathContext MATCH_CONTEXT = new MathContext(4, RoundingMode.HALF_DOWN);
    /**
     * Empty when origin currency is not shown; merge and mergeTotal then skip it.
     */
    private final Optional<BalanceUnitVO> origin;
    /**
     * Always set, and the source for every rpt amount.
     */
    private final BalanceUnitVO local;
    private final Optional<BalanceUnitVO> qty;
    /**
     * Not final because _generateRpt fills it after the other units are set.
     */
    private Optional<BalanceUnitVO> rpt;
    /**
     * Summed by merge and mergeTotal, cleared by resetToZero and copied by clone.
     */
    private int ventryCount = 0;

    /**
     * Null units become empty Optionals; rpt is computed from local, so local is assigned before
     * _generateRpt runs.
     */
    public AssistBalanceAmountRow(BalanceUnitVO origin, BalanceUnitVO local, BalanceUnitVO qty, RateBean rateBean, int ventryCount) {
        this.origin = Optional.ofNullable(origin);
        this.local = local;
        this.qty = Optional.ofNullable(qty);
        this.ventryCount = ventryCount;
        _generateRpt(rateBean);
    }

    /**
     * Used by clone: takes an already built rpt instead of converting local again.
     */
    private AssistBalanceAmountRow(BalanceUnitVO origin, BalanceUnitVO local, BalanceUnitVO qty, BalanceUnitVO rpt, int ventryCount) {
        this.origin = Optional.ofNullable(origin);
        this.local = local;
        this.qty = Optional.ofNullable(qty);
        this.rpt = Optional.ofNullable(rpt);
        this.ventryCount = ventryCount;
    }

    // isShowByDC: 余额表方向计算模式 是否按照借贷方向模式,true/false
    public AssistBalanceAmountRow(boolean isShowByDC, int accountDc,
                                  boolean isShowOrigin, boolean isShowQty, RawBalanceRow balanceRow, RateBean rateBean, int ventryCount) {
        // Builds units from the raw row's for, local and qty columns; origin and qty are built
        // only when their show flags are true, while local is always built.
        if (isShowOrigin) {
            this.origin = Optional.of(new BalanceUnitVO(CurrencyType.Origin, isShowByDC, accountDc,
                    balanceRow.debitfor, balanceRow.creditfor, balanceRow.beginfor, balanceRow.endfor,
                    balanceRow.yeardebitfor, balanceRow.yearcreditfor));
        } else {
            this.origin = Optional.empty();
        }
        this.local = new BalanceUnitVO(CurrencyType.Local, isShowByDC, accountDc,
                balanceRow.debitlocal, balanceRow.creditlocal, balanceRow.beginlocal, balanceRow.endlocal,
                balanceRow.yeardebitlocal, balanceRow.yearcreditlocal);
        if (!isShowQty) {
            this.qty = Optional.empty();
        } else {
            this.qty = Optional.of(new BalanceUnitVO(CurrencyType.Qty, isShowByDC, accountDc,
                    balanceRow.debitqty, balanceRow.creditqty, balanceRow.beginqty, balanceRow.endqty,
                    balanceRow.yeardebitqty, balanceRow.yearcreditqty));
        }
        // Must follow the local assignment because rpt is derived from it.
        _generateRpt(rateBean);
        this.ventryCount = ventryCount;
    }

    /**
     * No rate means no rpt unit. Otherwise each of the ten local fields is converted through
     * RptUtil.getRptAmount, so rpt mirrors local rather than origin.
     */
    private void _generateRpt(RateBean rateBean) {
        if (null == rateBean) {
            this.rpt = Optional.empty();
        } else {
            this.rpt = Optional.of(new BalanceUnitVO(CurrencyType.Rpt));
            BalanceUnitVO rptVO = this.rpt.get();
            rptVO.setDebit(RptUtil.getRptAmount(this.local.getDebit(), rateBean));
            rptVO.setCredit(RptUtil.getRptAmount(this.local.getCredit(), rateBean));
            rptVO.setBeginDebit(RptUtil.getRptAmount(this.local.getBeginDebit(), rateBean));
            rptVO.setBeginCredit(RptUtil.getRptAmount(this.local.getBeginCredit(), rateBean));
            rptVO.setYearDebit(RptUtil.getRptAmount(this.local.getYearDebit(), rateBean));
            rptVO.setYearCredit(RptUtil.getRptAmount(this.local.getYearCredit(), rateBean));
            rptVO.setYearBeginDebit(RptUtil.getRptAmount(this.local.getYearBeginDebit(), rateBean));
            rptVO.setYearBeginCredit(RptUtil.getRptAmount(this.local.getYearBeginCredit(), rateBean));
            rptVO.setEndDebit(RptUtil.getRptAmount(this.local.getEndDebit(), rateBean));
            rptVO.setEndCredit(RptUtil.getRptAmount(this.local.getEndCredit(), rateBean));
        }
    }

    /**
     * Applies the unit-level adjustment to each present unit, rpt included.
     */
    public void autoAdjustByAmountDc() {
        if (this.origin.isPresent()) {
            this.origin.get().autoAdjustByAmountDc();
        }
        this.local.autoAdjustByAmountDc();
        if (this.qty.isPresent()) {
            this.qty.get().autoAdjustByAmountDc();
        }
        if (this.rpt.isPresent()) {
            this.rpt.get().autoAdjustByAmountDc();
        }
    }

    public void autoAdjustAmount(boolean isShowByDC, int dc) {
        if (this.origin.isPresent()) {
            this.origin.get().autoAdjustAmount(isShowByDC, dc);
        }
        this.local.autoAdjustAmount(isShowByDC, dc);
        if (this.qty.isPresent()) {
            this.qty.get().autoAdjustAmount(isShowByDC, dc);
        }
        if (this.rpt.isPresent()) {
            this.rpt.get().autoAdjustAmount(isShowByDC, dc);
        }
    }

    /**
     * Local is checked first, then origin and qty if present; rpt is not checked. Example: a zero
     * local balance, no origin and a nonzero qty balance give true.
     */
    public boolean isBalanceNotEqZero() {
        if (this.local.isBalanceNotEqZero()) {
            return true;
        } else if (this.origin.isPresent() && this.origin.get().isBalanceNotEqZero()) {
            return true;
        } else {
            return this.qty.isPresent() && this.qty.get().isBalanceNotEqZero();
        }
    }

    /**
     * Copies each present unit with its own clone and keeps ventryCount; rpt is copied, not
     * recomputed, so the copy needs no rate.
     */
    public AssistBalanceAmountRow clone() throws CloneNotSupportedException {
        BalanceUnitVO origin = this.origin.isPresent() ? this.origin.get().clone() : null;
        BalanceUnitVO local = this.local.clone();
        BalanceUnitVO qty = this.qty.isPresent() ? this.qty.get().clone() : null;
        BalanceUnitVO rpt = this.rpt.isPresent() ? this.rpt.get().clone() : null;
        return new AssistBalanceAmountRow(origin, local, qty, rpt, ventryCount);
    }

    /**
     * Negates in place and returns this row, not a new one; clone first to keep the original
     * amounts.
     */
    public AssistBalanceAmountRow negate() {
        if (this.origin.isPresent()) {
            this.origin.get().negate();
        }
        this.local.negate();
        if (this.qty.isPresent()) {
            this.qty.get().negate();
        }
        if (this.rpt.isPresent()) {
            this.rpt.get().negate();
        }
        return this;
    }

    /**
     * Zeroes each present unit and the entry count, so the row can be reused as an empty
     * accumulator.
     */
    public void resetToZero() {
        if (this.origin.isPresent()) {
            this.origin.get().resetToZero();
        }
        this.local.resetToZero();
        if (this.qty.isPresent()) {
            this.qty.get().resetToZero();
        }
        if (this.rpt.isPresent()) {
            this.rpt.get().resetToZero();
        }
        ventryCount = 0;
    }

    /**
     * Merging a row into itself is refused with BIZ_ERR, since it would double the amounts; the
     * two-argument overload does not check this.
     */
    public void merge(AssistBalanceAmountRow anotherRow) {
        if (this == anotherRow) {
            throw new KDBizException(GLErrorCode.BIZ_ERR);
        }
        this.merge(anotherRow, false);
    }

    @SdkDeprecated
    public void merge(AssistBalanceAmountRow anotherRow, boolean isSkipOriginCurrency) {
        if (this.origin.isPresent() && !isSkipOriginCurrency) {
            this.origin.get().merge(anotherRow.origin.get());
        }
        this.local.merge(anotherRow.local);
        if (this.qty.isPresent()) {
            this.qty.get().merge(anotherRow.qty.get());
        }
        if (this.rpt.isPresent()) {
            this.rpt.get().merge(anotherRow.getRpt().get());
        }
        this.ventryCount += anotherRow.ventryCount;
    }

    /**
     * Running-total step: for each present unit it adds the table's values into this row, then
     * writes the new values back, so the row and the table both hold the sum. Example: a table
     * local debit of 100 and a row local debit of 30 leave both at 130. The table must hold all
     * ten fields for each such unit plus the ventryCount cell, as toPlainAmount builds.
     */
    public void mergeTotal(Table<String, String, Object> totalAmount, boolean isSkipOriginCurrency) {
        if (this.origin.isPresent() && !isSkipOriginCurrency) {
            BalanceUnitVO originVO = this.origin.get();
            mergeAmount(originVO, totalAmount, "origin");
            appendAmount(totalAmount, originVO, "origin");
        }
        mergeAmount(this.local, totalAmount, "local");
        appendAmount(totalAmount, this.local, "local");
        if (this.qty.isPresent()) {
            BalanceUnitVO qtyVO = this.qty.get();
            mergeAmount(qtyVO, totalAmount, "qty");
            appendAmount(totalAmount, qtyVO, "qty");
        }
        if (this.rpt.isPresent()) {
            BalanceUnitVO rptVO = this.rpt.get();
            mergeAmount(rptVO, totalAmount, "rpt");
            appendAmount(totalAmount, rptVO, "rpt");
        }
        // A missing ventryCount cell unboxes null and throws NullPointerException.
        this.ventryCount += (Integer) totalAmount.get("ventryCount", "ventryCount");
        totalAmount.put("ventryCount", "ventryCount", ventryCount);
    }

    /**
     * Adds one unit type's ten cells onto the VO; a missing cell is null, and BigDecimal.add
     * throws on it.
     */
    public void mergeAmount(BalanceUnitVO balanceUnitVO, Table<String, String, Object> totalAmount, String amountType) {
        balanceUnitVO.setYearBeginDebit(balanceUnitVO.getYearBeginDebit().add((BigDecimal) totalAmount.get(amountType, "yearBeginDebit")));
        balanceUnitVO.setYearBeginCredit(balanceUnitVO.getYearBeginCredit().add((BigDecimal) totalAmount.get(amountType, "yearBeginCredit")));
        balanceUnitVO.setBeginDebit(balanceUnitVO.getBeginDebit().add((BigDecimal) totalAmount.get(amountType, "beginDebit")));
        balanceUnitVO.setBeginCredit(balanceUnitVO.getBeginCredit().add((BigDecimal) totalAmount.get(amountType, "beginCredit")));
        balanceUnitVO.setDebit(balanceUnitVO.getDebit().add((BigDecimal) totalAmount.get(amountType, "debit")));
        balanceUnitVO.setCredit(balanceUnitVO.getCredit().add((BigDecimal) totalAmount.get(amountType, "credit")));
        balanceUnitVO.setYearDebit(balanceUnitVO.getYearDebit().add((BigDecimal) totalAmount.get(amountType, "yearDebit")));
        balanceUnitVO.setYearCredit(balanceUnitVO.getYearCredit().add((BigDecimal) totalAmount.get(amountType, "yearCredit")));
        balanceUnitVO.setEndDebit(balanceUnitVO.getEndDebit().add((BigDecimal) totalAmount.get(amountType, "endDebit")));
        balanceUnitVO.setEndCredit(balanceUnitVO.getEndCredit().add((BigDecimal) totalAmount.get(amountType, "endCredit")));
    }

    /**
     * Flattens the row into a table with the unit name (origin, local, qty, rpt) as row key and
     * the field name as column key, plus ventryCount under its own row and column; absent or
     * skipped units get no cells.
     */
    public Table<String, String, Object> toPlainAmount(boolean isSkipOriginCurrency) {
        Table<String, String, Object> amountTable = HashBasedTable.create();
        if (this.origin.isPresent() && !isSkipOriginCurrency) {
            appendAmount(amountTable, this.origin.get(), "origin");
        }
        appendAmount(amountTable, this.local, "local");
        if (this.qty.isPresent()) {
            appendAmount(amountTable, this.qty.get(), "qty");
        }
        if (this.rpt.isPresent()) {
            appendAmount(amountTable, this.rpt.get(), "rpt");
        }
        amountTable.put("ventryCount", "ventryCount", ventryCount);
        return amountTable;
    }

    /**
     * Writes the same ten field names that mergeAmount reads, so the two must stay in step.
     */
    private void appendAmount(Table<String, String, Object> amountTable, BalanceUnitVO balanceUnitVO, String amountType) {
        amountTable.put(amountType, "yearBeginDebit", balanceUnitVO.getYearBeginDebit());
        amountTable.put(amountType, "yearBeginCredit", balanceUnitVO.getYearBeginCredit());
        amountTable.put(amountType, "beginDebit", balanceUnitVO.getBeginDebit());
        amountTable.put(amountType, "beginCredit", balanceUnitVO.getBeginCredit());
        amountTable.put(amountType, "debit", balanceUnitVO.getDebit());
        amountTable.put(amountType, "credit", balanceUnitVO.getCredit());
        amountTable.put(amountType, "yearDebit", balanceUnitVO.getYearDebit());
        amountTable.put(amountType, "yearCredit", balanceUnitVO.getYearCredit());
        amountTable.put(amountType, "endDebit", balanceUnitVO.getEndDebit());
        amountTable.put(amountType, "endCredit", balanceUnitVO.getEndCredit());
    }

    /**
     * The getters return the held objects, so changing a returned unit changes this row.
     */
    public Optional<BalanceUnitVO> getOrigin() {
        return origin;
    }

    public BalanceUnitVO getLocal() {
        return local;
    }

    public Optional<BalanceUnitVO> getRpt() {
        return rpt;
    }

    public Optional<BalanceUnitVO> getQty() {
        return qty;
    }

    public int getVentryCount() {
        return ventryCount;
    }

    /**
     * Absent units are left out of the text.
     */
    @Override
    public String toString() {
        return "{" +
                (this.origin.isPresent() ? "origin=" + this.origin.get() : "") +
                ", local=" + this.local +
                (this.qty.isPresent() ? ", qty=" + this.qty.get() : "") +
                (this.rpt.isPresent() ? ", rpt=" + this.rpt.get() : "") +
                ", ventryCount=" + this.ventryCount +
                '}';
    }

    /**
     * Compares every unit and ventryCount; Optional equality defers to BalanceUnitVO.equals for
     * present units.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AssistBalanceAmountRow amountRow = (AssistBalanceAmountRow) o;
        return Objects.equals(origin, amountRow.origin)
                && Objects.equals(local, amountRow.local)
                && Objects.equals(qty, amountRow.qty)
                && Objects.equals(rpt, amountRow.rpt)
                && this.ventryCount == amountRow.ventryCount;
    }

}
