/*
 * Deletes automatic transfer scheme 560 of org 56001 and book type 56002 with AutoTransDeleteOp
 * and checks which stored rows of three related entities go with it. Removed are expression 1 (row
 * id r1) and assist dimension 11 (row id r2), both of the scheme's org, plus percentage 21, which
 * entry r1 names. Rows of org 56999 or with another row id stay, as does percentage 22.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;

class AutoTransDeleteOpTest {
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_autotrans");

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

    private static List<Object> ids(String entity) {
        // An empty filter array loads every row, and the ids are sorted so the lists compare
        // regardless of store order.
        return ORM.storeLoad(entity, new QFilter[0]).stream().map(DynamicObject::getPkValue).sorted()
                .collect(Collectors.toList());
    }

    @AfterEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
        // The book cache key joins org and book type, the same pair as the book saved in the test.
        CacheHelper.getDistributeCache(CacheModule.book).remove("56001-56002");
    }

    @Test
    void deletingASchemeRemovesItsOwnExpressionsAssistDimsAndPercentages() {
        // Saves an account book for the scheme's org and book type, with a current period.
        saved("gl_accountbook", "id", 56003L, "org", ref("bos_org", 56001L),
                "bookstype", ref("bd_accountbookstype", 56002L), "curperiod", ref("bd_period", 56010L));
        saved("gl_autotransexpression", "id", 1L, "org", ref("bos_org", 56001L), "autorowid", "r1");
        saved("gl_autotransexpression", "id", 2L, "org", ref("bos_org", 56001L), "autorowid", "other");
        // This row has the same row id as entry r1 but another org, and the test expects it to
        // stay.
        saved("gl_autotransexpression", "id", 3L, "org", ref("bos_org", 56999L), "autorowid", "r1");
        saved("gl_finalprocess_assgrp", "id", 11L, "org", ref("bos_org", 56001L), "assgrprow", "r2");
        saved("gl_finalprocess_assgrp", "id", 12L, "org", ref("bos_org", 56999L), "assgrprow", "r2");
        saved("gl_autotrans_percent", "id", 21L);
        saved("gl_autotrans_percent", "id", 22L);

        DynamicObject scheme = new DynamicObject(TYPE);
        scheme.set("id", 560L);
        scheme.set("org", ref("bos_org", 56001L));
        scheme.set("bookstype", ref("bd_accountbookstype", 56002L));
        DynamicObject first = scheme.getDynamicObjectCollection("autotransentry").addNew();
        first.set("autorowid", "r1");
        // Entry r1 names percentage 21 and entry r2 names none, so only 21 is expected to be
        // deleted.
        first.set("percentexp", 21L);
        DynamicObject second = scheme.getDynamicObjectCollection("autotransentry").addNew();
        second.set("autorowid", "r2");

        OperationRunner.run("delete", TYPE, new DynamicObject[] {scheme}, null, new AutoTransDeleteOp());

        assertEquals(List.of(2L, 3L), ids("gl_autotransexpression"));
        assertEquals(List.of(12L), ids("gl_finalprocess_assgrp"));
        assertEquals(List.of(22L), ids("gl_autotrans_percent"));
    }
}
