/*
 * Checks how the initial-balance plug-ins use the account book in the in-memory store. Deleting is
 * refused row by row when the book for the row's org has ended initialization; otherwise the
 * deleted row stays stored, flagged as deleted. A save confirmed to cover replaces the stored row
 * of the same combination in the same org and leaves another org's row alone. Each test seeds
 * books with book(), builds rows with balance(), and relies on clear() to empty the store, the
 * thread cache and the book cache before the next test.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.cache.ThreadCache;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;

class InitBalanceDeleteOpTest {

    /**
     * Shared by both plug-in runs and by balance(), so every row built here has the
     * initial-balance entity type.
     */
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_initbalance");

    @AfterEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
        // The two keys pair orgs 1 and 2 with book type 2, the only pairs the tests seed. Removing
        // them stops a book cached with one isendinit value from deciding the next test.
        for (String key : new String[] {"1-2", "2-2"}) {
            CacheHelper.getDistributeCache(CacheModule.book).remove(key);
        }
    }

    /**
     * Book type is fixed at 2 to match the reference balance() sets, so the plug-in finds this
     * book from a row's org alone.
     */
    private static void book(long id, long org, boolean ended) {
        DynamicObject book = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_accountbook"));
        book.set("id", id);
        book.set("org", org);
        book.set("bookstype", 2L);
        book.set("isendinit", ended);
        ORM.storeSave(book);
    }

    /**
     * Org and book type are references holding only an id. The account is a raw id 500, which the
     * cover test replaces with a loaded account.
     */
    private static DynamicObject balance(long id, long org) {
        DynamicObject o = new DynamicObject(TYPE);
        o.set("id", id);
        o.set("org", ref("bos_org", org));
        o.set("booktype", ref("bd_accountbookstype", 2L));
        o.set("account", 500L);
        return o;
    }

    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    private static OperationResult delete(DynamicObject... rows) {
        return OperationRunner.run("delete", TYPE, rows, OperateOption.create(), new InitBalanceDeleteOp());
    }

    @Test
    void endedInitializationRefusesDeleteAndOtherwiseADeletionRecordIsKept() {
        book(10L, 1L, true);
        // Both rows belong to org 1, whose book 10 has ended initialization, so each row gets its
        // own refusal and the same message appears twice.
        OperationResult refused = delete(balance(11L, 1L), balance(12L, 1L));
        assertFalse(refused.isSuccess());
        List<String> messages = refused.getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getMessage).collect(Collectors.toList());
        assertEquals(List.of("已结束初始化，不允许删除。", "已结束初始化，不允许删除。"), messages);

        // Org 2's book has not ended initialization, so row 21 passes and is reported as the only
        // successful primary key.
        book(20L, 2L, false);
        OperationResult deleted = delete(balance(21L, 2L));
        assertTrue(deleted.isSuccess());
        assertEquals(List.of(21L), deleted.getSuccessPkIds());
        // Row 21 is still in the store after the delete, flagged isdeleted "1". Exactly one such
        // record, in org 2, shows the deletion is kept as a record rather than removed.
        List<DynamicObject> records = ORM.storeLoad("gl_initbalance", null).stream()
                .filter(r -> "1".equals(r.getString("isdeleted"))).collect(Collectors.toList());
        assertEquals(1, records.size());
        assertEquals(2L, records.get(0).getLong("org_id"));
    }

    /** After "组合值已存在，是否覆盖？" yes, InitBalanceEdit saves again with cover=true; the new row replaces the stored one. */
    @Test
    void aSaveConfirmedToCoverReplacesTheStoredRowOfTheSameCombination() {
        book(20L, 2L, false);
        DynamicObject account = ref("bd_accountview", 500L);
        // The cover test marks the account as a leaf before saving it.
        account.set("isleaf", true);
        ORM.storeSave(account);
        for (long id : new long[] {21L, 22L}) {
            // Row 21 is in org 2 and row 22 in org 1. Both use the same account and book type, so
            // only the org tells their combinations apart.
            DynamicObject stored = balance(id, id == 21L ? 2L : 1L); // the same account in org 2 and in org 1
            stored.set("account", account);
            stored.set("isdeleted", false);
            stored.set("begindebitlocal", new BigDecimal("500"));
            ORM.storeSave(stored);
        }
        // Id 0 makes this a new row. Its org, book type and account match stored row 21, so saving
        // it meets the existing combination.
        DynamicObject again = balance(0L, 2L);
        again.set("account", account);
        again.set("isdeleted", false);
        again.set("begindebitlocal", new BigDecimal("800"));
        OperateOption cover = OperateOption.create();
        // The cover variable, set to "true", is what lets the save replace the stored row instead
        // of stopping at the existing combination.
        cover.setVariableValue("cover", "true");

        OperationResult saved = new OperationRunner("save", TYPE, cover).addPlugIn(new InitBalanceSaveOp())
                .setAction(SaveServiceHelper::save).execute(new DynamicObject[] {again});

        assertTrue(saved.isSuccess());
        List<String> rows = ORM.storeLoad("gl_initbalance", null).stream()
                .map(r -> r.getLong("org_id") + ":" + r.getBigDecimal("begindebitlocal").toPlainString())
                .sorted().collect(Collectors.toList());
        // Exactly two rows remain. Org 2 now holds 800 instead of 500, so row 21 was replaced
        // rather than joined by a second row, and org 1's 500 is unchanged.
        assertEquals(List.of("1:500", "2:800"), rows);
    }
}
