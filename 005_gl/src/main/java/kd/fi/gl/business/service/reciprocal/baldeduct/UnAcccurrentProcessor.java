/*
 * Deducts record amounts from cached balances, one grouping key at a time, and builds a record for
 * each deduction, stamped with a write-off date once a balance side is used up. feed looks up the
 * key's balance, deducts the original-currency and local-currency amounts whose sign matches each
 * direction, and tracks a per-key origin date in originPointMap. dimensionList holds the balances
 * still taking part; feed removes exhausted ones, and existBalanceVO reports whether any remain.
 */
package kd.fi.gl.business.service.reciprocal.baldeduct;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.reciprocal.simulate.balance.vo.BalanceVO;
import kd.fi.gl.util.MultiIndexTreeCache;

public class UnAcccurrentProcessor {

    protected static final Log LOG = LogFactory.getLog(UnAcccurrentProcessor.class);
    /*余额缓存*/
    private final MultiIndexTreeCache<BalanceVO> balanceCache;
    /*未核销抵消余额参与计算记录明细*/
    private final List<BalanceVO> dimensionList;
    /* key: 维度， value: 对应的原始起点核销日*/
    private final MultiIndexTreeCache<OriginDate> originPointMap =
            new MultiIndexTreeCache<>("originPointMap", 1000000);

    /**
     * Both arguments are stored as given, so feed's deductions and removals act on the caller's
     * cache and list.
     */
    public UnAcccurrentProcessor(MultiIndexTreeCache<BalanceVO> balanceCache, List<BalanceVO> dimensionList) {
        this.balanceCache = balanceCache;
        this.dimensionList = dimensionList;
    }

