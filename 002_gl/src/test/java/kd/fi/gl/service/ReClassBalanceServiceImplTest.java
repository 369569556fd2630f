/*
 * Tests ReClassBalanceServiceImpl's parameter checks and BalanceServiceImpl's balance query
 * filtered by measure unit. The first test checks the text returned for an ACCTCF formula passed
 * under ACCT and for a blank batch parameter. The second stores two balance rows that differ only
 * in measure unit and quantity, asks for one unit, and clears the store afterwards.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.fi.gl.acctv2.service.impl.BalanceQueryParam;

class ReClassBalanceServiceImplTest {

    @Test
    void balanceRefusesNonAcctParamAndBatchRefusesBlankParam() {
        ReClassBalanceService service = new ReClassBalanceServiceImpl();
        assertEquals("非ACCT取数参数，传输参数为ACCTCF。",
                service.getBalance("ACCT", "{\"formulaName\":\"ACCTCF\",\"param\":{}}"));
        assertEquals("取数参数为空", service.dispatchBatchCal("ACCT", " "));
    }

    /**
     * Sets alternating key and value arguments on a new object of the entity and stores it.
     */
    private static void save(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        ORM.storeSave(o);
    }

    @Test
    void theFormulaBalanceQueryKeepsToTheMeasureUnitsAsked() {
        ORM.storeClear();
        save("bd_period", "id", 202401L, "periodyear", 2024, "enddate", new java.util.Date());
        // Rows 5 and 6 use their id as both measure unit and endqty, so the quantity read back
        // shows which unit's row came out.
        for (long unit : new long[] {5L, 6L}) {
            save("gl_balance", "id", unit, "org", 1L, "booktype", 1L, "accounttable", 9L, "currency", 1L, "measureunit", unit,
                "period", 202401L, "endperiod", 99999999999L, "endqty", new BigDecimal(unit));
        }
        BalanceQueryParam param = new BalanceQueryParam();
        // Only unit 5 is asked for, so the first row must carry endqty 5; a row for unit 6 would
        // read 6.
        param.setMeasureUnitIds(Set.of(5L));
        try (DataSet ds = new kd.fi.gl.acctv2.service.impl.BalanceServiceImpl().queryBalance("endqty", new Long[] {1L}, 1L, 9L,
                202401L, 202401L, param)) {
            assertEquals(5, ds.next().getBigDecimal("endqty").intValue());
        } finally {
            ORM.storeClear();
        }
    }
}
