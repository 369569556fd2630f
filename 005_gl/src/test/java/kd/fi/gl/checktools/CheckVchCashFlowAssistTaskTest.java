/*
 * Checks CheckVchCashFlowAssistTask against cash-flow data split over the fi and gl routes: a
 * voucher entry on main cash-flow item 7, which is not an assist item and carries no assist group,
 * and a preset cash-flow mapping to an existing account 50. The untouched setup passes. Each
 * failing test breaks one rule and reads the message of the newest result, so it relies on the
 * task adding its result last. The item also sits in the ORM store, and tearDown drops every table
 * and clears the store.
 */
package kd.fi.gl.checktools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.orm.ORM;

class CheckVchCashFlowAssistTaskTest {

    private static final DBRoute FI = DBRoute.of("fi");
    private static final DBRoute GL = DBRoute.of("gl");

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        // Tables are created if absent and dropped in tearDown, so each test starts fresh; the
        // voucher entry and item tables sit on fi, and the mapping and account tables on gl.
        DB.execute(FI, "create table if not exists t_gl_voucherentry (fentryid bigint, forgid bigint, fmaincfitemid bigint, fmaincfassgrpid bigint)");
        DB.execute(FI, "create table if not exists t_gl_cashflowitem (fid bigint, fisassist varchar(1))");
        DB.execute(GL, "create table if not exists t_gl_presetcfentry (fid bigint, faccountid bigint)");
        DB.execute(GL, "create table if not exists t_bd_account (fid bigint)");
        DB.execute(FI, "insert into t_gl_cashflowitem values (7, '0')");
        DB.execute(FI, "insert into t_gl_voucherentry values (1, 100, 7, 0)");
        DB.execute(GL, "insert into t_bd_account values (50)");
        DB.execute(GL, "insert into t_gl_presetcfentry values (1, 50)");
        // The store copy of item 7 has the same id and isassist 0 as its table row, so both
        // sources describe it alike.
        DynamicObject item = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_cashflowitem"));
        item.set("id", 7L);
        item.set("isassist", "0");
        ORM.storeSave(item);
    }

    @AfterEach
    void tearDown() {
        DB.execute(FI, "drop table if exists t_gl_voucherentry");
        DB.execute(FI, "drop table if exists t_gl_cashflowitem");
        DB.execute(GL, "drop table if exists t_gl_presetcfentry");
        DB.execute(GL, "drop table if exists t_bd_account");
        ORM.storeClear();
    }

    /**
     * Gives element 3, the message, of the newest result; it throws IndexOutOfBoundsException if
     * no result exists yet.
     */
    private static String lastCheck() {
        List<String[]> results = FIDataCheckUtil.getResults();
        return results.get(results.size() - 1)[3];
    }

    @Test
    void cleanDataPasses() {
        // Only the return value is checked here, not the result list.
        assertTrue(new CheckVchCashFlowAssistTask().execute());
    }

    @Test
    void voucherAssistOnNonAssistItemFails() {
        // An assist group of 9 on the entry, while item 7 has no assist, adds exactly one result.
        DB.execute(FI, "update t_gl_voucherentry set fmaincfassgrpid = 9");
        int before = FIDataCheckUtil.getResults().size();
        assertFalse(new CheckVchCashFlowAssistTask().execute());
        assertEquals(before + 1, FIDataCheckUtil.getResults().size());
        assertEquals("数据问题：主表项目无核算维度，但凭证现金流量带核算维度。", lastCheck());
    }

    @Test
    void mappingToMissingAccountFails() {
        // Mapping 2 points at account 51, which t_bd_account does not hold.
        DB.execute(GL, "insert into t_gl_presetcfentry values (2, 51)");
        assertFalse(new CheckVchCashFlowAssistTask().execute());
        assertEquals("数据问题：现金流量映射关系中科目不存在。", lastCheck());
    }
}
