/*
 * Runs as a Runnable that recalculates account balances and then cash flow for one org and book
 * type. It covers either one period or every period of the period type from periodId up to the
 * latest balance period. Progress goes into the form's page cache under "progress" as a
 * whole-number string for the form to poll. The balance pass fills 0 to 50 and the cash-flow pass
 * fills 50 to 100. Each pass runs under its own lock, and a false result from calculate is
 * reported as busy. Any failure stores its message under "error" and sets progress to 100.
 */
package kd.fi.gl.formplugin.accountbook;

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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.balcal.AcctBalanceCalculator;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.util.BalanceCheckHelper;

class RecalBalThread implements Runnable {
    private static final String PROGRESS = "progress";
    static final String ERROR = "error";
    boolean recalAll = false;
    /**
     * periodId is the first or only period; curperiodId is used only to find the last period when
     * recalAll is set.
     */
    long orgId = 0, bookTypeId = 0, periodId = 0, curperiodId = 0, periodTypeId = 0;
    IFormView view;
    Log log = LogFactory.getLog("RecalBalThread");
    /**
     * Serve both as progress values and as the 50-point scale and cash-flow offset in calculate.
     */
    String fifty = "50";
    String hundred = "100";

    public RecalBalThread(long orgId, long bookTypeId, long periodId, long periodTypeId, long curperiodId, IFormView view, boolean recalAll) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.periodId = periodId;
        this.periodTypeId = periodTypeId;
        this.curperiodId = curperiodId;
        this.view = view;
        this.recalAll = recalAll;
    }

    @Override
    public void run() {
        try {
            if (recalAll) {
                // all periods
                long endperiodid = BalanceCheckHelper.getMaxBalPeriodId(orgId, bookTypeId, curperiodId);
                QFilter ftypeId = new QFilter("periodtype", QCP.equals, periodTypeId);
                QFilter fid1 = new QFilter("id", QCP.large_equals, periodId);
                QFilter fid2 = new QFilter("id", QCP.less_equals, endperiodid);
                DynamicObjectCollection col = QueryServiceHelper.query("bd_period", "id", new QFilter[]{fid1, fid2, ftypeId}, "id");
                // With no period in range nothing is recalculated and progress goes straight to
                // 100.
                if (!col.isEmpty()) {
                    List<Long> ids = col.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
                    // The balance pass must finish before cash flow starts. A false result means
                    // the pass did not run and is reported as busy.
                    if (!calculate(orgId, bookTypeId, ids, "gl_balance_log")) {
                        log.warn("balance recalculation not run: lock not acquired");
                        throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后再试。", "FlexValueDataGetter_1", "fi-gl-opplugin"));
                    }
                    view.getPageCache().put(PROGRESS, fifty);
                    if (!calculate(orgId, bookTypeId, ids, "gl_cashflow_log")) {
                        log.warn("cash flow recalculation not run: lock not acquired");
                        throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后再试。", "FlexValueDataGetter_1", "fi-gl-opplugin"));
                    }
                    view.getPageCache().put(PROGRESS, hundred);

                } else {
                    view.getPageCache().put(PROGRESS, hundred);
                }
            } else {
                // single period
                List<Long> ids = new ArrayList<>(1);
                ids.add(periodId);
                if (!calculate(orgId, bookTypeId, ids, "gl_balance_log")) {
                    log.warn("balance recalculation not run: lock not acquired");
                    throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后再试。", "FlexValueDataGetter_1", "fi-gl-opplugin"));
                }
                view.getPageCache().put(PROGRESS, fifty);
                if (!calculate(orgId, bookTypeId, ids, "gl_cashflow_log")) {
                    log.warn("cash flow recalculation not run: lock not acquired");
                    throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后再试。", "FlexValueDataGetter_1", "fi-gl-opplugin"));
                }
                view.getPageCache().put(PROGRESS, hundred);
            }
        } catch (Exception ex) {
            log.error(ex);
            // The form shows the error when it polls the progress, which ends the bar.
            view.getPageCache().put(ERROR, String.valueOf(ex.getMessage()));
            view.getPageCache().put(PROGRESS, hundred);
        }
    }

    private boolean calculate(long orgId, long bookTypeId, List<Long> periodIds, String tableName) {
        // Balance and cash flow use separate lock keys, so each pass for the same org and book
        // type is locked on its own.
        LockKey lockKey = "gl_balance_log".equals(tableName) ? LockKey.BalanceCal : LockKey.CashflowCal;
        // Returns the result of Lock.tryLock; run() treats false as not run.
        return Lock.tryLock(orgId, bookTypeId, lockKey, () -> {
            // 1. 增量计算
            int count = 0;
            ICalculator calculator = "gl_balance_log".equals(tableName) ? CalculatorFactory.createBalanceCalculator() : CalculatorFactory.createCashflowCalculator();
            AcctBalanceCalculator cal = new AcctBalanceCalculator();
            // Incremental step: each call gets its own new transaction and repeats until it
            // returns zero. Earlier batches therefore stay committed even if a later one fails.
            do {
                try (TXHandle txh = TX.requiresNew()) {
                    count = calculator.calculate(orgId, bookTypeId);
                }
            } while (count > 0);

            // The full recalculation of all periods shares one new transaction and is rolled back
            // as a whole if any period fails. The exception is rethrown so run() records it.
            try (TXHandle txh = TX.requiresNew()) {
                try {
                    // 2. 全量重算
                    if (!periodIds.isEmpty()) {
                        BigDecimal total = new BigDecimal(periodIds.size());
                        BigDecimal init = "gl_balance_log".equals(tableName) ? BigDecimal.ZERO : new BigDecimal(fifty);
                        int index = 1;
                        for (long periodId : periodIds) {
                            calculator.reCalculate(orgId, bookTypeId, periodId);
                            if ("gl_balance_log".equals(tableName)) {
                                // Only the balance pass also recalculates per account.
                                cal.reCalculateAcct(orgId, bookTypeId, periodId);
                            }
                            // Example with 4 periods: index 1 gives 0.25, times 50 is 12.50,
                            // rounded half-up to 13. In the cash-flow pass init adds 50, so index
                            // 2 gives 25 + 50 = 75. The last index ends at 50 or 100.
                            BigDecimal percent = new BigDecimal(index).divide(total, 2, RoundingMode.HALF_UP);
                            percent = percent.multiply(new BigDecimal(fifty)).setScale(0, RoundingMode.HALF_UP).add(init);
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
