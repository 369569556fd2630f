package kd.fi.gl.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Account types (property accounttype of bd_accounttype): the budget accounting types are budget
 * revenue "A", budget expenditure "B" and budget balance "C"; the others are financial.
 */
public class AccountType {

    /**
     * Unmodifiable and shared by isBudgetProp and the "not in" filter, so both agree on which
     * codes count as budget codes.
     */
    private static final List<String> BUDGET_ACCOUNT = Collections.unmodifiableList(Arrays.asList("A", "B", "C"));

    /**
     * Whether an account type code is a budget type.
     */
    public static boolean isBudgetProp(String accountType) {
        // The match is exact and case-sensitive, so a lowercase or padded code is not a budget
        // type.
        return accountType != null && BUDGET_ACCOUNT.contains(accountType);
    }

    /**
     * Whether the account type with this id is a budget type; an unknown id is not.
     */
    public static boolean isBudgetType(Long accountTypeId) {
        // Null and 0 are taken as no id and answered without a query.
        if (accountTypeId == null || accountTypeId == 0L) {
            return false;
        }
        DynamicObject type = QueryServiceHelper.queryOne("bd_accounttype", "accounttype",
                new QFilter[]{new QFilter("id", "=", accountTypeId)});
        // No row for the id, or a row with a financial code, gives false.
        return type != null && isBudgetProp(type.getString("accounttype"));
    }

    /**
     * Accounts whose type is not a budget type.
     */
    public static QFilter buildNonBudgetFilter() {
        return new QFilter("accounttype.accounttype", "not in", BUDGET_ACCOUNT);
    }
}
