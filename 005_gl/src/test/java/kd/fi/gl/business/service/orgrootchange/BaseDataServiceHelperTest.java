/*
 * Checks that cfItemUp hands the cash-flow items created by the old root org to the new root while
 * leaving other orgs' items where they are, and that the old root keeps the use of each moved
 * item. The orgs and items are saved to the ORM store before the call; tearDown removes the
 * assignment the call made and clears the store, so each test starts empty.
 */
package kd.fi.gl.business.service.orgrootchange;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.basedata.BaseDataUse;

/** The org root change passes the old root's cash-flow items to the new root and gives the old root their use back. */
class BaseDataServiceHelperTest {

    /**
     * Builds an entity of the given type from alternating property names and values and saves it;
     * an odd number of arguments throws ArrayIndexOutOfBoundsException on the last name.
     */
    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    @AfterEach
    void tearDown() {
        // Undoes the assignment of item 41 to org 1 that the tested call makes, before the store
        // itself is cleared.
        BaseDataUse.unassign("gl_cashflowitem", 41L, 1L);
        ORM.storeClear();
    }

    @Test
    void theOldRootsCashFlowItemsAreManagedByTheNewRootAndAssignedBackToTheOldOne() {
        DynamicObject oldRoot = saved("bos_org", "id", 1L, "number", "HQ");
        DynamicObject other = saved("bos_org", "id", 7L, "number", "C7");
        saved("bos_org", "id", 100L, "number", "GRP");
        saved("gl_cashflowitem", "id", 41L, "number", "CF01", "createorg", oldRoot, "ctrlstrategy", "1");
        saved("gl_cashflowitem", "id", 42L, "number", "CF02", "createorg", other, "ctrlstrategy", "1");

        // The arguments are the entity, the old root 1 and the new root 100; empty left and right
        // maps in the returned pair mean no item failed.
        Pair<Map<String, String>, Map<String, String>> failed = new BaseDataServiceHelper().cfItemUp("gl_cashflowitem", 1L, 100L);

        assertEquals(Map.of(), failed.getLeft());
        assertEquals(Map.of(), failed.getRight());
        // Item 41 was created by org 1, so it now belongs to 100; item 42 was created by org 7 and
        // keeps it.
        assertEquals(100L, ORM.storeGet("gl_cashflowitem", 41L).getLong("createorg.id"));
        assertEquals(7L, ORM.storeGet("gl_cashflowitem", 42L).getLong("createorg.id"));
        assertEquals(Set.of(1L), BaseDataUse.assignedOrgs("gl_cashflowitem", 41L));
    }
}
