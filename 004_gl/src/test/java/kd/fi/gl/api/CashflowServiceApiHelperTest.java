/*
 * Checks the cashflow query that returns period amounts grouped by cashflow item, for items named
 * by number. setUp stores ORG6, book type BT6 and periods 202404 and 202405 of period type 66004.
 * It also stores a business-unit book whose cashflow initial period is 202404. The first test adds
 * two items with one May cashflow row each and expects only the requested item back; the second
 * asserts the failure message for an unknown org.
 */
package kd.fi.gl.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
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

class CashflowServiceApiHelperTest {

    /**
     * Used as the endperiod of every stored cashflow row.
     */
    private static final long OPEN = 99999999999L;

    private final CashflowServiceApiHelper api = new CashflowServiceApiHelper();

    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * Makes a leaf cashflow item whose masterid equals its id, with direction 0, no parent, and a
     * validity range from 2000-01-01 to 2999-12-31 that covers the queried period.
     */
    private static DynamicObject item(long id, String number) {
        return saved("gl_cashflowitem", "id", id, "masterid", id, "number", number, "isleaf", true,
            "direction", "0", "parent", 0L, "startdate", Date.valueOf("2000-01-01"),
            "enddate", Date.valueOf("2999-12-31"));
    }

    /**
     * Asks for period 202405 and item CI01 alone, selecting amount grouped by cfitem.
     */
    private static CashflowQueryParamApi request(String org) {
        CashflowQueryParamApi model = new CashflowQueryParamApi();
        model.setOrgNumber(org);
        model.setBookTypeNumber("BT6");
        model.setPeriodNumber("202405");
        model.setCfitemNumbers(new String[] {"CI01"});
        model.addSelector("amount");
        model.addGroupBy("cfitem");
        return model;
    }

    @BeforeEach
    void setUp() {
        RequestContext rc = new RequestContext();
        rc.setUserId("1");
        RequestContext.setDefault(rc);
        RequestContext.set(rc);
        ORM.storeClear();
        saved("bos_org", "id", 66001L, "number", "ORG6");
        saved("bd_accountbookstype", "id", 66002L, "number", "BT6");
        // April is kept as an entity because the book's cashinitperiod field is given the period
        // object itself; both periods share the book's period type 66004.
        DynamicObject april = saved("bd_period", "id", 202404L, "number", "202404", "periodtype", 66004L,
            "periodyear", 2024, "enddate", Date.valueOf("2024-04-30"));
        saved("bd_period", "id", 202405L, "number", "202405", "periodtype", 66004L, "periodyear", 2024,
            "enddate", Date.valueOf("2024-05-31"));
        saved("gl_accountbook", "id", 66003L, "org", 66001L, "bookstype", 66002L, "periodtype", 66004L,
            "cashinitperiod", april, "isbizunit", true);
    }

    @AfterEach
    void tearDown() {
        RequestContext.setDefault(null);
        RequestContext.remove();
    }

    @Test
    void returnsThePeriodAmountOfTheCashflowItemsNamedByNumber() throws Exception {
        DynamicObject sales = item(71L, "CI01");
        DynamicObject other = item(72L, "CI02");
        // The May period is read back from the store so that both cashflow rows reference the same
        // stored period.
        DynamicObject may = ORM.storeGet("bd_period", 202405L);
        // In May, item CI01 carries 250 and CI02 carries 7, with amount and yearamount equal on
        // each row.
        saved("gl_cashflow", "id", 1L, "org", 66001L, "booktype", 66002L, "cfitem", sales, "currency", 1L,
            "period", may, "endperiod", OPEN, "amount", new BigDecimal("250"), "yearamount", new BigDecimal("250"));
        saved("gl_cashflow", "id", 2L, "org", 66001L, "booktype", 66002L, "cfitem", other, "currency", 1L,
            "period", may, "endperiod", OPEN, "amount", new BigDecimal("7"), "yearamount", new BigDecimal("7"));

        CustomApiResult<String> result = api.getCashflowApi(request("ORG6"));

        assertTrue(result.isStatus(), result.getMessage());
        List<Map<String, Object>> rows = JSONUtils.cast(result.getData(), List.class);
        // The row for CI02 must be left out by the item number list, which leaves one row.
        assertEquals(1, rows.size(), rows.toString());
        // cfitem comes back as the item id 71; String.valueOf lets the check hold whether the
        // parsed JSON gives it as a number or as text.
        assertEquals("71", String.valueOf(rows.get(0).get("cfitem")));
        // Comparing the stripped plain string makes 250.00 and 250 equal.
        assertEquals("250", new BigDecimal(rows.get(0).get("amount").toString()).stripTrailingZeros().toPlainString());
    }

    @Test
    void anUnknownOrgNumberFailsTheRequest() {
        CustomApiResult<String> result = api.getCashflowApi(request("NOPE"));

        assertFalse(result.isStatus());
        // Unlike the balance test, only a substring of the message is required here.
        assertTrue(result.getMessage().contains("核算主体为空"), result.getMessage());
    }
}
