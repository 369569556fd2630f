/*
 * Upgrades the cash flow summary of one account book for the upgrade job in
 * CashFlowSumUpFormPlugin. It recalculates a range of periods under the cash flow calculation lock
 * for the org and book type. It returns a success flag with the string
 * accountbook-org-booktype-startperiod, which updateUpRecord splits on "-" to build the detail
 * row.
 */
package kd.fi.gl.formplugin.cashflow;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.balcal.CashflowSumCalculator;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.util.BalanceCheckHelper;

class UpCFSumThread implements Callable<Tuple<Boolean, String>> {

    /**
     * True when the book already had a successful upgrade. The range then ends at that earlier
     * start period instead of at the latest cash flow period.
     */
    boolean recal = false;
    Long accountBookId = 0l;
    Long orgId = 0l;
    Long bookTypeId = 0l;
    Long periodId = 0l;
    Long succperiodId = 0l;
    Long periodTypeId = 0l;
    Log log = LogFactory.getLog("UpCFSumThread");

    UpCFSumThread(Long accountBookId, Long orgId, Long bookTypeId, Long periodId, Long periodTypeId, Long succperiodId,
            boolean recal) {
        this.accountBookId = accountBookId;
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.periodId = periodId;
        this.periodTypeId = periodTypeId;
        this.succperiodId = succperiodId;
        this.recal = recal;
    }

    @Override
    public Tuple<Boolean, String> call() {
        try {
            Long endperiodid = succperiodId;
            if (!recal) {
                // Without an earlier success, the range ends at the bound from BalanceCheckHelper.
                // A bound of 0 is reported as success with nothing calculated.
                endperiodid = BalanceCheckHelper.getMaxCFPeriodId(orgId, bookTypeId, 0l);
                if (endperiodid == 0) {
                    return new Tuple(true, accountBookId + "-" + orgId + "-" + bookTypeId + "-" + periodId);
                }
            }
            QFilter ftypeId = new QFilter("periodtype", "=", periodTypeId);
            QFilter fid1 = new QFilter("id", ">=", periodId);
            QFilter fid2 = new QFilter("id", "<=", endperiodid);
            DynamicObjectCollection col =
                    QueryServiceHelper.query("bd_period", "id", new QFilter[] {fid1, fid2, ftypeId}, "id");
            boolean result = true;
            // An empty range, such as a start after the end, counts as success.
            if (!col.isEmpty()) {
                List<Long> ids = col.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
                result = calculate(orgId, bookTypeId, ids);
            }
            return new Tuple(result, accountBookId + "-" + orgId + "-" + bookTypeId + "-" + periodId);
        } catch (Exception ex) {
            // Any exception is reported as a failure with the same id string, so the caller still
            // records a detail row for the book.
            log.error(ex);
            return new Tuple(false, accountBookId + "-" + orgId + "-" + bookTypeId + "-" + periodId);
        }
    }

    /**
     * Returns the result of Lock.tryLock directly. The caller records false as a failed book.
     */
    private boolean calculate(Long orgId, Long bookTypeId, List<Long> periodIds) {
        LockKey lockKey = LockKey.CashflowCal;
        return Lock.tryLock(orgId, bookTypeId, lockKey, () -> {
            int count = 0;
            ICalculator calculator = CalculatorFactory.createCashflowCalculator();
            // Repeats the calculator until it returns zero, with each pass in its own new
            // transaction.
            do {
                try (TXHandle txh = TX.requiresNew()) {
                    count = calculator.calculate(orgId, bookTypeId);
                }
            } while (count > 0);
            // All period recalculations share one transaction, and an exception rolls it back and
            // is rethrown to call.
            try (TXHandle txh = TX.requiresNew()) {
                try {
                    if (!periodIds.isEmpty()) {
                        for (long id : periodIds) {
                            new CashflowSumCalculator().reCalculate(orgId, bookTypeId, id);
                        }
                    }
                } catch (Exception ex) {
                    txh.markRollback();
                    throw ex;
                }
            }
        });
    }

}
