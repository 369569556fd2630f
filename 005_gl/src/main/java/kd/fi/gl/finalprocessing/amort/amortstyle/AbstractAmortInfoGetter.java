package kd.fi.gl.finalprocessing.amort.amortstyle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.finalprocessing.info.AmortGenVchInfo;
import kd.fi.gl.util.VoucherAmortSchemeUtils;

/**
 * 按期间摊销: the plan runs a number of periods from its start period (planned plus already
 * amortized periods) with a fixed amount per period; the last period takes what is left of the
 * total. Other styles override what differs.
 */
public abstract class AbstractAmortInfoGetter implements IAmortInfoGetter {

    protected DynamicObject schemeDyn;

    protected AmortGenVchInfo amortInfo;

    @Override
    public IAmortInfoGetter build(DynamicObject schemeDyn, AmortGenVchInfo amortInfo) {
        this.schemeDyn = schemeDyn;
        this.amortInfo = amortInfo;
        return this;
    }

    @Override
    public Long getEndPeriodId() {
        DynamicObject startPeriod = schemeDyn.getDynamicObject("startperiod");
        if (startPeriod == null) {
            // With no start period, 0 stands for no end period, and isLastPeriod is then always
            // false.
            return 0L;
        }
        // The count covers planned plus already amortized periods. For example, 10 planned and 2
        // amortized give a count of 12 from the start period.
        int count = schemeDyn.getInt("planperiod") + schemeDyn.getInt("amortperiod");
        return VoucherAmortSchemeUtils.getMaxPeriodIdByCount(startPeriod.getLong("id"), count, "0");
    }

    @Override
    public boolean isLastPeriod() {
        Long endPeriodId = getEndPeriodId();
        // A null or 0 end period never counts as the last one.
        return endPeriodId != null && endPeriodId != 0L && Objects.equals(amortInfo.getCurPeriodId(), endPeriodId);
    }

    @Override
    public AmountInfo calAmountForTotal() {
        BigDecimal total = schemeDyn.getBigDecimal("totalamount");
        return new AmountInfo.Builder().locAmount(total).oriAmount(calOriAmountForNow(total)).build();
    }

    @Override
    public AmountInfo calAmountForNow() {
        // The last period takes the remainder, so rounding of the per-period amount leaves no
        // residue. For example, total 100, two periods of 33.33 already amortized (66.66), leaves
        // 33.34 now.
        BigDecimal locAmount = isLastPeriod()
                ? schemeDyn.getBigDecimal("totalamount").subtract(schemeDyn.getBigDecimal("amortamount"))
                : getAmountForPerPeriod();
        return new AmountInfo.Builder().locAmount(locAmount).oriAmount(calOriAmountForNow(locAmount)).build();
    }

    /**
     * 每期摊销金额
     */
    protected BigDecimal getAmountForPerPeriod() {
        BigDecimal amount = schemeDyn.getBigDecimal("periodamortamount");
        // A missing per-period amount counts as 0.
        return amount == null ? BigDecimal.ZERO : amount;
    }

    /**
     * The original-currency amount of a local amount at the rate of the first source account row,
     * in that currency's precision; the local amount itself when there is no rate.
     */
    protected BigDecimal calOriAmountForNow(BigDecimal locAmount) {
        DynamicObjectCollection targetRows = schemeDyn.getDynamicObjectCollection("targetaccounts");
        // A null local amount stays null.
        if (locAmount == null || targetRows.isEmpty()) {
            return locAmount;
        }
        DynamicObject targetRow = targetRows.get(0);
        BigDecimal rate = targetRow.getBigDecimal("rate");
        // A zero rate is treated like no rate, so the division below never gets a zero divisor.
        if (rate == null || rate.compareTo(BigDecimal.ZERO) == 0) {
            return locAmount;
        }
        // Rounded HALF_UP to the currency's scale. For example, 700.00 local at rate 7 gives
        // 100.00.
        return locAmount.divide(rate, VoucherAmortSchemeUtils.getOriScale(targetRow), RoundingMode.HALF_UP);
    }
}
