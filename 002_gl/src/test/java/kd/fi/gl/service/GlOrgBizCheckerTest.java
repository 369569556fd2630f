/*
 * Checks GlOrgBizChecker.checkBizClear, which answers an org id with a refusal message, or with an
 * empty string when the org may drop its accounting role. Refusal comes when the org sits in the
 * main view of an accounting system. It also comes when the org created an account or is
 * registered as an account's user in t_bd_accountusereg. Before each test the store is emptied and
 * that table is made anew on the fi route.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.org.api.IOrgBizChecker;
import kd.bos.orm.ORM;

class GlOrgBizCheckerTest {

    private static final String HAS_ACCOUNTS = "当前“组织”已存在“会计科目”，不允许取消“核算组织”职能。";

    private final IOrgBizChecker checker = new GlOrgBizChecker();

    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    @BeforeEach
    void clear() {
        ORM.storeClear();
        DB.execute(DBRoute.of("fi"), "drop table if exists t_bd_accountusereg");
        DB.execute(DBRoute.of("fi"), "create table t_bd_accountusereg (fdataid bigint, fuseorgid bigint)");
    }

    @Test
    void anOrgInTheMainViewOfAnAccountingSystemMayNotDropAccounting() {
        DynamicObject sys = saved("bd_accountingsys", "id", 1L, "name", "Group books");
        // Only the view with ismainview "1" blocks its orgs; Plant B, in view 11, gets the empty
        // string.
        DynamicObject mainView = saved("bd_accountingsysviewsch", "id", 10L, "accountingsys", sys, "ismainview", "1");
        DynamicObject otherView = saved("bd_accountingsysviewsch", "id", 11L, "accountingsys", sys, "ismainview", "0");
        saved("bos_org_structure", "org", saved("bos_org", "id", 100L, "name", "Plant A"), "view", mainView);
        saved("bos_org_structure", "org", saved("bos_org", "id", 200L, "name", "Plant B"), "view", otherView);

        // The refusal names both the org and the accounting system.
        assertEquals("“Plant A”已存在“Group books”核算体系中，无法取消核算职能。", checker.checkBizClear(100L));
        assertEquals("", checker.checkBizClear(200L));
    }

    @Test
    void anOrgThatCreatedOrUsesAccountsMayNotDropAccounting() {
        saved("bd_accountview", "id", 1L, "createorg", saved("bos_org", "id", 300L));
        // Org 400 is linked only through this use-register row for account 1, and org 300 only as
        // the account's createorg.
        DB.execute(DBRoute.of("fi"), "insert into t_bd_accountusereg values (?, ?)", 1L, 400L);

        assertEquals(HAS_ACCOUNTS, checker.checkBizClear(300L));
        assertEquals(HAS_ACCOUNTS, checker.checkBizClear(400L));
        // Org 500 has neither link.
        assertEquals("", checker.checkBizClear(500L));
    }
}
