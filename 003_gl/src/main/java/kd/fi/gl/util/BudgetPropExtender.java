/*
 * Fills the accounting type of each row in a collection of voucher list rows, which is handed in
 * together with its entity type, from the row's account. extend reads the first row's property
 * type to pick whichever key style the rows use. It then collects the distinct account ids and
 * loads those accounts once from cache. Each row whose account was found gets the value of
 * AccountUtils.parseAccountingType. Rows with no account, or whose account was not loaded, keep
 * their current value.
 */
package kd.fi.gl.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Fills the entry accounting type (financial or budget) of voucher list rows from each row's
 * account, since the list reads rows by SQL and the type is derived, not stored with the row.
 */
public class BudgetPropExtender {

    /**
     * Rows may name properties with an underscore or a dot. The first key that the row type has is
     * used.
     */
    private static final String[] ACCOUNTING_TYPE_KEYS = {"entries_accountingtype", "entries.accountingtype"};
    private static final String[] ACCOUNT_KEYS = {"entries_account", "entries.account"};

    private final DynamicObjectCollection rows;
    private final MainEntityType entityType;

    public BudgetPropExtender(DynamicObjectCollection rows, MainEntityType entityType) {
        this.rows = rows;
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void extend() {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        // Only the first row's type is inspected, and the keys found there are applied to every
        // row.
        DynamicObjectType rowType = rows.get(0).getDynamicObjectType();
        String typeKey = findKey(rowType, ACCOUNTING_TYPE_KEYS);
        String accountKey = findKey(rowType, ACCOUNT_KEYS);
        // If either property is absent, the rows are left unchanged.
        if (typeKey == null || accountKey == null) {
            return;
        }
        Set<Object> accountIds = new HashSet<>(rows.size());
        for (DynamicObject row : rows) {
            Object accountId = accountId(row.get(accountKey));
            if (accountId != null) {
                accountIds.add(accountId);
            }
        }
        if (accountIds.isEmpty()) {
            return;
        }
        // One cache load covers all distinct ids instead of one query per row.
        Map<Object, DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache(accountIds.toArray(), "bd_accountview");
        for (DynamicObject row : rows) {
            Object accountId = accountId(row.get(accountKey));
            DynamicObject account = accountId == null ? null : accounts.get(accountId);
            if (account != null) {
                row.set(typeKey, AccountUtils.parseAccountingType(account));
            }
        }
    }

    private static Object accountId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        // Null, non-numbers and 0 count as no account. For example, 0L is skipped while 12L is
        // returned as is.
        return value instanceof Number && ((Number) value).longValue() != 0L ? value : null;
    }

    private static String findKey(DynamicObjectType rowType, String[] keys) {
        if (rowType == null) {
            return null;
        }
        for (String key : keys) {
            if (rowType.getProperties().containsKey(key)) {
                return key;
            }
        }
        return null;
    }
}
