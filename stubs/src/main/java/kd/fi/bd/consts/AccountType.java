// Stand-in for the platform type kd.fi.bd.consts.AccountType: not the real platform, only what the general ledger calls.
package kd.fi.bd.consts;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Account type codes ('accounttype' of bd_accounttype): A, B and C are the budget kinds. */
public class AccountType {
    public static final String[] FINANCIAL_ACCOUNT = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    public static final String[] BUDGET_ACCOUNT = {"A", "B", "C"};

    public static boolean isBudGetType(String accountType) {
        return accountType != null && Arrays.asList(BUDGET_ACCOUNT).contains(accountType.trim());
    }

    public static boolean isBudgetProp(String accountType) {
        return isBudGetType(accountType);
    }

    public static boolean isBudgetType(long accountTypeId) {
        List<DynamicObject> types = ORM.storeLoad("bd_accounttype", new QFilter[] {new QFilter("id", "=", accountTypeId)});
        return !types.isEmpty() && isBudGetType(types.get(0).getString("accounttype"));
    }
}
