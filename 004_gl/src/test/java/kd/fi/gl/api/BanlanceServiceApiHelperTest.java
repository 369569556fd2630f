/*
 * Checks the balance query that finds a book by org and book type numbers and returns end balances
 * per account for one period. setUp stores one org, one book type, one book and the period
 * 2024-01, whose period type matches the book's. A balance row then needs only org, book type,
 * account table and period ids to be picked up. The first test asserts the sign each account's
 * balance carries; the second asserts the exact message for an unknown org.
 */
package kd.fi.gl.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.ORM;
import kd.bos.util.JSONUtils;

class BanlanceServiceApiHelperTest {

    /**
     * Used as the endperiod of every stored balance row.
     */
    private static final long OPEN = 99999999999L;

    private final BanlanceServiceApiHelper api = new BanlanceServiceApiHelper();

    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * Normalises a returned amount for string comparison: 100.00 strips to 1E+2 and toPlainString
     * turns that back into 100, so a difference in scale does not break an assertion.
     */
    private static String amount(Object v) {
        return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
    }

    /**
     * Selects account.number under the alias acct plus endlocal, and groups by the same aliased
     * number, so each returned row is keyed by acct.
     */
    private static BalanceQueryParamApi request(String org) {
        BalanceQueryParamApi model = new BalanceQueryParamApi();
        model.setOrgNumber(org);
        model.setBookTypeNumber("BT01");
        model.setPeriodNumber("2024-01");
        model.addSelector("account.number acct");
        model.addSelector("endlocal");
        model.addGroupBy("account.number acct");
        return model;
    }

    @BeforeEach
    void setUp() {
        RequestContext rc = new RequestContext();
        rc.setUserId("1");
        RequestContext.setDefault(rc);
        RequestContext.set(rc);
        ORM.storeClear();
        saved("bos_org", "id", 71001L, "number", "ORG1");
        saved("bd_accountbookstype", "id", 72001L, "number", "BT01");
        saved("gl_accountbook", "id", 73001L, "org", 71001L, "bookstype", 72001L, "periodtype", 74001L,
            "accounttable", 75001L);
        saved("bd_period", "id", 202401L, "number", "2024-01", "periodtype", 74001L);
    }

    @AfterEach
    void tearDown() {
        RequestContext.setDefault(null);
        RequestContext.remove();
    }

    @Test
    void returnsTheSignedEndBalancePerAccountOfTheBookNamedByNumbers() throws Exception {
        // Cash has dc 1 and payable has dc -1; both balances are stored as positive amounts.
        DynamicObject cash = saved("bd_accountview", "id", 10L, "number", "1001", "dc", "1");
        DynamicObject payable = saved("bd_accountview", "id", 20L, "number", "2202", "dc", "-1");
        saved("gl_balance", "id", 1L, "org", 71001L, "booktype", 72001L, "accounttable", 75001L, "account", cash,
            "period", 202401L, "endperiod", OPEN, "endlocal", new BigDecimal("100"));
        saved("gl_balance", "id", 2L, "org", 71001L, "booktype", 72001L, "accounttable", 75001L, "account", payable,
            "period", 202401L, "endperiod", OPEN, "endlocal", new BigDecimal("40"));

        CustomApiResult<String> result = api.getBalanceApi(request("ORG1"));

        assertTrue(result.isStatus(), result.getMessage());
        List<Map<String, Object>> rows = JSONUtils.cast(result.getData(), List.class);
        // Sorting by account number fixes the row order before the index-based assertions below.
        rows.sort(Comparator.comparing(r -> (String) r.get("acct")));
        assertEquals(2, rows.size(), rows.toString());
        assertEquals("1001", rows.get(0).get("acct"));
        assertEquals("100", amount(rows.get(0).get("endlocal")));
        assertEquals("2202", rows.get(1).get("acct"));
        // The expected -40 is the stored 40 carrying the sign of the payable account's dc of -1,
        // while cash, with dc 1, keeps 100.
        assertEquals("-40", amount(rows.get(1).get("endlocal")));
    }

    @Test
    void anUnknownOrgNumberFailsTheRequest() {
        CustomApiResult<String> result = api.getBalanceApi(request("NOPE"));

        assertFalse(result.isStatus());
        // Here the message is compared in full, not by substring.
        assertEquals("核算主体为空", result.getMessage());
    }
}
