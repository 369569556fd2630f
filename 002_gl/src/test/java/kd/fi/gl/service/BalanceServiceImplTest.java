/*
 * Tests BalanceServiceImpl.getBalance. It takes a BalanceQueryParam serialized to JSON and answers
 * with a JSON list of rows keyed by the selected fields or their aliases. Each test empties the
 * ORM store and saves account views and gl_balance rows before querying org 1, book type 1,
 * account table 5 and period 202401. The assertions show that end balances are summed per group
 * and signed by the account's dc value. They also show a null answer when selectors or the account
 * table are missing, or when the request is blank.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.util.JSONUtils;

class BalanceServiceImplTest {

    /**
     * End period given to balance rows that belong to the queried period; the sums asserted below
     * count only rows carrying it.
     */
    private static final long OPEN = 99999999999L;

    private final BalanceService service = new BalanceServiceImpl();

    /**
     * Sets the alternating name/value arguments on a new entity of the given type and saves it in
     * the ORM store, so arguments must come in pairs.
     */
    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * Every row shares org 1, book type 1, account table 5 and currency 1, so only the account,
     * the period range and the amount vary.
     */
    private static void balance(long id, DynamicObject account, long period, long endPeriod, String endLocal) {
        saved("gl_balance", "id", id, "org", 1L, "booktype", 1L, "accounttable", 5L, "account", account,
            "currency", 1L, "period", period, "endperiod", endPeriod, "endlocal", new BigDecimal(endLocal));
    }

    /**
     * Normalizes a returned amount so that 130.00 and 130 both read as "130".
     */
    private static String amount(Object v) {
        return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
    }

    @BeforeEach
    void clear() {
        ORM.storeClear();
    }

    @Test
    void sumsEndBalancesPerAccountSignedByTheAccountDirection() throws Exception {
        DynamicObject cash = saved("bd_accountview", "id", 10L, "number", "1001", "dc", "1");
        DynamicObject payable = saved("bd_accountview", "id", 20L, "number", "2202", "dc", "-1");
        balance(1L, cash, 202401L, OPEN, "100");
        balance(2L, cash, 202401L, OPEN, "30");
        balance(3L, payable, 202401L, OPEN, "50");
        // closed before the queried period: not part of the balance
        balance(4L, cash, 202312L, 202401L, "1000");

        BalanceQueryParam param = new BalanceQueryParam();
        param.setOrgId(1L);
        param.setBookTypeId(1L);
        param.setAccountTableId(5L);
        param.setPeriodId(202401L);
        param.addSelector("account.number acct");
        param.addSelector("endlocal");
        param.addGroupBy("account.number acct");

        List<Map<String, Object>> rows = JSONUtils.cast(service.getBalance(JSONUtils.toString(param)), List.class);

        // The reply's row order is not relied on, so rows are sorted by account number before
        // checking.
        rows.sort(Comparator.comparing(r -> (String) r.get("acct")));
        assertEquals(2, rows.size(), rows.toString());
        assertEquals("1001", rows.get(0).get("acct"));
        // Cash has dc 1, so its open rows sum as they stand: 100 + 30 = 130.
        assertEquals("130", amount(rows.get(0).get("endlocal")));
        assertEquals("2202", rows.get(1).get("acct"));
        // Payable has dc -1, so its end balance of 50 comes back as -50, also when selected under
        // an alias as in the next test.
        assertEquals("-50", amount(rows.get(1).get("endlocal")));
    }

    @Test
    void signsAnEndBalanceSelectedUnderItsOwnAlias() throws Exception {
        DynamicObject payable = saved("bd_accountview", "id", 20L, "number", "2202", "dc", "-1");
        balance(3L, payable, 202401L, OPEN, "50");

        BalanceQueryParam param = new BalanceQueryParam();
        param.setOrgId(1L);
        param.setBookTypeId(1L);
        param.setAccountTableId(5L);
        param.setPeriodId(202401L);
        param.addSelector("endlocal el");

        List<Map<String, Object>> rows = JSONUtils.cast(service.getBalance(JSONUtils.toString(param)), List.class);

        assertEquals(1, rows.size(), rows.toString());
        assertEquals("-50", amount(rows.get(0).get("el")));
    }

    @Test
    void answersNullWithoutSelectorsOrWithoutAnAccountTable() throws Exception {
        BalanceQueryParam noSelector = new BalanceQueryParam();
        noSelector.setAccountTableId(5L);
        assertEquals("null", service.getBalance(JSONUtils.toString(noSelector)));

        BalanceQueryParam noTable = new BalanceQueryParam();
        noTable.setOrgId(1L);
        noTable.setBookTypeId(1L);
        noTable.addSelector("endlocal");
        assertEquals("null", service.getBalance(JSONUtils.toString(noTable)));
        assertNull(service.getBalance(" "));
    }
}
