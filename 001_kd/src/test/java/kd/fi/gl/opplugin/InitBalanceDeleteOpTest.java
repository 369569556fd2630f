package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import kd.bos.cache.ThreadCache;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;

class InitBalanceDeleteOpTest {

    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_initbalance");

    @AfterEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
        for (String key : new String[] {"1-2", "2-2"}) {
            CacheHelper.getDistributeCache(CacheModule.book).remove(key);
        }
    }

    private static void book(long id, long org, boolean ended) {
        DynamicObject book = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_accountbook"));
        book.set("id", id);
        book.set("org", org);
        book.set("bookstype", 2L);
        book.set("isendinit", ended);
        ORM.storeSave(book);
    }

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
        OperationResult refused = delete(balance(11L, 1L), balance(12L, 1L));
        assertFalse(refused.isSuccess());
        List<String> messages = refused.getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getMessage).collect(Collectors.toList());
        assertEquals(List.of("已结束初始化，不允许删除。", "已结束初始化，不允许删除。"), messages);

        book(20L, 2L, false);
        OperationResult deleted = delete(balance(21L, 2L));
        assertTrue(deleted.isSuccess());
        assertEquals(List.of(21L), deleted.getSuccessPkIds());
        List<DynamicObject> records = ORM.storeLoad("gl_initbalance", null).stream()
                .filter(r -> "1".equals(r.getString("isdeleted"))).collect(Collectors.toList());
        assertEquals(1, records.size());
        assertEquals(2L, records.get(0).getLong("org_id"));
    }
}