    public ReciprocalRecord feed(Object[] curGroupKey, BigDecimal amountbalfor, BigDecimal amountbal, Date bookeddate,
                                 Supplier<ReciprocalRecord> recordCreator) {
        // A key with no cached balance yields null and leaves the origin map untouched.
        BalanceVO balanceVO = balanceCache.retrieval(curGroupKey);
        if (Objects.isNull(balanceVO)) {
            return null;
        }
        // 余额是否已抵消完毕
        boolean balZero = isBalZero(balanceVO);
        // A balance leaves dimensionList only when it is found already exhausted on entry. The
        // call that exhausts it still returns its record.
        if (balZero) {
            // 已经抵消完毕的维度不再参与抵消，清理维度参与计算表
            dimensionList.remove(balanceVO);
            return null;
        }
        // 原币金额
        BigDecimal deductAmountFor = BigDecimal.ZERO;
        // The two sides are decided independently. Only an amount whose sign matches the direction
        // is used, as its absolute value: with dcFor 1, an amountbalfor of 30 passes 30 to
        // deductFor, while -30 passes nothing; with dcFor -1 the reverse holds.
        if ((balanceVO.getDcFor() == 1 && amountbalfor.compareTo(BigDecimal.ZERO) > 0) ||
                (balanceVO.getDcFor() == -1 && amountbalfor.compareTo(BigDecimal.ZERO) < 0)) {
            // 执行抵消
            deductAmountFor = balanceVO.deductFor(amountbalfor.abs());
        }
        // 本位币金额
        BigDecimal deductAmount = BigDecimal.ZERO;
        if ((balanceVO.getDc() == 1 && amountbal.compareTo(BigDecimal.ZERO) > 0) ||
                (balanceVO.getDc() == -1 && amountbal.compareTo(BigDecimal.ZERO) < 0)) {
            // 执行抵消
            deductAmount = balanceVO.deduct(amountbal.abs());
        }
        if (DebugTrace.enable()) {
            LOG.info("==deductAmountFor:{}, deductAmount:{}, bizdate:{}", deductAmountFor, deductAmount, bookeddate);
        }
        OriginDate originDate = originPointMap.retrieval(curGroupKey);
        // When neither side deducted anything, the first such record for a key becomes an origin
        // point marked not same direction and dated with the bookeddate argument. An existing
        // origin point is kept.
        if (deductAmountFor.compareTo(BigDecimal.ZERO) <= 0 &&
                deductAmount.compareTo(BigDecimal.ZERO) <= 0) {
            // 原币与本位币均未发生抵消
            if (Objects.isNull(originDate)) {
                //未核销原始点
                originPointMap.addData(new OriginDate(false, bookeddate, bookeddate), curGroupKey);
            }
            return null;
        }
        // The supplier is called only when something was deducted, so no record is built for
        // amounts that did not match.
        ReciprocalRecord acccurrent = recordCreator.get();
        // 保存抵消后的余额，赋予正负符号代表方向
        acccurrent.setLeavingAmountFor(deductAmountFor.multiply(new BigDecimal(balanceVO.getDcFor())));
        acccurrent.setLeavingAmount(deductAmount.multiply(new BigDecimal(balanceVO.getDc())));
        // These dates come from the created record's booking date, not the bookeddate argument.
        // Example: a non-matching record on day 1 sets origin (false, day 1), and a matching
        // record on day 3 that exhausts the balance gets write-off date day 1. If instead the
        // first record matched on day 2 and a day-5 record exhausts the balance, the origin moves
        // to day 5.
        if (Objects.isNull(originDate)) {
            //未核销原始点
            originDate = new OriginDate(true, acccurrent.getBookeddate(), acccurrent.getBookeddate());
            originPointMap.addData(originDate, curGroupKey);
        } else if (originDate.isSameDirection) {
            // 形成新的原始起点
            originDate.forWriteOffDate = acccurrent.getBookeddate();
            originDate.localWriteOffDate = acccurrent.getBookeddate();
        }
        // 原币余额抵消完毕，以原始点更新原币核销日
        if (balanceVO.getLeavingAmountFor().compareTo(BigDecimal.ZERO) == 0) {
            acccurrent.setForWriteOffDate(originDate.forWriteOffDate);
        }
        // 本位币余额抵消完毕，以原始点更新本位币核销日
        if (balanceVO.getLeavingAmount().compareTo(BigDecimal.ZERO) == 0) {
            acccurrent.setLocalWriteOffDate(originDate.localWriteOffDate);
        }
        return acccurrent;
    }

    public boolean isBalZero(BalanceVO balanceVO) {
        return balanceVO.getLeavingAmountFor().compareTo(BigDecimal.ZERO) == 0 &&
                balanceVO.getLeavingAmount().compareTo(BigDecimal.ZERO) == 0;
    }

    public boolean existBalanceVO() {
        // A balance exhausted by the last fed record still counts here, because removal happens
        // only when feed meets it again.
        return this.dimensionList.size() > 0;
    }

    /**
     * Per-key origin point. isSameDirection is fixed at creation; feed moves the two dates forward
     * only while it is true.
     */
    protected static class OriginDate {

        /*是否一样的方向*/
        private final boolean isSameDirection;
        /*原币核销日*/
        private Date forWriteOffDate;
        /*本位币核销日*/
        private Date localWriteOffDate;

        public OriginDate(boolean isSameDirection, Date forWriteOffDate, Date localWriteOffDate) {
            this.isSameDirection = isSameDirection;
            this.forWriteOffDate = forWriteOffDate;
            this.localWriteOffDate = localWriteOffDate;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) return false;
            if (this == obj) return true;
            if (getClass() != obj.getClass()) return false;
            OriginDate other = (OriginDate)obj;
            if (!Objects.equals(isSameDirection, other.isSameDirection)) return false;
            if (!Objects.equals(forWriteOffDate, other.forWriteOffDate)) return false;
            return Objects.equals(localWriteOffDate, other.localWriteOffDate);
        }

        @Override
        public int hashCode() {
            return Objects.hash(isSameDirection, forWriteOffDate, localWriteOffDate);
        }

    }
}
