/*
 * Runs the unsubmit validator over three vouchers that should all be refused, for an unsubmitted
 * saved status, for being reviewed, and for a disabled book. Each voucher is saved with its stored
 * status, and a separate in-memory copy with status B, marked as loaded from the database, is what
 * the runner gets. Voucher 1 is expected to be refused even though its copy says B, so the test
 * expects the saved status to be the one checked.
 */
package kd.fi.gl.voucher.validate;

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

class VoucherUnsubmitValidatorTest {
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_voucher");

    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    /**
     * Unlike the uncheck test, the enable flag is stored here as a boolean.
     */
    private static void book(long id, boolean enable) {
        DynamicObject b = ref("gl_accountbook", id);
        b.set("curperiod", ref("bd_period", 202405L));
        b.set("enable", enable);
        ORM.storeSave(b);
    }

    /**
     * Saves a stored voucher with storedStatus and then returns a fresh object with the same id
     * whose billstatus is always B.
     */
    private static DynamicObject loaded(long id, long book, String storedStatus, String ischeck) {
        DynamicObject stored = ref("gl_voucher", id);
        stored.set("billstatus", storedStatus);
        stored.set("ischeck", ischeck); // the validator takes ischeck from the stored voucher
        ORM.storeSave(stored);
        DynamicObject v = ref("gl_voucher", id);
        v.set("org", ref("bos_org", 1L));
        v.set("book", ref("gl_accountbook", book));
        v.set("billstatus", "B");
        v.set("ischeck", ischeck);
        // Marks the copy as already persisted rather than new.
        v.getDataEntityState().setFromDatabase(true);
        return v;
    }

    @BeforeEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
    }

    @Test
    void unsubmitIsRefusedForUnsubmittedReviewedAndDisabledBookVouchers() {
        book(100L, true);
        book(200L, false);
        OperationResult result = new OperationRunner("unsubmit", TYPE, null).addValidator(new VoucherUnsubmitValidator())
                .execute(new DynamicObject[] {
                        loaded(1L, 100L, "A", "a"), // saved status is not submitted
                        loaded(2L, 100L, "B", "c"), // reviewed
                        loaded(3L, 200L, "B", "a"), // disabled book
                });

        Map<Object, String> messages = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.merge(info.getPkValue(), info.getMessage(), (a, b) -> a + "|" + b);
        }
        // Each voucher gets exactly one message: wrong saved status, reviewed, disabled book.
        assertEquals(Map.of(1L, "只有提交状态的凭证才可撤销。", 2L, "凭证已复核，无法撤销。", 3L, "无法操作已禁用账簿的凭证。"), messages);
        // With every voucher refused, no primary key reaches the success list.
        assertTrue(result.getSuccessPkIds().isEmpty());
    }
}
