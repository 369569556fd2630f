/*
 * Runs incremental balance or cash-flow calculation for one organization and book type, choosing
 * the calculator and lock key by whether tableName is "gl_balance_log". calculator queues the work
 * on a balance thread, while calculatorSync runs the same loop in the caller's thread without the
 * close-period steps. Under the lock, calculate is called repeatedly, each batch in its own new
 * transaction, until it returns zero. When closing a period, a further transaction recalculates
 * the period and deletes older calculated log rows. For balances it also recalculates accounts
 * and, if a parameter is set, carries over zero balances. Real-time write-off processing runs
 * outside the locked section, for balances only.
 */
package kd.fi.gl.balcal;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.business.service.reciprocal.UnAcccurrentUpdateUtil;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.GLUtil;

public class CalculatorCFs {

	private static final Log logger = LogFactory.getLog("kd.fi.gl.balcal.CalculatorCFs");

	private CalculatorCFs() {
		// Throwing here blocks instantiation even through reflection.
		throw new IllegalStateException("Utility class");
	}

	/**
	 * 计算余额/现金流量表
	 *
	 * @param orgId       核算组织id
	 * @param bookTypeId  系统账簿id
	 * @param periodId    期间id
	 * @param tableName   表名
	 * @param isClosePeriod 是否封帐
	 */
	public static void calculator(long orgId, long bookTypeId, Long periodId, String tableName, boolean isClosePeriod) {
		Runnable runnable = () -> {
			if (DebugTrace.enable()) {
				logger.info("###calculate execute thread");
			}

			// Any tableName other than "gl_balance_log" gets the cash-flow lock and calculator.
			LockKey lockKey = "gl_balance_log".equals(tableName) ? LockKey.BalanceCal : LockKey.CashflowCal;
            Lock.tryLock(orgId, bookTypeId, lockKey, () -> {
                if (DebugTrace.enable()) {
                    logger.info("###calculate execute getLock");
                }

                int count;
                // A positive count re-runs calculate in a fresh transaction, so each batch commits
                // on its own. A failure rolls back only the current batch and ends the loop by
                // propagating, while earlier batches stay committed.
                do {
                    try (TXHandle txh = TX.requiresNew()) {
                        try {
                            count = getCalculator(tableName).calculate(orgId, bookTypeId);

                        } catch (Exception ex) {
                            // The rollback is marked before rethrowing so that closing the handle
                            // undoes the batch instead of committing it.
                            txh.markRollback();
                            throw ex;
                        }
                    }
                } while (count > 0);

                if (isClosePeriod) {
                    // All close-period steps share this one transaction, so a failure in any step
                    // undoes the recalculation and the log deletion together.
                    try (TXHandle txh = TX.requiresNew()) {
                        try {
                            // 封帐补算
                            getCalculator(tableName).reCalculate(orgId, bookTypeId, periodId);
                            // 清除计算表
                            clearCalculatedLog(orgId, bookTypeId, periodId, tableName);

                            if ("gl_balance_log".equals(tableName)) {
                                AcctBalanceCalculator cal = new AcctBalanceCalculator();
                                cal.reCalculateAcct(orgId, bookTypeId, periodId);
                            }

                            // The zero-balance carryover switch is read from bill parameters and
                            // defaults to false.
                            boolean value = BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.bal.changed_endperiod",
                                    false);
                            if (value && "gl_balance_log".equals(tableName)) {
                                AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                                ZeroBalanceCarryover.carryoverBal(orgId, bookTypeId, periodId, bookInfo.getStartPeriodId(), false);
                            }
                        } catch (Exception ex) {
                            txh.markRollback();
                            throw ex;
                        }
                    }
                }
            });

            // This runs only for the balance lock key and when real-time write-off is enabled,
            // after the locked section has finished.
            if (BillParamService.isEnableRealTimeWriteOff() && LockKey.BalanceCal == lockKey) {
				UnAcccurrentUpdateUtil.calculateBalanceLog(orgId, bookTypeId);
			}
		};

		// calculator returns as soon as the work is queued, so exceptions from the calculation
		// surface on the balance thread, not in the caller.
		GLThreadService.ayncCallBalance(tableName, runnable);
	}

	private static ICalculator getCalculator(String tableName){
		return "gl_balance_log".equals(tableName) ?
				CalculatorFactory.createBalanceCalculator() : CalculatorFactory.createCashflowCalculator();
	}

    /**
     * 删除指定日志表中往前第 N 个期间（参数配置，默认 2）里已计算的记录，每 500 条删除一次
     */
	private static void clearCalculatedLog(long orgId, long bookTypeId, long periodId, String tableName){
		// The number of periods kept defaults to 2. For example, closing period P deletes only the
		// calculated rows of the period two before P. If getPreviousPeriod gives null, nothing is
		// deleted.
		int count = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.reserve.balancelog.size", 2);
		DynamicObject period = GLUtil.getPreviousPeriod(periodId, count);

		if (Objects.nonNull(period)) {
			QFilter forg = new QFilter("org", "=", orgId);
			QFilter fbooktype = new QFilter("booktype", "=", bookTypeId);
			QFilter fperiod = new QFilter("period", "=", period.getLong("id"));
			QFilter fcalculated = new QFilter("calculated", "=", "1");
			try (DataSet set = QueryServiceHelper.queryDataSet("gl_clearlog", tableName, "id",
					new QFilter[]{ forg, fbooktype, fperiod, fcalculated}, null);) {
            	Set<Object> idSet = new HashSet<>(16);
            	int index = 0;
                while (set.hasNext()) {
                    	idSet.add(set.next().getLong("id"));
                    // Ids are deleted in batches of 500 and the set is cleared after each batch.
                    // For example, 1,203 rows go as 500, 500 and then 203 in the leftover delete
                    // below.
                    if (++index >= 500) {
                    	DeleteServiceHelper.delete(tableName, new QFilter("id","in", idSet).toArray());
                        idSet.clear();
                        index = 0;
                    }
                }
                if (!idSet.isEmpty()){
                	DeleteServiceHelper.delete(tableName, new QFilter("id","in", idSet).toArray());
                }
            }
        }
    }

    /**
     * Same locked batch loop as calculator but synchronous, with no close-period steps and no
     * write-off step.
     */
    public static void calculatorSync(long orgId, long bookTypeId, Long periodId, String tableName) {

        if (DebugTrace.enable()) {
            logger.info("###calculate execute thread");
        }

        LockKey lockKey = "gl_balance_log".equals(tableName) ? LockKey.BalanceCal : LockKey.CashflowCal;
        Lock.tryLock(orgId, bookTypeId, lockKey, () -> {
            if (DebugTrace.enable()) {
                logger.info("###calculate execute getLock");
            }
            int count = 0;
            do {
                try (TXHandle txh = TX.requiresNew()) {
                    try {
                        count = getCalculator(tableName).calculate(orgId, bookTypeId);
                    } catch (Exception ex) {
                        txh.markRollback();
                        throw ex;
                    }
                }
            } while (count > 0);
        });
    }

}
