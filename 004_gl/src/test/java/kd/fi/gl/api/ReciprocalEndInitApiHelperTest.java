/*
 * Checks the reciprocal balance import and the end-initialisation call, both of which report a
 * count of successes followed by the reasons for failure. setUp stores ORG5 with book type BT5 and
 * a business-unit book whose account table is 55004 and whose current period is 202405.
 */
package kd.fi.gl.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.ORM;

class ReciprocalEndInitApiHelperTest {

    private final ReciprocalEndInitApiHelper api = new ReciprocalEndInitApiHelper();

    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * Makes a leaf account in table 55004 with reciprocal checking on, named acct plus its number,
     * valid from 2020-01-01 to 2999-12-31.
     */
    private static DynamicObject account(long id, String number) {
        return saved("bd_accountview", "id", id, "masterid", id, "number", number, "name", "acct" + number,
            "accounttable", 55004L, "isleaf", true, "accheck", true, "parent", 0L,
            "startdate", Date.valueOf("2020-01-01"), "enddate", Date.valueOf("2999-12-31"));
    }

    @BeforeEach
    void setUp() {
        RequestContext rc = new RequestContext();
        rc.setUserId("1");
        RequestContext.setDefault(rc);
        RequestContext.set(rc);
        ORM.storeClear();
        saved("bos_org", "id", 55001L, "number", "ORG5");
        saved("bd_accountbookstype", "id", 55002L, "number", "BT5");
        DynamicObject cur = saved("bd_period", "id", 202405L, "number", "202405", "enddate", Date.valueOf("2024-05-31"));
        saved("gl_accountbook", "id", 55003L, "org", 55001L, "bookstype", 55002L, "accounttable", 55004L,
            "curperiod", cur, "isbizunit", true);
    }

    @AfterEach
    void tearDown() {
        RequestContext.setDefault(null);
        RequestContext.remove();
    }

    @Test
    void importsBalancesOnlyForReciprocalAccountsNotYetEnded() {
        account(1L, "1122");
        DynamicObject ended = account(2L, "2202");
        // Account 2202 has its initialisation ended, and 1122 has no state row at all.
        saved("gl_reci_init_state", "id", 9L, "org", 55001L, "booktype", 55002L, "account", ended, "isendinit", true);

        CustomApiResult<String> result = api.importBalance("ORG5", "BT5", List.of("1122", "2202", "9999"));

        // One success out of three still fails the call. The message lists 2202 together with
        // 9999, which has no account.
        assertFalse(result.isStatus());
        assertEquals("成功1项。科目编码2202,9999不符合导入核算维度余额条件。", result.getMessage());
    }

    @Test
    void refusesAnUnknownBookTypeAndABookThatIsNotABusinessUnit() {
        // An empty account list is enough here, since book type BT9 does not exist.
        CustomApiResult<String> noType = api.endinitOrAntiEndinit("ORG5", "BT9", List.of(), "endinit");
        assertFalse(noType.isStatus());
        assertEquals("成功0项。账簿类型不存在。", noType.getMessage());

        // ORG5B gets a BT5 book that is not a business unit.
        saved("bos_org", "id", 55011L, "number", "ORG5B");
        saved("gl_accountbook", "id", 55013L, "org", 55011L, "bookstype", 55002L, "accounttable", 55004L,
            "isbizunit", false);
        CustomApiResult<String> notBizUnit = api.importBalance("ORG5B", "BT5", List.of("1122"));
        assertFalse(notBizUnit.isStatus());
        assertEquals("成功0项。请填写实体组织。", notBizUnit.getMessage());
    }
}
