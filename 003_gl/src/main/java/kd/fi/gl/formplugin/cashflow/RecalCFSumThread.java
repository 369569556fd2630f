/*
 * Recalculates cash flow summaries for one org and book type and reports progress to the form
 * through the view's page cache. It handles either a single period or every period of a type from
 * a given one up to a bound from BalanceCheckHelper. Under the cash flow calculation lock for that
 * org and book type, it first repeats the cash flow calculator until it reports nothing left. It
 * then recalculates each period in one transaction and writes a percentage string under
 * "progress". Failures put their message under "error".
 */
package kd.fi.gl.formplugin.cashflow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.balcal.CashflowSumCalculator;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.util.BalanceCheckHelper;

class RecalCFSumThread implements Runnable {

    private static final String PROGRESS = "progress";
    /**
     * This cache key is package visible so that other classes in the package can read the failure
     * message.
     */
    static final String ERROR = "error";
    boolean recalAll = false;
    long orgId = 0;
    long bookTypeId = 0;
    long periodId = 0;
    long curperiodId = 0;
    long periodTypeId = 0;
    IFormView view;
    Log log = LogFactory.getLog("RecalCFSumThread");

    public RecalCFSumThread(long orgId, long bookTypeId, long periodId, long periodTypeId, long curperiodId,
            IFormView view, boolean recalAll) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.periodId = periodId;
        this.periodTypeId = periodTypeId;
        this.curperiodId = curperiodId;
        this.view = view;
        this.recalAll = recalAll;
    }

    /**
     * Serves both as the finished progress value and as the factor that turns a ratio into a
     * percentage.
     */
    String hundred = "100";

    @Override
    public void run() {
        try {
            if (recalAll) {
                // Periods of the same type, with ids from periodId up to this bound and ordered by
                // id, are recalculated.
                long endperiodid = BalanceCheckHelper.getMaxCFPeriodId(orgId, bookTypeId, curperiodId);
                QFilter ftypeId = new QFilter("periodtype", "=", periodTypeId);
                QFilter fid1 = new QFilter("id", ">=", periodId);
                QFilter fid2 = new QFilter("id", "<=", endperiodid);
                DynamicObjectCollection col =
                        QueryServiceHelper.query("bd_period", "id", new QFilter[] {fid1, fid2, ftypeId}, "id");
                if (!col.isEmpty()) {
                    List<Long> ids = col.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
                    // Progress is set to 100 in every branch, including when no period matches, so
                    // the page can stop polling; a failure, such as the lock held elsewhere, first
                    // puts its message under "error".
                    if (!calculate(orgId, bookTypeId, ids)) {
                        throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后再试。", "FlexValueDataGetter_1", "fi-gl-opplugin"));
                    }
                    view.getPageCache().put(PROGRESS, hundred);
                } else {
                    view.getPageCache().put(PROGRESS, hundred);
                }
            } else {
                // The single-period path recalculates only periodId.
                List<Long> ids = new ArrayList<Long>(1);
                ids.add(periodId);
                if (!calculate(orgId, bookTypeId, ids)) {
                    throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后再试。", "FlexValueDataGetter_1", "fi-gl-opplugin"));
                }
                view.getPageCache().put(PROGRESS, hundred);
            }
        } catch (Exception ex) {
            // String.valueOf turns a null message into "null" instead of failing. Progress is
            // still set to 100 so the page can stop waiting.
            log.error(ex);
            view.getPageCache().put(ERROR, String.valueOf(ex.getMessage()));
            view.getPageCache().put(PROGRESS, hundred);
        }
    }

    /**
     * Returns the result of Lock.tryLock, and run treats false as the lock being busy.
     */
    private boolean calculate(long orgId, long bookTypeId, List<Long> periodIds) {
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
            // All period recalculations share one transaction, so any exception rolls back every
            // period and propagates.
            try (TXHandle txh = TX.requiresNew()) {
                try {
                    if (!periodIds.isEmpty()) {
                        BigDecimal total = new BigDecimal(periodIds.size());
                        int index = 1;
                        for (long id : periodIds) {
                            new CashflowSumCalculator().reCalculate(orgId, bookTypeId, id);
                            // For example, with 3 periods, index 1 gives 0.33, shown as 33. Index
                            // 2 gives 0.67, shown as 67, and index 3 gives 1.00, shown as 100.
                            BigDecimal percent = new BigDecimal(index).divide(total, 2, RoundingMode.HALF_UP);
                            percent = percent.multiply(new BigDecimal(hundred)).setScale(0, RoundingMode.HALF_UP);
                            view.getPageCache().put(PROGRESS, percent.toPlainString());
                            index++;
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
