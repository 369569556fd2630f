package kd.fi.gl.cashflow;

import kd.bos.algo.DataSet;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * 现金流量查询: the cash flow amounts (period and year to date) of orgs of a book type over a period
 * range, by cash flow item. Each call of getInstance gives a new executor, as an executor keeps
 * the item sets of its query.
 */
public abstract class CashFlowQueryExecutor {

    public static CashFlowQueryExecutor getInstance() {
        // A fresh instance on every call; sharing one across queries would mix their item sets.
        return new SQLCashFlowQueryExecutor();
    }

    public abstract DataSet getCashFlow(String algoKey, String selector, long[] orgIds, long bookTypeId,
            long beginPeriodId, long endPeriodId, QFilter[] filter);

    /**
     * The same, read from the given cash flow balance entity.
     */
    public abstract DataSet getCashFlowEntity(String algoKey, String selector, long[] orgIds, long bookTypeId,
            long beginPeriodId, long endPeriodId, QFilter[] filter, MainEntityType cashflowEntity);
}
