// Stand-in for the platform type kd.fi.bd.service.voucher.TempVoucherCFService: not the real platform, only what the general ledger calls.
package kd.fi.bd.service.voucher;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.fi.bd.util.BdStore;

/** Cash flow items of vouchers in temporary status: 'gl_tempvouchercf' objects (voucherid, org, cfitem). */
public class TempVoucherCFService {
    public static final String ENTITY = "gl_tempvouchercf";

    public static void deleteByIds(Long[] voucherIds) {
        Set<Long> ids = new java.util.HashSet<>(Arrays.asList(voucherIds));
        for (DynamicObject t : BdStore.where(ENTITY, x -> ids.contains(BdStore.idOf(x.get("voucherid"))))) {
            ORM.storeDelete(ENTITY, t.getPkValue());
        }
    }

    public static void updateOrInsert(Set<Long> voucherIds, Map<Long, Long> voucherOrgs, Map<Long, Set<Long>> voucherCashflows) {
        deleteByIds(voucherIds.toArray(new Long[0]));
        ORM orm = ORM.create();
        for (Long voucherId : voucherIds) {
            for (Long item : voucherCashflows.getOrDefault(voucherId, Collections.emptySet())) {
                DynamicObject t = orm.newDynamicObject(ENTITY);
                t.set("voucherid", voucherId);
                t.set("org", voucherOrgs.get(voucherId));
                t.set("cfitem", item);
                ORM.storeSave(t);
            }
        }
    }
}
