/*
 * Tests that AcctcfFormulaHelper.acctcfFormulaGetBalance answers a batch of cash-flow formulas
 * with one value per formula key, and that a badly set formula yields its own error message under
 * its key. Each test saves its org, book type, currency, periods, account book and cash-flow rows
 * through ORM.storeSave, then builds an AcctcfBCMFormulaParam for May 2024 and reads the JSON map
 * the helper returns. setUp installs a request context for user 1 and tearDown removes it and
 * clears the store, so every test starts with no saved rows.
 */
package kd.fi.gl.api.formula.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import kd.fi.gl.api.formula.param.AcctcfBCMFormulaParam;
import kd.fi.gl.api.formula.param.AcctcfFormulaParam;

class AcctcfFormulaHelperTest {

    /**
     * Builds a row of the named entity from alternating key/value arguments and saves it; kv must
     * hold an even count with String keys, else the loop throws on kv[i + 1] or on the cast. The
     * saved object is returned so later rows can reference it, as the account book does with org
     * and april.
     */
    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * Only the key and fetch type vary; org ORG6, book type BT6, item CI01, 2024 period 5 and CNY
     * match the fixture rows, so each formula hits the same cash-flow item.
     */
    private static AcctcfFormulaParam formula(String key, String fetchType) {
        AcctcfFormulaParam f = new AcctcfFormulaParam();
        f.setKey(key);
        f.setOrgNumber("ORG6");
        f.setBookTypeNumber("BT6");
        f.setCfItemNumber("CI01");
        f.setFetchType(fetchType);
        f.setYear("2024");
        f.setPeriod("5");
        f.setCurrency("CNY");
        return f;
    }

    @BeforeEach
    void setUp() {
        // The context is set as both the default and the current one; tearDown clears both so no
        // later test runs as this user.
        RequestContext rc = new RequestContext();
        rc.setUserId("1");
        RequestContext.setDefault(rc);
        RequestContext.set(rc);
    }

    @AfterEach
    void tearDown() {
        RequestContext.setDefault(null);
        RequestContext.remove();
        // Both tests save rows with the same ids (66001, 66002, 1, 120240005), so the store must
        // be emptied between them.
        ORM.storeClear();
    }

    @Test
    void periodAndYearFormulasGiveTheCashflowItemsAmounts() throws Exception {
        DynamicObject org = saved("bos_org", "id", 66001L, "number", "ORG6");
        DynamicObject bookType = saved("bd_accountbookstype", "id", 66002L, "number", "BT6");
        DynamicObject cny = saved("bd_currency", "id", 1L, "number", "CNY");
        DynamicObject april = saved("bd_period", "id", 120240004L, "number", "202404", "periodtype", 1L, "periodyear", 2024,
            "periodnumber", 4, "begindate", Date.valueOf("2024-04-01"), "enddate", Date.valueOf("2024-04-30"), "isadjustperiod", false);
        DynamicObject may = saved("bd_period", "id", 120240005L, "number", "202405", "periodtype", 1L, "periodyear", 2024,
            "periodnumber", 5, "begindate", Date.valueOf("2024-05-01"), "enddate", Date.valueOf("2024-05-31"), "isadjustperiod", false);
        // The cash init and start period are April and the current period is May, so the May query
        // sees history from April on.
        saved("gl_accountbook", "id", 66003L, "org", org, "bookstype", bookType, "periodtype", 1L, "basecurrency", cny,
            "cashinitperiod", april, "startperiod", april, "curperiod", may, "isbizunit", true);
        DynamicObject sales = saved("gl_cashflowitem", "id", 71L, "masterid", 71L, "number", "CI01", "longnumber", "CI01", "level", 1,
            "isleaf", true, "direction", "0", "parent", 0L, "startdate", Date.valueOf("2000-01-01"), "enddate", Date.valueOf("2999-12-31"));
        saved("gl_cashflow", "id", 1L, "org", org, "booktype", bookType, "cfitem", sales, "currency", cny, "period", april,
            "endperiod", april, "assgrp", 0L, "amount", new BigDecimal("100"), "yearamount", new BigDecimal("100"));
        // Year amount 350 is April's 100 plus May's 250, which lets the test tell the period
        // amount from the year amount.
        saved("gl_cashflow", "id", 2L, "org", org, "booktype", bookType, "cfitem", sales, "currency", cny, "period", may,
            "endperiod", 99999999999L, "assgrp", 0L, "amount", new BigDecimal("250"), "yearamount", new BigDecimal("350"));
        AcctcfBCMFormulaParam param = new AcctcfBCMFormulaParam();
        param.setOrgNumber("ORG6");
        param.setYear(2024);
        param.setPeriod("5");
        // FS must give May's period amount 250, LJ the year amount 350, and QC, a fetch type the
        // helper rejects, an error message in place of a value.
        param.setFormulaParamList(List.of(formula("fs", "FS"), formula("lj", "LJ"), formula("bad", "QC")));

        CustomApiResult<String> result = new AcctcfFormulaHelper().acctcfFormulaGetBalance(param);

        // The request succeeds although one formula is wrong, because errors are reported per key.
        assertTrue(result.isStatus());
        Map<?, ?> values = JSONUtils.cast(result.getData(), Map.class);
        // compareTo rather than equals, so a result such as 250.00 still matches 250; the whole
        // map is the failure message.
        assertEquals(0, new BigDecimal("250").compareTo(new BigDecimal(String.valueOf(((Map<?, ?>) values.get("fs")).get("v")))), values.toString());
        assertEquals(0, new BigDecimal("350").compareTo(new BigDecimal(String.valueOf(((Map<?, ?>) values.get("lj")).get("v")))), values.toString());
        assertEquals("公式取数类型设置错误。请设置为'LJ'或者'FS'。", ((Map<?, ?>) values.get("bad")).get("v"));
    }

    @Test
    void aFormulaWithoutCashflowItemGetsItsErrorInsteadOfFailingTheRequest() throws Exception {
        DynamicObject org = saved("bos_org", "id", 66001L, "number", "ORG6");
        DynamicObject bookType = saved("bd_accountbookstype", "id", 66002L, "number", "BT6");
        DynamicObject cny = saved("bd_currency", "id", 1L, "number", "CNY");
        DynamicObject may = saved("bd_period", "id", 120240005L, "number", "202405", "periodtype", 1L, "periodyear", 2024,
            "periodnumber", 5, "begindate", Date.valueOf("2024-05-01"), "enddate", Date.valueOf("2024-05-31"), "isadjustperiod", false);
        saved("gl_accountbook", "id", 66003L, "org", org, "bookstype", bookType, "periodtype", 1L, "basecurrency", cny,
            "cashinitperiod", may, "startperiod", may, "curperiod", may, "isbizunit", true);
        // Only May exists here; the formula differs from a valid one just by its empty cash-flow
        // item number.
        AcctcfFormulaParam noItem = formula("noitem", "FS");
        noItem.setCfItemNumber("");
        AcctcfBCMFormulaParam param = new AcctcfBCMFormulaParam();
        param.setOrgNumber("ORG6");
        param.setYear(2024);
        param.setPeriod("5");
        param.setFormulaParamList(List.of(noItem));

        CustomApiResult<String> result = new AcctcfFormulaHelper().acctcfFormulaGetBalance(param);

        Map<?, ?> values = JSONUtils.cast(result.getData(), Map.class);
        // The message says the formula's cash-flow item is set wrongly; the test checks only that
        // it lands under the key, not the request status.
        assertEquals("公式的现金流量项目设置错误。", ((Map<?, ?>) values.get("noitem")).get("v"), values.toString());
    }
}
