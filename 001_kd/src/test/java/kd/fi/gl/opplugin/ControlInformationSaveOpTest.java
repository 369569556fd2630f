/*
 * Checks that ControlInformationSaveOp, on save, deletes the control information stored for the
 * same voucher type on the lower orgs of each saved org. The tests build org trees as
 * bos_org_structure rows under view schemas. They expect removal to follow only unfrozen rows of
 * the default view, down to grandchildren. The store is emptied before each test.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

class ControlInformationSaveOpTest {

    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * Saves a structure row that places org under parent in view; org is a reference object while
     * parent is a raw id, and isfreeze is a string that may be null.
     */
    private static void orgUnder(long org, long parent, DynamicObject view, String isfreeze) {
        saved("bos_org_structure", "org", ref("bos_org", org), "parent", parent, "view", view, "isfreeze", isfreeze);
    }

    /**
     * Control record of org for voucherType, with id as its primary key.
     */
    private static void control(long id, long org, long voucherType) {
        saved("gl_controlinformation", "id", id, "orgid", ref("bos_org", org), "vouchertype", ref("gl_vouchertype", voucherType));
    }

    @BeforeEach
    void clear() {
        ORM.storeClear();
    }

    @Test
    void savingControlInfoDeletesThatOfAllLowerOrgsInTheDefaultView() {
        // Both views share treetype 10; only view 10 is marked default.
        DynamicObject view = saved("bos_org_viewschema", "id", 10L, "treetype", "10", "isdefault", "1");
        DynamicObject otherView = saved("bos_org_viewschema", "id", 11L, "treetype", "10", "isdefault", "0");
        orgUnder(2L, 1L, view, "0");      // child
        orgUnder(3L, 2L, view, null);     // grandchild, isfreeze not set
        orgUnder(4L, 1L, view, "1");      // frozen child: kept
        orgUnder(5L, 1L, otherView, "0"); // child only in a non-default view: kept
        control(102L, 2L, 7L);
        control(103L, 3L, 7L);
        control(104L, 4L, 7L);
        control(105L, 5L, 7L);
        control(112L, 2L, 8L);            // other voucher type: kept
        control(101L, 1L, 7L);            // the org itself: kept

        // Record 900, for org 1 and voucher type 7, is not in the store beforehand.
        DynamicObject saving = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_controlinformation"));
        saving.set("id", 900L);
        saving.set("orgid", ref("bos_org", 1L));
        saving.set("vouchertype", ref("gl_vouchertype", 7L));
        OperationResult result = OperationRunner.run("save", EntityMetadataCache.getDataEntityType("gl_controlinformation"),
                new DynamicObject[] {saving}, null, new ControlInformationSaveOp());

        assertTrue(result.isSuccess());
        List<Object> left = ORM.storeLoad("gl_controlinformation", null).stream()
                .map(DynamicObject::getPkValue).sorted().collect(Collectors.toList());
        // Records 102 and 103 are removed, so a null isfreeze is handled like 0; record 900 itself
        // is not among the stored records the test expects.
        assertEquals(List.of(101L, 104L, 105L, 112L), left);
    }

    @Test
    void savingSeveralRecordsDeletesTheLowerOrgsControlInfoOfEach() {
        DynamicObject view = saved("bos_org_viewschema", "id", 10L, "treetype", "10", "isdefault", "1");
        orgUnder(2L, 1L, view, "0");
        orgUnder(7L, 6L, view, "0");
        control(102L, 2L, 7L);
        control(107L, 7L, 7L);
        DynamicObject[] saving = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            saving[i] = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_controlinformation"));
            saving[i].set("id", 900L + i);
            // Index 0 is record 900 for org 1, and index 1 is record 901 for org 6.
            saving[i].set("orgid", ref("bos_org", i == 0 ? 1L : 6L));
            saving[i].set("vouchertype", ref("gl_vouchertype", 7L));
        }
        OperationResult result = OperationRunner.run("save", EntityMetadataCache.getDataEntityType("gl_controlinformation"),
                saving, null, new ControlInformationSaveOp());

        assertTrue(result.isSuccess());
        // Both 102 and 107 are gone, so the lower orgs of every saved record are handled, not just
        // those of the first.
        assertTrue(ORM.storeLoad("gl_controlinformation", null).isEmpty());
    }
}
