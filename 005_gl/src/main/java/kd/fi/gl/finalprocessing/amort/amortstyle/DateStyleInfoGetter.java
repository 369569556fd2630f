/*
 * Computes one period's amortization amounts for a scheme that runs from a begin date to an end
 * date, and finds the period that holds the end date. The scheme object and the amortization
 * context come from the parent class. In the last period it returns what remains of the total. In
 * other periods it scales a per-period amount by a factor queried from the scheme's dates, planned
 * period count and current period.
 */
package kd.fi.gl.finalprocessing.amort.amortstyle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherAmortSchemeUtils;

/**
 * 按起始结束日期进行摊销的摊销期、摊销金额获取类
 */
public class DateStyleInfoGetter extends AbstractAmortInfoGetter {

    @Override
    public AmountInfo calAmountForNow() {

        // In the last period the local amount is totalamount minus amortamount, so rounding left
        // by earlier periods ends up here; e.g. totalamount 100 and amortamount 66.66 give 33.34.
        if (isLastPeriod()) {
            BigDecimal total = schemeDyn.getBigDecimal("totalamount");
            BigDecimal amortAmountVal = schemeDyn.getBigDecimal("amortamount");
            BigDecimal locAmountLast = total.subtract(amortAmountVal);
            return new AmountInfo.Builder().locAmount(locAmountLast).oriAmount(calOriAmountForNow(locAmountLast)).build();
        }

        Long bookTypeId = schemeDyn.getLong("accountbooks.id");
        Date dateBegin = schemeDyn.getDate("begindate");
        Date dateEnd = schemeDyn.getDate("enddate");
        // The factor is looked up for this org, book type, date range, planned period count and
        // current period, and multiplies the per-period amount below.
        BigDecimal curAmortperiod = VoucherAmortSchemeUtils.queryCurPeriodAmortPeriod(amortInfo.getOrgId(), bookTypeId, dateBegin, dateEnd, schemeDyn.getBigDecimal("planperiod"), amortInfo.getCurPeriodId());
        // Per-period amount times the factor, rounded half-up to the scheme's local scale; e.g.
        // 33.333 times 1 at scale 2 gives 33.33. The original amount is then derived from this
        // local amount.
        BigDecimal locAmountFowNow = this.getAmountForPerPeriod().multiply(curAmortperiod).setScale(VoucherAmortSchemeUtils.getLocScale(schemeDyn), RoundingMode.HALF_UP);
        return new AmountInfo.Builder().locAmount(locAmountFowNow).oriAmount(calOriAmountForNow(locAmountFowNow)).build();
    }

    @Override
    public Long getEndPeriodId() {
        Date dateEnd = schemeDyn.getDate("enddate");
        // The end date is matched against the periods of the book's period type to find the one
        // that contains it.
        DynamicObject endPeriod = GLUtil.getPeriodByDate(dateEnd, amortInfo.getAccountBookInfo().getPeriodTypeId(), false);
        return endPeriod.getLong("id");
    }
}
