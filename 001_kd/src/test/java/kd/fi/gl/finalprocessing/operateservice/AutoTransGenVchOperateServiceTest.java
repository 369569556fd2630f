/*
 * Checks that the createvoucher operation of AutoTransGenVchOperateService on gl_autotrans refuses
 * a scheme whose book is missing or not done with initialization, and that no voucher is saved.
 * Books are matched by the scheme's org and book type.
 */
package kd.fi.gl.finalprocessing.operateservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;

class AutoTransGenVchOperateServiceTest {
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_autotrans");

    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    private static DynamicObject scheme(long id, long orgId) {
        DynamicObject o = new DynamicObject(TYPE);
        o.set("id", id);
        o.set("org", ref("bos_org", orgId));
        o.set("bookstype", ref("bd_accountbookstype", 57002L));
        return o;
    }

    @AfterEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
        // Removes the cached book for org 57001 and book type 57002 so that other tests do not see
        // this one.
        CacheHelper.getDistributeCache(CacheModule.book).remove("57001-57002");
    }

    @Test
    void noVoucherIsGeneratedWithoutAnInitializedBook() {
        // Creates the request context that clear removes again.
        RequestContext.getOrCreate();
        DynamicObject book = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_accountbook"));
        book.set("id", 57003L);
        book.set("org", ref("bos_org", 57001L));
        book.set("bookstype", ref("bd_accountbookstype", 57002L));
        // isendinit false marks the one stored book as not done with initialization, which causes
        // scheme 572's refusal.
        book.set("isendinit", false);
        ORM.storeSave(book);

        // Scheme 571 points at org 57999, which has no book; scheme 572 matches the stored book.
        OperationResult result = OperationRunner.run("createvoucher", TYPE,
                new DynamicObject[] {scheme(571L, 57999L), scheme(572L, 57001L)}, null, new AutoTransGenVchOperateService());

        Map<Object, String> errors = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            errors.put(info.getPkValue(), info.getMessage());
        }
        assertEquals(Map.of(571L, "方案对应的账簿不存在。", 572L, "账簿未结束初始化，不能生成凭证。"), errors);
        // No scheme succeeds and the gl_voucher store stays empty.
        assertEquals(List.of(), result.getSuccessPkIds());
        assertEquals(List.of(), ORM.storeLoad("gl_voucher", new kd.bos.orm.query.QFilter[0]));
    }
}
