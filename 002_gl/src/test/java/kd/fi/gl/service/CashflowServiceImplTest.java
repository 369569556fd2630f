/*
 * Tests CashflowServiceImpl.getCashFlowAmount, which takes a CashflowQueryParam as JSON and
 * replies with JSON rows of amounts per cash-flow item. Setup empties the ORM store and saves
 * periods 202404 and 202405. It also saves book 63 for org 61 and book type 62, with April as its
 * cash-init period. Each test then adds items and gl_cashflow rows through item and flow. The
 * tests cover filtering to the requested item ids, an aliased group-by field, a period before the
 * cash-flow start, and an empty id list.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.util.JSONUtils;

class CashflowServiceImplTest {

    /**
     * End period given to every flow row; the amounts asserted for period 202405 include each such
     * row.
     */
    private static final long OPEN = 99999999999L;

    private final CashflowService service = new CashflowServiceImpl();

    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    private static String amount(Object v) {
        return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
    }

    /**
     * Items are saved as leaves with parent 0 and a validity range covering 2024, so only id,
     * number and direction differ between them.
     */
    private static DynamicObject item(long id, String number, String direction) {
        return saved("gl_cashflowitem", "id", id, "masterid", id, "number", number, "isleaf", true,
            "direction", direction, "parent", 0L, "startdate", Date.valueOf("2000-01-01"),
            "enddate", Date.valueOf("2999-12-31"));
    }

    /**
     * Period and year amounts get the same value; org 61 and book type 62 match the book saved in
     * setUp.
     */
    private void flow(long id, DynamicObject item, DynamicObject period, long endPeriod, String amount) {
        saved("gl_cashflow", "id", id, "org", 61L, "booktype", 62L, "cfitem", item, "currency", 1L, "period", period,
            "endperiod", endPeriod, "amount", new BigDecimal(amount), "yearamount", new BigDecimal(amount));
    }

    /**
     * Period 202405, kept from setUp so that tests can attach flow rows to it.
     */
    private DynamicObject may;

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        DynamicObject april = saved("bd_period", "id", 202404L, "number", "202404", "periodyear", 2024,
            "enddate", Date.valueOf("2024-04-30"));
        may = saved("bd_period", "id", 202405L, "number", "202405", "periodyear", 2024,
            "enddate", Date.valueOf("2024-05-31"));
        saved("gl_accountbook", "id", 63L, "org", 61L, "bookstype", 62L, "cashinitperiod", april, "isbizunit", true);
    }

    @Test
    void returnsThePeriodAmountPerRequestedCashflowItem() throws Exception {
        DynamicObject sales = item(71L, "CI01", "0");
        DynamicObject wages = item(72L, "CI02", "1");
        // Item 73 has a flow of 999 but is left out of the requested ids, so no row may appear for
        // it.
        DynamicObject other = item(73L, "CI03", "0");
        flow(1L, sales, may, OPEN, "300");
        flow(2L, wages, may, OPEN, "120");
        flow(3L, other, may, OPEN, "999");

        CashflowQueryParam param = new CashflowQueryParam();
        param.setOrgId(61L);
        param.setBookTypeId(62L);
        param.setPeriodId(202405L);
        param.setCfitemIds(new long[] {71L, 72L});
        param.addSelector("amount");
        param.addGroupBy("cfitem");

        List<Map<String, Object>> rows = JSONUtils.cast(service.getCashFlowAmount(JSONUtils.toString(param)), List.class);

        // Row order is not relied on, so rows are sorted by item id before checking.
        rows.sort(Comparator.comparing(r -> String.valueOf(r.get("cfitem"))));
        assertEquals(2, rows.size(), rows.toString());
        assertEquals("71", String.valueOf(rows.get(0).get("cfitem")), rows.toString());
        assertEquals("300", amount(rows.get(0).get("amount")), rows.toString());
        assertEquals("72", String.valueOf(rows.get(1).get("cfitem")), rows.toString());
        assertEquals("120", amount(rows.get(1).get("amount")), rows.toString());
    }

    @Test
    void groupsByAnItemGivenWithAnAlias() throws Exception {
        flow(1L, item(71L, "CI01", "0"), may, OPEN, "300");

        CashflowQueryParam param = new CashflowQueryParam();
        param.setOrgId(61L);
        param.setBookTypeId(62L);
        param.setPeriodId(202405L);
        param.setCfitemIds(new long[] {71L});
        param.addSelector("amount");
        // With "cfitem item" the item id comes back under the key item rather than cfitem.
        param.addGroupBy("cfitem item");

        List<Map<String, Object>> rows = JSONUtils.cast(service.getCashFlowAmount(JSONUtils.toString(param)), List.class);

        assertEquals(1, rows.size(), rows.toString());
        assertEquals("71", String.valueOf(rows.get(0).get("item")), rows.toString());
        assertEquals("300", amount(rows.get(0).get("amount")), rows.toString());
    }

    @Test
    void refusesAPeriodBeforeTheCashflowStartAndAnswersNullWithoutItems() throws Exception {
        CashflowQueryParam param = new CashflowQueryParam();
        param.setOrgId(61L);
        param.setBookTypeId(62L);
        // 202403 precedes April, the book's cash-init period, so the call throws, and its message
        // is checked for a fixed phrase.
        param.setPeriodId(202403L);
        param.setCfitemIds(new long[] {71L});
        param.addSelector("amount");
        String early = JSONUtils.toString(param);

        Exception e = assertThrows(Exception.class, () -> service.getCashFlowAmount(early));
        assertTrue(String.valueOf(e.getMessage()).contains("现金流量启用期间"), e.toString());

        param.setPeriodId(202405L);
        // With a valid period, an empty item id array yields a JSON null answer instead of rows.
        param.setCfitemIds(new long[0]);
        assertEquals("null", service.getCashFlowAmount(JSONUtils.toString(param)));
    }
}
