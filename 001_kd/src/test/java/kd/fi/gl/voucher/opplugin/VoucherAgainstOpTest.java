package kd.fi.gl.voucher.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

class VoucherAgainstOpTest {
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_voucher");

    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    /** A loaded voucher; storedStatus null means it has been deleted since. */
    private static DynamicObject loaded(long id, String storedStatus, boolean reversing, boolean bookHasPeriod) {
        DynamicObject v = ref("gl_voucher", id);
        v.set("billstatus", storedStatus);
        if (storedStatus != null) {
            // Saving and then rebuilding leaves only id and status in the store. Book and
            // isreverse exist only on the returned copy.
            ORM.storeSave(v);
            v = ref("gl_voucher", id);
        }
        DynamicObject book = ref("gl_accountbook", 100L);
        if (bookHasPeriod) {
            // Without a current period, voucher 4 hits the book-period rule.
            book.set("curperiod", ref("bd_period", 202405L));
        }
        v.set("book", book);
        v.set("isreverse", reversing);
        // Marking it as loaded makes the operation compare it with the store. Voucher 1 is never
        // stored, so it reads as deleted.
        v.getDataEntityState().setFromDatabase(true);
        return v;
    }

    @BeforeEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
    }

    @Test
    void reversingIsRefusedForDeletedReversingUnauditedAndPeriodlessVouchers() {
        OperationResult result = OperationRunner.run("against", TYPE, new DynamicObject[] {
                loaded(1L, null, false, true),
                loaded(2L, "C", true, true),
                loaded(3L, "B", false, true),
                loaded(4L, "C", false, false),
        }, null, new VoucherAgainstOp());

        // Messages are keyed by pk and joined with "|". A voucher refused for two rules gets one
        // combined value and fails the exact match.
        Map<Object, String> messages = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.merge(info.getPkValue(), info.getMessage(), (a, b) -> a + "|" + b);
        }
        assertEquals(Map.of(1L, "该条数据已被删除。", 2L, "冲销凭证不允许再次冲销。", 3L, "只有已审核的凭证才允许冲销。",
                4L, "凭证账簿无法获取当前期间。"), messages);
        assertTrue(result.getSuccessPkIds().isEmpty());
    }
}
