// Stand-in for the platform type kd.fi.bd.util.flex.FlexDefaultValueBatchReader: not the real platform, only what the general ledger calls.
package kd.fi.bd.util.flex;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.util.BdStore;

/**
 * Default assist values of accounts: the 'checkitementry' rows of the orgs' accounts
 * (asstactitem.flexfield, defaultvalue, and optionally currency).
 */
public class FlexDefaultValueBatchReader {
    public static FlexDefaultValueMatchCollection init(Set<Long> orgIds) {
        FlexDefaultValueMatchCollection c = new FlexDefaultValueMatchCollection();
        for (DynamicObject acc : BdStore.all("bd_accountview")) {
            long org = BdStore.refId(acc, "createorg");
            if (org != 0L && !orgIds.contains(org)) {
                continue;
            }
            long master = BdStore.idOf(acc.get("masterid"));
            for (DynamicObject row : acc.getDynamicObjectCollection("checkitementry")) {
                DynamicObject item = row.getDynamicObject("asstactitem");
                String flex = item == null ? null : item.getString("flexfield");
                Object value = row.get("defaultvalue");
                if (flex != null && value != null) {
                    c.values.put(master + "|" + BdStore.refId(row, "currency") + "|" + flex, value instanceof DynamicObject
                            ? ((DynamicObject) value).getPkValue() : value);
                }
            }
        }
        return c;
    }

    public static class FlexDefaultValueMatchCollection {
        private final Map<String, Object> values = new HashMap<>();

        /** The default for the account and currency, else the account's default for any currency. */
        public Object getDefaultValue(long accountMasterId, long currencyId, String flexField) {
            Object v = values.get(accountMasterId + "|" + currencyId + "|" + flexField);
            return v != null ? v : values.get(accountMasterId + "|0|" + flexField);
        }
    }
}
