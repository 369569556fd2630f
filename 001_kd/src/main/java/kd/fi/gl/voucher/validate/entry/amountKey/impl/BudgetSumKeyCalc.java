/*
 * Splits a voucher's entries into two balancing groups by account. Entries whose account reports
 * isBudget go to BUDGET; all others go to FINANCE, including entries with no account. Both calc
 * overloads read the account and share the same rule through of.
 */
package kd.fi.gl.voucher.validate.entry.amountKey.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.voucher.validate.AccountWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKey;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKeyCalc;

/**
 * 启用预算会计的账簿：预算科目与财务科目分别借贷平衡
 */
public class BudgetSumKeyCalc implements ISumKeyCalc<BudgetSumKeyCalc.BudgetKey> {

    public enum BudgetKey implements ISumKey {
        BUDGET, FINANCE;

        @Override
        public String getDescription(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
            // Loads the localized label on each call; it becomes the prefix of the imbalance
            // message for that group.
            return this == BUDGET
                    ? ResManager.loadKDString("预算会计", "BudgetSumKeyCalc_0", GLApp.instance.oppluginModule())
                    : ResManager.loadKDString("财务会计", "BudgetSumKeyCalc_1", GLApp.instance.oppluginModule());
        }
    }

    private static BudgetKey of(AccountWrapper account) {
        // A null account falls to FINANCE instead of throwing.
        return account != null && account.isBudget() ? BudgetKey.BUDGET : BudgetKey.FINANCE;
    }

    @Override
    public BudgetKey calc(VchEntryWrapper vchEntryWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        return of(vchEntryWrapper.getAccount());
    }

    @Override
    public BudgetKey calc(VoucherRowWrapper vchRowWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        return of(vchRowWrapper.getAccount());
    }
}
