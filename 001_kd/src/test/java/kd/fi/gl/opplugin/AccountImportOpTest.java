/*
 * Checks that AccountImportOp, before a row is imported, replaces the account type's number with
 * the id of the type that belongs to the row's account table.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.orm.ORM;

class AccountImportOpTest {

    private static void saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        ORM.storeSave(o);
    }

    @Test
    void theAccountTypeNumberIsResolvedToItsIdWithinTheRowsAccountTable() {
        ORM.storeClear();
        saved("bd_accounttable", "id", 1L, "number", "T1");
        saved("bd_accounttable", "id", 2L, "number", "T2");
        saved("bd_accounttype", "id", 11L, "number", "ASSET", "accounttableid", 1L);
        saved("bd_accounttype", "id", 21L, "number", "ASSET", "accounttableid", 2L);
        // This is a mutable map because the plug-in rewrites it in place: the id is added as a
        // string and the number is removed.
        Map<String, String> type = new HashMap<>(Map.of("number", "ASSET"));
        Map<String, Object> row = new HashMap<>();
        row.put("accounttype", type);
        // Both tables have a type numbered ASSET, so the expected 21 rather than 11 shows that the
        // lookup is narrowed to table T2.
        row.put("accounttable", new HashMap<>(Map.of("number", "T2")));

        IImportPlugin plugin = new AccountImportOp();
        assertTrue(plugin.beforeImportData(row, new HashMap<>(), new ArrayList<>()));

        assertEquals("21", type.get("id"));
        assertFalse(type.containsKey("number"));
    }
}
