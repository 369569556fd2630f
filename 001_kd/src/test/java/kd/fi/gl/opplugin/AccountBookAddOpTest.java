/*
 * Tests the account-book save operation with the AccountBookAddOp plug-in. Both cases seed an
 * accounting system with its main view, two leaf orgs of that view, a books type and periods. Each
 * then saves, in one batch, a book naming both orgs in its multiplechoiceorg entries together with
 * a second single-org book. The first case expects the multi-org book stored once per org and the
 * second book, whose cash-flow start precedes its start period, refused with one message; the
 * second case expects the other book stored alongside. clear() resets the shared store, thread
 * cache and request context.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AccountBookAddOpTest {

    @AfterEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
    }

    /**
     * Builds an unsaved record from alternating field/value pairs; the books handed to the
     * operation are made this way so that the operation itself stores them.
     */
    private static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * Like obj but stored at once, for the reference data the books point to.
     */
    private static DynamicObject saved(String entity, Object... kv) {
        return ORM.storeSave(obj(entity, kv));
    }

    @Test
    void aBookForTwoOrgsIsSavedAsOneBookPerOrgAndACashFlowStartBeforeItsStartIsRefused() {
        // The operation runs under a request context, which clear() removes.
        RequestContext.getOrCreate();
        DynamicObject sys = saved("bd_accountingsys", "id", 380L, "number", "SYS");
        // View 381 is marked as the accounting system's main view; the structure rows below place
        // both orgs in it.
        saved("bd_accountingsysviewsch", "id", 381L, "accountingsys", sys, "ismainview", true);
        DynamicObject org1 = saved("bos_org", "id", 3801L, "number", "C1");
        DynamicObject org2 = saved("bos_org", "id", 3802L, "number", "C2");
        saved("bos_org_structure", "id", 3811L, "view", 381L, "org", org1, "isleaf", true);
        saved("bos_org_structure", "id", 3812L, "view", 381L, "org", org2, "isleaf", true);
        DynamicObject type = saved("bd_accountbookstype", "id", 382L, "number", "MAIN");
        DynamicObject start = saved("bd_period", "id", 202401L, "number", "202401", "periodnumber", 1);
        DynamicObject later = saved("bd_period", "id", 202402L, "number", "202402", "periodnumber", 2);

        // Id 0 with no org or number: the test expects this one book to become one stored book per
        // org listed in multiplechoiceorg.
        DynamicObject book = obj("gl_accountbook", "id", 0L, "accountingsys", sys, "bookstype", type,
                "startperiod", later, "curperiod", later, "enable", "1");
        for (DynamicObject org : List.of(org1, org2)) {
            book.getDynamicObjectCollection("multiplechoiceorg").addNew().set("fbasedataid", org);
        }
        // Its cash-flow init period 202401 precedes its start period 202402, which is what gets it
        // refused.
        DynamicObject wrong = obj("gl_accountbook", "id", 0L, "accountingsys", sys, "bookstype", type, "org", org1,
                "number", "X", "startperiod", later, "curperiod", later, "cashinitperiod", start);

        OperationResult result = new OperationRunner("save", EntityMetadataCache.getDataEntityType("gl_accountbook"), null)
                .addPlugIn(new AccountBookAddOp()).setAction(SaveServiceHelper::save)
                .execute(new DynamicObject[] {book, wrong});

        // Collects every error and validation message; exactly one is expected, for book X.
        List<String> messages = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .collect(Collectors.toList());
        assertEquals(List.of("现金流量启用期间不得早于账簿启用期间。"), messages);
        Map<Long, String> stored = new TreeMap<>();
        // Keyed by org id; each value holds the number, whether masterid equals id, and isbizunit.
        for (DynamicObject b : ORM.storeLoad("gl_accountbook", null)) {
            stored.put(b.getLong("org_id"), b.getString("number") + " " + (b.getLong("masterid") == b.getLong("id")) + " " + b.getInt("isbizunit"));
        }
        // Each expanded book is numbered org number, underscore, books type number (C1_MAIN,
        // C2_MAIN), is its own master and has isbizunit 1; book X is not among the stored books.
        assertEquals(Map.of(3801L, "C1_MAIN true 1", 3802L, "C2_MAIN true 1"), stored);
    }

    @Test
    void aBookForTwoOrgsSavedTogetherWithAnotherBookLeavesThatBookSavedToo() {
        RequestContext.getOrCreate();
        DynamicObject sys = saved("bd_accountingsys", "id", 380L, "number", "SYS");
        saved("bd_accountingsysviewsch", "id", 381L, "accountingsys", sys, "ismainview", true);
        DynamicObject org1 = saved("bos_org", "id", 3801L, "number", "C1");
        DynamicObject org2 = saved("bos_org", "id", 3802L, "number", "C2");
        saved("bos_org_structure", "id", 3811L, "view", 381L, "org", org1, "isleaf", true);
        saved("bos_org_structure", "id", 3812L, "view", 381L, "org", org2, "isleaf", true);
        DynamicObject type = saved("bd_accountbookstype", "id", 382L, "number", "MAIN");
        DynamicObject period = saved("bd_period", "id", 202401L, "number", "202401", "periodnumber", 1);
        DynamicObject book = obj("gl_accountbook", "id", 0L, "accountingsys", sys, "bookstype", type,
                "startperiod", period, "curperiod", period, "enable", "1");
        for (DynamicObject org : List.of(org1, org2)) {
            book.getDynamicObjectCollection("multiplechoiceorg").addNew().set("fbasedataid", org);
        }
        // A valid single-org book for org1 under another books type, SUB, saved in the same batch
        // as the multi-org book.
        DynamicObject other = obj("gl_accountbook", "id", 0L, "accountingsys", sys, "org", org1, "number", "X",
                "bookstype", saved("bd_accountbookstype", "id", 383L, "number", "SUB"), "startperiod", period, "curperiod", period);

        OperationResult result = new OperationRunner("save", EntityMetadataCache.getDataEntityType("gl_accountbook"), null)
                .addPlugIn(new AccountBookAddOp()).setAction(SaveServiceHelper::save)
                .execute(new DynamicObject[] {book, other});

        // No error or validation info at all is expected.
        assertEquals(List.of(), result.getAllErrorOrValidateInfo());
        List<String> stored = ORM.storeLoad("gl_accountbook", null).stream().map(b -> b.getString("number")).sorted()
                .collect(Collectors.toList());
        // Both expanded books and X are stored, so expanding one book in the batch leaves the
        // other book saved.
        assertEquals(List.of("C1_MAIN", "C2_MAIN", "X"), stored);
    }
}
