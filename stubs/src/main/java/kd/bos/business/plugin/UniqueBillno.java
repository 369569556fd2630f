// Stand-in for the platform type kd.bos.business.plugin.UniqueBillno: not the real platform, only what the general ledger calls.
package kd.bos.business.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Checks bill numbers against the stored bills. */
public class UniqueBillno {
    /** Whether a stored bill passes the filters (the number is taken). */
    public boolean checkReatedInDB(String entityNum, QFilter[] filters) {
        return filters != null && !ORM.storeLoad(entityNum, filters).isEmpty();
    }

    /** The given bills (by number) whose numbers are already taken by other stored bills. */
    public Map<String, DynamicObject> checkRepeatDateInDB(String entityNum, String billNoKey, Map<String, DynamicObject> billsByNumber, QFilter[] filters) {
        Map<String, DynamicObject> repeated = new LinkedHashMap<>();
        for (Map.Entry<String, DynamicObject> e : billsByNumber.entrySet()) {
            for (DynamicObject stored : ORM.storeLoad(entityNum, new QFilter[] {new QFilter(billNoKey, "=", e.getKey())})) {
                if (!String.valueOf(stored.getPkValue()).equals(String.valueOf(e.getValue().getPkValue()))) {
                    repeated.put(e.getKey(), e.getValue());
                }
            }
        }
        return repeated;
    }
}
