// Stand-in for the platform type kd.fi.bd.service.budgetaccounting.dao.VoucherDaoImpl: not the real platform, only what the general ledger calls.
package kd.fi.bd.service.budgetaccounting.dao;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.util.BdStore;

public class VoucherDaoImpl {
    private static final VoucherDaoImpl INSTANCE = new VoucherDaoImpl();

    public static VoucherDaoImpl getInstance() {
        return INSTANCE;
    }

    /** The highest entry seq of each voucher ('gl_voucher' entries). */
    public Map<Long, Long> getMaxSeqMap(Collection<Long> voucherIds) {
        Map<Long, Long> result = new LinkedHashMap<>();
        for (DynamicObject v : BdStore.where("gl_voucher", x -> voucherIds.contains(BdStore.idOf(x.getPkValue())))) {
            long max = 0L;
            for (DynamicObject e : v.getDynamicObjectCollection("entries")) {
                max = Math.max(max, e.getLong("seq"));
            }
            result.put(BdStore.idOf(v.getPkValue()), max);
        }
        return result;
    }
}
