/*
 * Runs the uncheck validator over five unsaved vouchers that each break at most one rule, and
 * checks that each refused voucher gets exactly one message and that only voucher 5 succeeds.
 * Books are saved with a current period and an enable flag, while the vouchers are handed to the
 * runner directly.
 */
package kd.fi.gl.voucher.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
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

class VoucherUnCheckValidatorTest {
    /**
     * The voucher type is taken from the metadata cache as it stands, with no test registration.
     */
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_voucher");

    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    /**
     * Saves a book whose current period is the one the passing vouchers use; the enable flag is
     * stored as the string "1" or "0".
     */
    private static void book(long id, String enable) {
        DynamicObject b = ref("gl_accountbook", id);
        b.set("curperiod", ref("bd_period", 202405L));
        b.set("enable", enable);
        ORM.storeSave(b);
    }

    /**
     * In ischeck, "c" marks a checked voucher and "a" an unchecked one; the voucher is not saved,
     * only passed to the runner.
     */
    private static DynamicObject voucher(long id, long book, long period, String ischeck, boolean posted) {
        DynamicObject v = ref("gl_voucher", id);
        v.set("org", ref("bos_org", 1L));
        v.set("booktype", ref("bd_accountbookstype", 9L));
        v.set("book", ref("gl_accountbook", book));
        v.set("period", ref("bd_period", period));
        v.set("ischeck", ischeck);
        v.set("ispost", posted);
        return v;
    }

    @BeforeEach
    void clear() {
        // Each test starts with an empty store and thread cache, so books saved by another test
        // cannot affect the outcome.
        ORM.storeClear();
        ThreadCache.clear();
    }

    @Test
    void unCheckPassesOnlyCheckedUnpostedVouchersOfOpenPeriodsAndEnabledBooks() {
        book(100L, "1");
        book(200L, "0");
        OperationResult result = new OperationRunner("uncheck", TYPE, null).addValidator(new VoucherUnCheckValidator())
                .execute(new DynamicObject[] {
                        voucher(1L, 200L, 202404L, "c", false), // closed period; the disabled book is not reported
                        voucher(2L, 200L, 202405L, "c", false), // disabled book
                        voucher(3L, 100L, 202405L, "a", false), // not checked
                        voucher(4L, 100L, 202405L, "c", true),  // posted
                        voucher(5L, 100L, 202405L, "c", false), // passes
                });

        // Messages are collected per voucher id, and several messages are joined with "|", so a
        // voucher refused for two reasons would not match the single expected message.
        Map<Object, String> messages = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.merge(info.getPkValue(), info.getMessage(), (a, b) -> a + "|" + b);
        }
        assertEquals(Map.of(1L, "凭证所属期间已结账，请先反结账后再操作凭证。", 2L, "不能操作已禁用账簿的凭证。",
                3L, "凭证未复核，无需反复核。", 4L, "凭证已过账，不能反复核。"), messages);
        // Voucher 5 is checked, unposted, in the current period of enabled book 100, and is the
        // only one expected to pass.
        assertEquals(List.of(5L), result.getSuccessPkIds());
    }
}
