/*
 * Registers a throwaway bill type with the operation helper and runs its direct save through
 * Persistence. Two bills that both arrive with id 1 are stored under two distinct new ids. A type
 * whose table alias is blank makes the operation throw before anything is stored.
 */
package kd.fi.gl.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class PersistenceTest {

    @AfterEach
    void tearDown() {
        ORM.storeClear();
    }

    private static DynamicObject[] bills(BillEntityType type, String... names) {
        DynamicObject[] out = new DynamicObject[names.length];
        for (int i = 0; i < names.length; i++) {
            out[i] = new DynamicObject(type);
            // Every bill starts with id 1, so two distinct stored ids, neither equal to 1, show
            // that the save assigned new keys.
            out[i].set("id", 1L);
            out[i].set("billno", names[i]);
        }
        return out;
    }

    private static BillEntityType register(String entity, String table) {
        BillEntityType type = new BillEntityType(entity);
        // The alias is taken as the bill header's table; the second test passes a blank alias to
        // get the refusal.
        type.setAlias(table);
        // The display name is quoted in the refusal message the second test looks for.
        type.setDisplayName(new LocaleString("直存单"));
        type.registerProperty("id", Long.class, 0L, false);
        type.registerProperty("billno", String.class, null, true);
        EntityMetadataCache.register(type);
        // Binds this entity's directsave operation to Persistence, so executeOperate below runs
        // it.
        OperationServiceHelper.registerService(entity, "directsave", Persistence.class);
        return type;
    }

    @Test
    void directSaveStoresEveryBillUnderANewKey() {
        BillEntityType type = register("gl_directsave", "t_gl_directsave");

        OperationResult result = OperationServiceHelper.executeOperate("directsave", "gl_directsave",
                bills(type, "A-1", "A-2"), null);

        assertTrue(result.isSuccess());
        List<DynamicObject> stored = ORM.storeLoad("gl_directsave", null);
        // Sorting the bill numbers makes the check independent of the order in which the store
        // returns rows.
        assertEquals(List.of("A-1", "A-2"), stored.stream().map(o -> o.getString("billno")).sorted().collect(Collectors.toList()));
        stored.forEach(o -> assertNotEquals(1L, o.getLong("id")));
        assertNotEquals(stored.get(0).getLong("id"), stored.get(1).getLong("id"));
    }

    @Test
    void aFormWithoutItsHeaderTableIsRefused() {
        BillEntityType type = register("gl_notable", " ");

        KDException e = assertThrows(KDException.class, () -> OperationServiceHelper.executeOperate("directsave",
                "gl_notable", bills(type, "B-1"), null));

        assertTrue(e.getMessage().contains("表单直存单未定义单据头对应的表"), e.getMessage());
        assertTrue(ORM.storeLoad("gl_notable", null).isEmpty());
    }
}
