/*
 * Tests the upgrade service that rewrites each JSON value in t_gl_assist so its keys follow the
 * flex properties' index order, then folds rows whose values become equal. Each assist row lives
 * twice: as raw SQL in the table and as a gl_assist object in the ORM store. The test reads the
 * rewritten text from the table, and reads deletions and repointed assgrp references from the
 * store.
 */
package kd.fi.gl.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.ORM;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

class ReorderFlexDataUpgradeServiceTest {

    private static final DBRoute FI = DBRoute.of("fi");

    private final IUpgradeService service = new ReorderFlexDataUpgradeService();

    /**
     * kv alternates field name and value, so it must hold an even number of items.
     */
    private static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * The service reads the table through SQL while the test checks survivors in the store, so
     * both copies are written up front.
     */
    private static DynamicObject assist(long id, String value) {
        DB.execute(FI, "insert into t_gl_assist values (?, ?)", id, value);
        return ORM.storeSave(obj("gl_assist", "id", id, "value", value));
    }

    private static String value(long id) {
        // Returns null when no row has that id, for example after a folded row is deleted.
        return DB.query(FI, "select fvalue from t_gl_assist where fid = ?", new Object[] {id},
            rs -> rs.next() ? rs.getString(1) : null);
    }

    private static long assgrpOf(String entity, long id) {
        Object a = ORM.storeGet(entity, id).get("assgrp");
        // assgrp may hold either the referenced object or its bare id, and both forms reduce to a
        // long.
        return ((Number) (a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a)).longValue();
    }

    @BeforeAll
    static void flexProperties() {
        // index order differs from alphabetical order
        FlexProperty zz = new FlexProperty("rf_zz");
        // rf_zz gets index 1 and rf_aa index 2, so reordered keys run rf_zz then rf_aa, the
        // reverse of alphabetical order.
        zz.setIndex(1);
        FlexEntityMetaUtils.register(zz);
        FlexProperty aa = new FlexProperty("rf_aa");
        aa.setIndex(2);
        FlexEntityMetaUtils.register(aa);
    }

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        // The table is recreated for every test because the other test drops it.
        DB.execute(FI, "drop table if exists t_gl_assist");
        DB.execute(FI, "create table t_gl_assist (fid bigint, fvalue varchar(500))");
    }

    @Test
    void reordersKeysByFlexIndexAndFoldsValuesThatBecomeEqual() {
        // Row 1 reorders to {"rf_zz":7,"rf_aa":8}, which equals row 2. Row 3 becomes
        // {"rf_zz":7,"rf_aa":9} and stays distinct.
        DynamicObject a1 = assist(1L, "{\"rf_aa\":8,\"rf_zz\":7}");
        DynamicObject a2 = assist(2L, "{\"rf_zz\":7,\"rf_aa\":8}");
        assist(3L, "{\"rf_aa\":9,\"rf_zz\":7}");
        ORM.storeSave(obj("gl_acccurrent", "id", 20L, "assgrp", a1));
        ORM.storeSave(obj("gl_acccurrent", "id", 21L, "assgrp", a2));

        UpgradeResult result = service.beforeExecuteSqlWithResult("1.0", "1", "fi", "gl.sql");

        assertTrue(result.isSuccess(), result.getErrorInfo());
        assertEquals("{\"rf_zz\":7,\"rf_aa\":9}", value(3L));
        assertEquals("{\"rf_zz\":7,\"rf_aa\":8}", value(2L));
        // The XOR holds only when exactly one of ids 1 and 2 is still stored. Which one survives
        // is left open.
        assertTrue(ORM.storeGet("gl_assist", 1L) == null ^ ORM.storeGet("gl_assist", 2L) == null,
            "exactly one of the two rows equal after reordering is deleted");
        assertNotNull(ORM.storeGet("gl_assist", 3L));
        long survivor = ORM.storeGet("gl_assist", 1L) != null ? 1L : 2L;
        // Both current-account rows pointed at different rows before the upgrade and must now
        // share the survivor.
        assertEquals(survivor, assgrpOf("gl_acccurrent", 20L));
        assertEquals(survivor, assgrpOf("gl_acccurrent", 21L));
    }

    @Test
    void aMissingAssistTableFailsBeforeAnyChange() {
        // setUp created the table, so dropping it here leaves the service nothing to read.
        DB.execute(FI, "drop table t_gl_assist");

        UpgradeResult result = service.beforeExecuteSqlWithResult("1.0", "1", "fi", "gl.sql");

        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("t_gl_assist"), result.getErrorInfo());
    }
}
