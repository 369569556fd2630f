/*
 * Runs as an undo step after UnTransBalanceDataHandler has grouped the new accounts' balances by
 * key. For each key whose earliest row lies at the transfer period, it takes that row's begin and
 * pre-period year amounts as the carried amounts and removes them from every row of the key,
 * registering each row for update or deletion in the context for the save step.
 */
package kd.fi.gl.accountref.handler.untrans;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.BalData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.handler.AbstractBalDataHandler;

/**
 * Takes the carried-over amounts back out of the new accounts' balances. The row starting at the
 * transfer period holds the carried amounts as its begin balance (and its year amounts before the
 * period); that row is deleted when nothing else was booked on it, else reduced, and every later
 * row is reduced by the same begin amounts (the year amounts only within the same year).
 */
public class UnTransUpdateFutrueBalHandler extends AbstractBalDataHandler {

    @Override
    public void handle(SingleAccountRefContext context) {
        // The transfer period; a key's rows are handled only when their earliest row starts here.
        Long periodId = context.getPeriodId();
        for (Map.Entry<String, List<AbstractBalData>> entry : context.getAllExistNewAcctBalDatas().entrySet()) {
            List<AbstractBalData> balDatas = entry.getValue();
            if (balDatas.isEmpty()) {
                continue;
            }
            // Relies on each list being in period order, so index 0 is the earliest row.
            BalData first = (BalData) balDatas.get(0);
            // Such a key has no row at the transfer period and so no carried amounts to take back;
            // all its rows are left alone.
            if (!periodId.equals(first.getPeriodId())) {
                continue;
            }
            // Computed once before the loop into a separate object, because first itself is
            // reduced in the loop and later rows must still be reduced by its original amounts.
            BalData carried = carriedAmounts(first);
            for (AbstractBalData data : balDatas) {
                BalData balData = (BalData) data;
                // Only the first row can be deleted, and only when its count is 0 and it has no
                // period debit or credit; year amounts are not checked.
                if (balData == first && balData.getCount() == 0 && isActivityZero(balData)) {
                    context.addDeleteBalData(balData);
                    continue;
                }
                // Example: carried begin 100 and year debit 30; a same-year row with begin 150,
                // end 170 and year debit 60 becomes 50, 70 and 30, while a row of the next year
                // keeps its year debit.
                subtract(balData, carried, balData.getPeriodYear() == first.getPeriodYear());
                context.addUpdateBalData(balData);
            }
        }
    }

    private BalData carriedAmounts(BalData first) {
        BalData carried = new BalData();
        carried.setBeginFor(first.getBeginFor());
        carried.setBeginLocal(first.getBeginLocal());
        carried.setBeginQty(first.getBeginQty());
        // Year amount minus period amount is what was booked before the transfer period, which the
        // transfer carried in.
        carried.setYearDebitFor(first.getYearDebitFor().subtract(first.getDebitFor()));
        carried.setYearDebitLocal(first.getYearDebitLocal().subtract(first.getDebitLocal()));
        carried.setYearDebitQty(first.getYearDebitQty().subtract(first.getDebitQty()));
        carried.setYearCreditFor(first.getYearCreditFor().subtract(first.getCreditFor()));
        carried.setYearCreditLocal(first.getYearCreditLocal().subtract(first.getCreditLocal()));
        carried.setYearCreditQty(first.getYearCreditQty().subtract(first.getCreditQty()));
        return carried;
    }

    private boolean isActivityZero(BalData data) {
        return isZero(data.getDebitFor(), data.getDebitLocal(), data.getDebitQty(), data.getCreditFor(),
                data.getCreditLocal(), data.getCreditQty());
    }

    /**
     * compareTo rather than equals, so 0.00 counts as zero whatever its scale.
     */
    private boolean isZero(BigDecimal... amounts) {
        for (BigDecimal amount : amounts) {
            if (amount.compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        return true;
    }

    private void subtract(BalData data, BalData carried, boolean sameYear) {
        data.setBeginFor(data.getBeginFor().subtract(carried.getBeginFor()));
        data.setBeginLocal(data.getBeginLocal().subtract(carried.getBeginLocal()));
        data.setBeginQty(data.getBeginQty().subtract(carried.getBeginQty()));
        // End moves by the begin amount alone, since the period's own debits and credits stay on
        // the row.
        data.setEndFor(data.getEndFor().subtract(carried.getBeginFor()));
        data.setEndLocal(data.getEndLocal().subtract(carried.getBeginLocal()));
        data.setEndQty(data.getEndQty().subtract(carried.getBeginQty()));
        if (sameYear) {
            data.setYearDebitFor(data.getYearDebitFor().subtract(carried.getYearDebitFor()));
            data.setYearDebitLocal(data.getYearDebitLocal().subtract(carried.getYearDebitLocal()));
            data.setYearDebitQty(data.getYearDebitQty().subtract(carried.getYearDebitQty()));
            data.setYearCreditFor(data.getYearCreditFor().subtract(carried.getYearCreditFor()));
            data.setYearCreditLocal(data.getYearCreditLocal().subtract(carried.getYearCreditLocal()));
            data.setYearCreditQty(data.getYearCreditQty().subtract(carried.getYearCreditQty()));
        }
    }
}
