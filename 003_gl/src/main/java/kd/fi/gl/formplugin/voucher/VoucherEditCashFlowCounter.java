/*
 * Stores the voucher's counts of cash, profit-and-loss and other accounts as strings in the view's
 * cache manager, one key for each kind. Each getter parses the stored string and returns -1 when
 * no value is stored, which the calculator treats as not yet counted.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.Optional;

/**
 * 凭证现金流量科目计数器
 */
public class VoucherEditCashFlowCounter {

    private static final String N_CASH_N_PL_COUNT = "notCashNotPLCount";
    private static final String CASH_COUNT = "cashAcctCount";
    private static final String PL_COUNT = "plAcctCount";

    private final VoucherEditView voucherEditView;

    protected VoucherEditCashFlowCounter(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    protected void setCashCount(int cashCount) {
        voucherEditView.getCacheManager().set(CASH_COUNT, String.valueOf(cashCount));
    }

    protected int getCashCount() {
        // A stored value that is not a valid integer makes Integer.parseInt throw
        // NumberFormatException instead of falling back to -1.
        return Optional.ofNullable(voucherEditView.getCacheManager().get(CASH_COUNT)).map(Integer::parseInt).orElse(-1);
    }

    protected void setPLCount(int plCount) {
        voucherEditView.getCacheManager().set(PL_COUNT, String.valueOf(plCount));
    }

    protected int getPLCount() {
        return Optional.ofNullable(voucherEditView.getCacheManager().get(PL_COUNT)).map(Integer::parseInt).orElse(-1);
    }

    protected void setNonCashNonPLCount(int nonCashNonPLCount) {
        voucherEditView.getCacheManager().set(N_CASH_N_PL_COUNT, String.valueOf(nonCashNonPLCount));
    }

    protected int getNonCashNonPLCount() {
        return Optional.ofNullable(voucherEditView.getCacheManager().get(N_CASH_N_PL_COUNT)).map(Integer::parseInt).orElse(-1);
    }

    /**
     * Removes the three count keys from the view's page cache.
     */
    protected void resetCount() {
        voucherEditView.getPageCache().remove(CASH_COUNT);
        voucherEditView.getPageCache().remove(PL_COUNT);
        voucherEditView.getPageCache().remove(N_CASH_N_PL_COUNT);
    }
}
