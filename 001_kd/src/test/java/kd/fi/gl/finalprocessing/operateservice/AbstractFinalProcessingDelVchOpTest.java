/*
 * Runs TransPLProgramsDelVchOp, the deletevoucher operation on gl_transplprogram schemes, against
 * the in-memory ORM store. Vouchers are tied to schemes by gl_voucherrelation rows, with srcentity
 * holding the scheme id, targentity the voucher id, and a type and a period. The book is found
 * from the scheme's org and book type. The first case checks per-scheme refusals and that only
 * vouchers of the current period are removed. The second checks that two schemes sharing one
 * voucher both succeed.
 */
package kd.fi.gl.finalprocessing.operateservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;

class AbstractFinalProcessingDelVchOpTest {
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_transplprogram");

    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    private static void saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        ORM.storeSave(o);
    }

    /**
     * Every scheme uses book type 61002, so its org alone decides whether a book is found.
     */
    private static DynamicObject scheme(long id, String name, long orgId) {
        DynamicObject o = new DynamicObject(TYPE);
        o.set("id", id);
        o.set("name", name);
        o.set("org", ref("bos_org", orgId));
        o.set("book", ref("bd_accountbookstype", 61002L));
        return o;
    }

    @AfterEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
        // Drops the cached book keyed by org id and book type id so the next test reloads it from
        // the store.
        CacheHelper.getDistributeCache(CacheModule.book).remove("61001-61002");
    }

    @Test
    void deletesOnlyTheCurrentPeriodVouchersOfSchemesThatHaveBookAndVouchers() {
        // The only book: org 61001, book type 61002, current period 61010.
        saved("gl_accountbook", "id", 61003L, "org", ref("bos_org", 61001L),
                "bookstype", ref("bd_accountbookstype", 61002L), "curperiod", ref("bd_period", 61010L));
        saved("gl_voucher", "id", 71L);
        saved("gl_voucher", "id", 72L);
        // Relation 81 ties scheme 613 to voucher 71 in period 61010, the book's current one.
        // Relation 82 ties scheme 613 to voucher 72 in period 61009. Relation 83 ties scheme 612
        // to voucher 72 with type 2 instead of 3.
        saved("gl_voucherrelation", "id", 81L, "srcentity", 613L, "type", "3", "period", 61010L, "targentity", 71L);
        saved("gl_voucherrelation", "id", 82L, "srcentity", 613L, "type", "3", "period", 61009L, "targentity", 72L);
        saved("gl_voucherrelation", "id", 83L, "srcentity", 612L, "type", "2", "period", 61010L, "targentity", 72L);

        // Scheme 611's org 61999 has no book. Scheme 612 has a book but only a type 2 relation, so
        // it is refused as having no vouchers. Scheme 613 goes ahead.
        OperationResult result = OperationRunner.run("deletevoucher", TYPE, new DynamicObject[] {
                scheme(611L, "NoBook", 61999L), scheme(612L, "NoVch", 61001L), scheme(613L, "Done", 61001L)},
                null, new TransPLProgramsDelVchOp());

        Map<Object, String> errors = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            errors.put(info.getPkValue(), info.getMessage());
        }
        assertEquals(Map.of(611L, "NoBook：该方案的账簿信息不存在。", 612L, "NoVch：该方案未生成凭证，不能删除。"), errors);
        // Voucher 71 is deleted; voucher 72 stays because scheme 613's relation to it is in
        // another period.
        assertNull(ORM.storeGet("gl_voucher", 71L));
        assertNotNull(ORM.storeGet("gl_voucher", 72L));
    }

    @Test
    void aSchemeWhoseVoucherAnotherSchemeDeletedIsDoneToo() {
        saved("gl_accountbook", "id", 61003L, "org", ref("bos_org", 61001L),
                "bookstype", ref("bd_accountbookstype", 61002L), "curperiod", ref("bd_period", 61010L));
        saved("gl_voucher", "id", 71L);
        saved("gl_voucherrelation", "id", 81L, "srcentity", 613L, "type", "3", "period", 61010L, "targentity", 71L);
        saved("gl_voucherrelation", "id", 84L, "srcentity", 614L, "type", "3", "period", 61010L, "targentity", 71L);

        OperationResult result = OperationRunner.run("deletevoucher", TYPE, new DynamicObject[] {
                scheme(613L, "A", 61001L), scheme(614L, "B", 61001L)}, null, new TransPLProgramsDelVchOp());

        // Both schemes succeed even though voucher 71 is deleted only once.
        assertEquals(Set.of(613L, 614L), Set.copyOf(result.getSuccessPkIds()));
    }
}
