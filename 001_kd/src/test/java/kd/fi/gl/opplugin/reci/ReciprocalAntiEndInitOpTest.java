/*
 * Seeds a SQL table, periods, a book, two reciprocal init states and an open record, then runs
 * antiendinit over rows for two accounts. It checks that only the account ended in a period other
 * than the book's current one is refused. It also checks that the finished count is written to the
 * reciEndInit cache under the option's key, that the reversed state is no longer ended, and that
 * its open record is deleted. Finally, the initial row's link to that record is reset to 0.
 * tearDown drops the table and clears the context, store and thread cache.
 */
package kd.fi.gl.opplugin.reci;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.ORM;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;

/** The antiendinit operation reverses accounts ended in the book's current period through the general ledger's service. */
class ReciprocalAntiEndInitOpTest {

    /**
     * The rows passed to antiendinit have the initial-balance current-account entity type.
     */
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_initacccurrent");

    /**
     * Sets alternating key and value arguments on a new object and returns what ORM.storeSave
     * gives back. An odd-length list would fail on the missing value.
     */
    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * Each account is a leaf with accheck on and table 94, the same as the book's. Its validity
     * range of 2020 to 2999 covers the 2024 periods used here.
     */
    private static DynamicObject account(long id, String number) {
        return saved("bd_accountview", "id", id, "masterid", id, "number", number, "name", "acct" + number,
                "accounttable", 94L, "isleaf", true, "accheck", true, "parent", 0L,
                "startdate", Date.valueOf("2020-01-01"), "enddate", Date.valueOf("2999-12-31"));
    }

    /**
     * The row id equals the account id, so results keyed by primary key map straight back to
     * accounts 1 and 2.
     */
    private static DynamicObject row(long accountId) {
        DynamicObject o = new DynamicObject(TYPE);
        o.set("id", accountId);
        o.set("account", ORM.storeGet("bd_accountview", accountId));
        return o;
    }

    @AfterEach
    void tearDown() {
        // The SQL table lives outside the ORM store, so clearing the store does not remove it and
        // it has to be dropped explicitly.
        DB.execute(DBRoute.of("gl"), "drop table if exists t_gl_initacccurrent");
        kd.bos.context.RequestContext.remove();
        ORM.storeClear();
        ThreadCache.clear();
    }

    @Test
    void anAccountEndedInTheCurrentPeriodIsReversedAndOneEndedEarlierIsRefused() {
        // The store and cache are also cleared before seeding, so nothing left by earlier tests
        // affects the lookups.
        ORM.storeClear();
        ThreadCache.clear();
        // The operation runs under a request context carrying user "7".
        kd.bos.context.RequestContext.getOrCreate().setUserId("7");
        DB.execute(DBRoute.of("gl"), "create table if not exists t_gl_initacccurrent (fid bigint, forgid bigint, "
                + "fbooktypeid bigint, faccountid bigint, freciprocalrecordid bigint)");
        // Initial row 31 belongs to org 92 and book type 93 for account 1, and links to open
        // record 500 through freciprocalrecordid.
        DB.execute(DBRoute.of("gl"), "insert into t_gl_initacccurrent values (31, 92, 93, 1, 500)");
        DynamicObject cur = saved("bd_period", "id", 202405L, "number", "202405", "name", "2024-05",
                "begindate", Date.valueOf("2024-05-01"), "enddate", Date.valueOf("2024-05-31"));
        DynamicObject earlier = saved("bd_period", "id", 202402L, "number", "202402", "name", "2024-02",
                "begindate", Date.valueOf("2024-02-01"), "enddate", Date.valueOf("2024-02-29"));
        // Book 91's current period is 202405, the period every init state is compared against.
        saved("gl_accountbook", "id", 91L, "org", 92L, "bookstype", 93L, "accounttable", 94L, "curperiod", cur,
                "isbizunit", true);
        DynamicObject receivable = account(1L, "1122");
        DynamicObject payable = account(2L, "2202");
        // The receivable ended initialization in 202405, the current period, so it qualifies for
        // reversal.
        saved("gl_reci_init_state", "id", 50L, "org", 92L, "booktype", 93L, "account", receivable,
                "endinitperiod", cur, "isendinit", true);
        // The payable ended in 202402, earlier than the current period, so it is refused.
        saved("gl_reci_init_state", "id", 51L, "org", 92L, "booktype", 93L, "account", payable,
                "endinitperiod", earlier, "isendinit", true);
        // Open record 500 is the receivable's record in the current period, with status "0".
        saved("gl_acccurrent", "id", 500L, "org", 92L, "booktype", 93L, "account", receivable, "period", cur,
                "bookeddate", Date.valueOf("2024-05-01"), "status", "0");
        OperateOption option = OperateOption.create();
        option.setVariableValue("org", "92");
        option.setVariableValue("bookstype", "93");
        // Names the reciEndInit cache key that receives the finished count.
        option.setVariableValue("finishedCountKey", "page45finishedCount");

        OperationResult result = OperationRunner.run("antiendinit", TYPE, new DynamicObject[] {row(1L), row(2L)}, option,
                new ReciprocalAntiEndInitOp());

        Map<Object, String> refused = new TreeMap<>();
        // Refusals are read from the validate errors, the list the open API reports.
        for (ValidateResult validateResult : result.getValidateResult().getValidateErrors()) { // what the open API lists
            for (OperateErrorInfo info : validateResult.getAllErrorInfo()) {
                refused.put(info.getPkValue(), info.getMessage());
            }
        }
        // Only account 2 is refused. The message starts with its number and name joined by a dot,
        // "2202.acct2202".
        assertEquals(Map.of(2L, "2202.acct2202科目初始化期间不是账簿当前期间，不能反结束初始化。"), refused);
        assertEquals(List.of(1L), result.getSuccessPkIds());
        // The count is "2" for two submitted rows, the refused one included.
        assertEquals("2", CacheHelper.getDistributeCache(CacheModule.reciEndInit).get("page45finishedCount"));
        Map<Object, Object> ended = new TreeMap<>();
        for (DynamicObject state : ORM.storeLoad("gl_reci_init_state", null)) {
            ended.put(state.getDynamicObject("account").getPkValue(), state.get("isendinit"));
        }
        // State 50 of the receivable is reversed to false, while state 51 of the payable stays
        // ended.
        assertEquals(Map.of(1L, Boolean.FALSE, 2L, Boolean.TRUE), ended);
        assertEquals(0, ORM.storeLoad("gl_acccurrent", null).size());
        // Row 31's link is reset to 0. The query returns -1 if the row is missing, so a vanished
        // row would also fail this check.
        assertEquals(Long.valueOf(0), DB.query(DBRoute.of("gl"),
                "select freciprocalrecordid from t_gl_initacccurrent where fid = 31", rs -> rs.next() ? rs.getLong(1) : -1L));
    }
}
