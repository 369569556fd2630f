/*
 * Drives the duplicate-assist repair upgrade. Assist rows are written both to t_gl_assist through
 * SQL and to the ORM store, together with voucher entries and account-current rows that refer to
 * them. The test then checks which assist rows are left and where each reference now points. It
 * also covers data with no duplicates and assist values that cannot be parsed.
 */
package kd.fi.gl.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

class DupAssistRepairSimpleTTest {

    private static final DBRoute FI = DBRoute.of("fi");

    private final IUpgradeService service = new DupAssistRepairSimpleT();

    /**
     * Builds an object from key/value pairs without saving it. kv must have even length.
     */
    private static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static DynamicObject assist(long id, String value) {
        // The same id and value go to the table and to the store, so both views of the assist data
        // agree.
        DB.execute(FI, "insert into t_gl_assist values (?, ?)", id, value);
        return ORM.storeSave(obj("gl_assist", "id", id, "value", value));
    }

    private static long assgrpId(DynamicObject o) {
        Object a = o.get("assgrp");
        // assgrp may hold the referenced object or just its id. Both are read as the long id.
        return a instanceof DynamicObject ? ((Number) ((DynamicObject) a).getPkValue()).longValue() : ((Number) a).longValue();
    }

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        // The table is recreated before each test so that rows from earlier tests are gone.
        DB.execute(FI, "drop table if exists t_gl_assist");
        DB.execute(FI, "create table t_gl_assist (fid bigint, fvalue varchar(500))");
    }

    @Test
    void foldsAssistRowsWithTheSameValueOntoOneIdAndRepointsReferences() {
        DynamicObject a1 = assist(1L, "{\"f000001\":7}");
        // Rows 1 and 2 hold the same value, so they are duplicates. Row 3 holds a different value.
        DynamicObject a2 = assist(2L, "{\"f000001\":7}");
        DynamicObject a3 = assist(3L, "{\"f000002\":8}");
        DynamicObject voucher = obj("gl_voucher", "id", 10L);
        DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
        DynamicObject e1 = entries.addNew();
        e1.set("id", 11L);
        e1.set("assgrp", a1);
        DynamicObject e2 = entries.addNew();
        e2.set("id", 12L);
        e2.set("assgrp", a2);
        DynamicObject e3 = entries.addNew();
        e3.set("id", 13L);
        e3.set("assgrp", a3);
        ORM.storeSave(voucher);
        ORM.storeSave(obj("gl_acccurrent", "id", 20L, "assgrp", a1));
        ORM.storeSave(obj("gl_acccurrent", "id", 21L, "assgrp", a2));

        UpgradeResult result = service.beforeExecuteSqlWithResult("1.0", "1", "fi", "gl.sql");

        assertTrue(result.isSuccess(), result.getErrorInfo());
        // The XOR is true only when exactly one of the two duplicate rows is missing.
        boolean oneSurvives = ORM.storeGet("gl_assist", 1L) == null ^ ORM.storeGet("gl_assist", 2L) == null;
        assertTrue(oneSurvives, "exactly one of the duplicate assist rows is deleted");
        assertNotNull(ORM.storeGet("gl_assist", 3L));
        // Which duplicate survives is not fixed, so the test finds the survivor and compares
        // against it.
        long survivor = ORM.storeGet("gl_assist", 1L) != null ? 1L : 2L;

        List<Long> voucherAssgrps = ORM.storeGet("gl_voucher", 10L).getDynamicObjectCollection("entries").stream()
            .map(DupAssistRepairSimpleTTest::assgrpId).toList();
        // Entries 11 and 12 now both point at the survivor, and entry 13 keeps row 3.
        assertEquals(List.of(survivor, survivor, 3L), voucherAssgrps);
        assertEquals(survivor, assgrpId(ORM.storeGet("gl_acccurrent", 20L)));
        assertEquals(survivor, assgrpId(ORM.storeGet("gl_acccurrent", 21L)));
    }

    @Test
    void withoutDuplicatesNothingChanges() {
        assist(1L, "{\"f000001\":7}");
        assist(2L, "{\"f000001\":8}");

        UpgradeResult result = service.beforeExecuteSqlWithResult("1.0", "1", "fi", "gl.sql");

        assertTrue(result.isSuccess());
        // Nothing is logged when there is nothing to fold.
        assertNull(result.getLog());
        assertNotNull(ORM.storeGet("gl_assist", 1L));
        assertNotNull(ORM.storeGet("gl_assist", 2L));
    }

    @Test
    void aBatchThatFailsMakesTheUpgradeFail() {
        // The two rows hold the same value, which is not JSON.
        assist(1L, "not json");
        assist(2L, "not json");

        UpgradeResult result = service.beforeExecuteSqlWithResult("1.0", "1", "fi", "gl.sql");

        assertFalse(result.isSuccess());
    }
}
