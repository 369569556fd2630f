/*
 * Tests that BCMBalanceParamParseUtils.parseParam gives 0 for a customer range that matches no
 * stored customer, rather than the total over all customers. The test stores an org, book type,
 * currency, period and account book, plus two customers and an assist type bound to flex field
 * f0001. It also stores account 1122 that checks that assist type and one balance per customer,
 * then parses two formulas that differ only in their range. Each formula's "v" value is compared
 * as text.
 */
package kd.fi.gl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;

class BCMBalanceParamParseUtilsTest {

    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * Stores an assist row whose id and hg both equal the balance's assgrp id, with assval set to
     * the customer, and a balance on account 1122 for period 202405 whose endlocal is the given
     * amount.
     */
    private static void customerBalance(long id, long customer, String amount) {
        saved("gl_assist_bd", "id", id, "hg", id, "asstype", "f0001", "assval", customer);
        saved("gl_balance", "id", id, "org", 1L, "booktype", 9L, "accounttable", 77L, "account", 1122L, "currency", 1L,
                "assgrp", id, "measureunit", 0L, "period", 202405L, "endperiod", 99999999999L, "endlocal", new BigDecimal(amount));
    }

    @AfterEach
    void clear() {
        // Cleared after each test so stored rows and cached values do not leak into other tests.
        ORM.storeClear();
        ThreadCache.clear();
    }

    @Test
    void aCustomerRangeThatMatchesNoCustomerGivesNothingInsteadOfEveryCustomer() throws Exception {
        saved("bos_org", "id", 1L, "number", "O1");
        saved("bd_accountbookstype", "id", 9L, "number", "BT1", "accounttype", "1");
        saved("bd_currency", "id", 1L, "number", "CNY");
        saved("bd_period", "id", 202405L, "periodyear", 2024, "periodnumber", 5, "periodtype", 3L, "isadjustperiod", false);
        saved("gl_accountbook", "id", 100L, "org", 1L, "bookstype", 9L, "accounttable", 77L, "periodtype", 3L,
                "basecurrency", 1L, "curperiod", 202405L, "enable", true);
        saved("bd_customer", "id", 501L, "masterid", 501L, "number", "C01");
        saved("bd_customer", "id", 502L, "masterid", 502L, "number", "C02");
        DynamicObject customer = saved("bd_asstacttype", "id", 61L, "number", "customer", "valuetype", "1",
                "valuesource", "bd_customer", "flexfield", "f0001");
        DynamicObject account = saved("bd_accountview", "id", 1122L, "masterid", 1122L, "number", "1122", "dc", "1",
                "level", 1, "isleaf", true, "accounttable", 77L);
        // Adds the customer assist type to the account's check items so formulas can name customer
        // on 1122; the account is saved again to keep the entry.
        account.getDynamicObjectCollection("checkitementry").addNew().set("asstactitem", customer);
        ORM.storeSave(account);
        // C01 (501) has 100 and C02 (502) has 30.
        customerBalance(801L, 501L, "100");
        customerBalance(802L, 502L, "30");

        // Org O1, book type BT1, then account, assist type and range joined by "|", then "Y", year
        // 2024 and period 5; %s takes the customer range.
        String formula = "\"O1\",\"BT1\",\"1122|customer|%s\",\"Y\",\"2024\",\"5\",\"\"";
        // "all" ranges over C01 and C02 and should give 100 + 30 = 130; "none" ranges over C90 and
        // C99, which match no stored customer, and should give 0.
        Map<String, Map<String, Object>> result = new BCMBalanceParamParseUtils().parseParam(new ReClassParam(
                "{\"commParam\":{\"org\":\"O1\",\"fy\":2024,\"period\":5},\"param\":{"
                        + "\"all\":[" + String.format(formula, "[C01,C02]") + "],"
                        + "\"none\":[" + String.format(formula, "[C90,C99]") + "]}}"));

        Map<String, String> values = new TreeMap<>();
        // Each result's "v" is turned into text so 130 and 0 compare as strings whatever number
        // type is returned.
        result.forEach((key, value) -> values.put(key, String.valueOf(value.get("v"))));
        assertEquals(Map.of("all", "130", "none", "0"), values);
    }
}
