package kd.fi.gl.finalprocessing.amort.amortstyle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.finalprocessing.info.AmortGenVchInfo;

/**
 * 摊销期、摊销金额获取: what an amortization style decides — the end period of the plan, whether the
 * current period is the last one, the total and the amount of the current period.
 */
public interface IAmortInfoGetter {

    /**
     * Binds the getter to the scheme and the voucher generation info; returns itself.
     */
    IAmortInfoGetter build(DynamicObject schemeDyn, AmortGenVchInfo amortInfo);

    /**
     * 0 when the plan has no start period.
     */
    Long getEndPeriodId();

    /**
     * True only when the current period equals a known end period.
     */
    boolean isLastPeriod();

    AmountInfo calAmountForTotal();

    /**
     * In the last period this is the remainder of the total, not the per-period amount.
     */
    AmountInfo calAmountForNow();
}
