// Stand-in for the platform type kd.fi.bd.service.voucher.TempVoucherService: not the real platform, only what the general ledger calls.
package kd.fi.bd.service.voucher;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.fi.bd.util.BdStore;

/** Vouchers kept in temporary status: 'gl_tempvoucher' objects (voucherid, keys, accountids). */
public class TempVoucherService {
    public static final String ENTITY = "gl_tempvoucher";

    public static void deleteByIds(Long[] voucherIds) {
        Set<Long> ids = new java.util.HashSet<>(Arrays.asList(voucherIds));
        for (DynamicObject t : BdStore.where(ENTITY, x -> ids.contains(BdStore.idOf(x.get("voucherid"))))) {
            ORM.storeDelete(ENTITY, t.getPkValue());
        }
    }

    public static void updateOrInsert(Map<Long, Tuple<Long[], Set<Long>>> values) {
        deleteByIds(values.keySet().toArray(new Long[0]));
        ORM orm = ORM.create();
        values.forEach((voucherId, v) -> {
            DynamicObject t = orm.newDynamicObject(ENTITY);
            t.set("voucherid", voucherId);
            t.set("keys", v.item1 == null ? "" : Arrays.toString(v.item1));
            t.set("accountids", v.item2 == null ? "" : v.item2.toString());
            ORM.storeSave(t);
        });
    }
}
