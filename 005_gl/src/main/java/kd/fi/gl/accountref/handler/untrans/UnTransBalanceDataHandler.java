package kd.fi.gl.accountref.handler.untrans;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.gl.accountref.constant.BalData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.handler.BalanceDataHandler;

/**
 * First step of undoing a transfer: reads the balances of the new accounts from the transfer
 * period on, grouped by balance key in period order.
 */
public class UnTransBalanceDataHandler extends BalanceDataHandler {

    @Override
    public void handle(SingleAccountRefContext context) {
        // Without old accounts there is nothing to undo, so the context is closed before any
        // query.
        if (context.getOldAccountIds() == null || context.getOldAccountIds().isEmpty()) {
            context.setClosed(true);
            return;
        }
        try (DataSet resultSet = queryNewAcctBalanceData(context)) {
            for (Row row : resultSet) {
                BalData balData = buildBalData(context, row, false);
                // Rows are appended per key in the query's order. The next step takes the first
                // row of each key as its earliest period.
                context.addExistNewAcctBalDatas(getBalKey(row), balData);
            }
        }
        // Closes the context when the new accounts have no balances from the transfer period on.
        if (context.getAllExistNewAcctBalDatas().isEmpty()) {
            context.setClosed(true);
        }
    }
}
