/*
 * Checks CloseInitBalanceOp and CloseInitCashflowOp, run as closeinitbalance and closeinitcashflow
 * on gl_endinit with account books as input. The helpers save books and opening rows into the ORM
 * store and read stored amounts back as plain strings keyed by a field. The first test runs both
 * closes on a balanced book for org 441 and on an unbalanced book for org 442 that also lacks a
 * cash flow init period. The second checks that closing cash flow for 2024 leaves a 2025 record
 * alone.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;

class CloseInitBalanceOpTest {
    private static final MainEntityType END_INIT = EntityMetadataCache.getDataEntityType("gl_endinit");

    @AfterEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
        // These entries sit in the distributed book cache, keyed by org id and book type 9, one
        // for each org the tests use, and are removed by key.
        CacheHelper.getDistributeCache(CacheModule.book).remove("441-9");
        CacheHelper.getDistributeCache(CacheModule.book).remove("442-9");
    }

    static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * Also saves the org, named "O" plus its id, which is the name the cash flow message shows.
     * basecurrency is read from the store, so currency 1 must be saved first; cashInitPeriod may
     * be null.
     */
    static DynamicObject book(long id, long org, Object cashInitPeriod) {
        return saved("gl_accountbook", "id", id, "number", "B" + org, "org", saved("bos_org", "id", org, "name", "O" + org),
                "bookstype", 9L, "accounttable", 30L, "periodtype", 3L, "startperiod", 202401L, "curperiod", 202401L,
                "cashinitperiod", cashInitPeriod, "basecurrency", ORM.storeGet("bd_currency", 1L), "isbizunit", true, "isendinit", false,
                "isendinitcashflow", false, "enable", true);
    }

    /**
     * Quantities are 0 and the foreign and local begin amounts take the given strings, so
     * opening(1L, 441L, 501L, "100", "0") gives a 100 local debit; year amounts are 0. The account
     * is read from the store, so it must be saved first.
     */
    static void opening(long id, long org, long account, String debit, String credit) {
        DynamicObject row = saved("gl_initbalance", "id", id, "org", org, "booktype", 9L, "accounttable", 30L,
                "account", ORM.storeGet("bd_accountview", account), "currency", 1L, "assgrp", 0L, "measureunit", 0L,
                "isdeleted", false);
        for (String amount : new String[] {"qty", "for", "local"}) {
            row.set("begindebit" + amount, new BigDecimal(amount.equals("qty") ? "0" : debit));
            row.set("begincredit" + amount, new BigDecimal(amount.equals("qty") ? "0" : credit));
            row.set("yeardebit" + amount, BigDecimal.ZERO);
            row.set("yearcredit" + amount, BigDecimal.ZERO);
        }
    }

    /**
     * Loads every row of the entity and maps key to amount with trailing zeros stripped, so
     * 1200.50 becomes 1200.5 and 100.00 becomes 100; the TreeMap orders by key, and a repeated key
     * keeps the later row.
     */
    static Map<Long, String> amounts(String entity, String key, String amount) {
        Map<Long, String> out = new TreeMap<>();
        for (DynamicObject o : ORM.storeLoad(entity, null)) {
            out.put(o.getLong(key), o.getBigDecimal(amount).stripTrailingZeros().toPlainString());
        }
        return out;
    }

    @Test
    void endingInitializationCarriesTheOpeningAmountsIntoTheBalancesAndRefusesAnUnbalancedBook() throws Exception {
        BalanceRecalAllOpTest.schema();
        RequestContext.getOrCreate().setUserId("1");
        saved("bd_period", "id", 202401L, "periodtype", 3L, "periodyear", 2024, "periodnumber", 1);
        saved("bd_currency", "id", 1L, "number", "CNY", "amtprecision", 2);
        saved("bd_accountview", "id", 501L, "masterid", 501L, "number", "1001", "name", "Cash", "dc", "1", "bw", false);
        saved("bd_accountview", "id", 502L, "masterid", 502L, "number", "4001", "name", "Capital", "dc", "-1", "bw", false);
        DynamicObject balanced = book(440L, 441L, 202401L);
        // Book 450 has no cash flow init period, which the cash flow close is expected to refuse.
        DynamicObject unbalanced = book(450L, 442L, null);
        // Org 441 balances at a 100 debit against a 100 credit; org 442 has only an 80 debit.
        opening(1L, 441L, 501L, "100", "0");
        opening(2L, 441L, 502L, "0", "100");
        opening(3L, 442L, 501L, "80", "0");
        saved("gl_cashflowitem", "id", 4510L, "masterid", 4510L, "number", "CI01");
        saved("gl_initcashflow", "id", 801L, "org", 441L, "booktype", 9L, "cfitem", ORM.storeGet("gl_cashflowitem", 4510L),
                "currency", 1L, "assgrp", 0L, "yearamount", new BigDecimal("1200.50"), "tabdelete", false);

        OperationResult result = OperationRunner.run("closeinitbalance", END_INIT,
                new DynamicObject[] {balanced, unbalanced}, null, new CloseInitBalanceOp());

        // Only org 442's book fails, with an 80.00 debit, a 0.00 credit and an 80.00 difference.
        assertEquals(List.of("期初余额本位币借：80.00，贷：0.00，差异金额：80.00，借贷不平请检查并修改。"),
                result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList()));
        // Capital's 100 credit opening shows as a begin amount of -100.
        assertEquals(Map.of(501L, "100", 502L, "-100"), amounts("gl_balance", "account", "beginlocal"));
        assertEquals(List.of(440L), ORM.storeLoad("gl_accountbook", null).stream().filter(b -> b.getBoolean("isendinit"))
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));

        // Runs on the same two objects after the balance close.
        OperationResult cashFlow = OperationRunner.run("closeinitcashflow", END_INIT,
                new DynamicObject[] {balanced, unbalanced}, null, new CloseInitCashflowOp());

        assertEquals(List.of("【O442】账簿未录入现金流量初始化期间，不能结束初始化。"),
                cashFlow.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList()));
        // The 1200.50 year amount of the init record reaches gl_cashflow for item 4510 and is
        // compared as 1200.5.
        assertEquals(Map.of(4510L, "1200.5"), amounts("gl_cashflow", "cfitem", "yearamount"));
        assertEquals(true, ORM.storeGet("gl_accountbook", 440L).getBoolean("isendinitcashflow"));
    }

    @Test
    void aCashFlowRecordOfALaterYearKeepsItsOwnYearAmount() throws Exception {
        BalanceRecalAllOpTest.schema();
        RequestContext.getOrCreate().setUserId("1");
        saved("bd_period", "id", 20240001L, "periodtype", 3L, "periodyear", 2024, "periodnumber", 1);
        saved("bd_period", "id", 20250001L, "periodtype", 3L, "periodyear", 2025, "periodnumber", 1);
        saved("bd_currency", "id", 1L, "number", "CNY", "amtprecision", 2);
        DynamicObject book = book(440L, 441L, 20240001L);
        // These are set on the returned object after the save, and the object is not saved again.
        book.set("isendinit", true);
        book.set("startperiod", 20240001L);
        book.set("curperiod", 20240001L);
        saved("gl_cashflowitem", "id", 4510L, "masterid", 4510L, "number", "CI01");
        saved("gl_initcashflow", "id", 801L, "org", 441L, "booktype", 9L, "cfitem", ORM.storeGet("gl_cashflowitem", 4510L),
                "currency", 1L, "assgrp", 0L, "yearamount", new BigDecimal("1200.50"), "tabdelete", false);
        // A 2025 record of 30 that is already written to its table.
        ORM.storeWriteTable(saved("gl_cashflow", "id", 901L, "org", 441L, "booktype", 9L, "period", 20250001L, "endperiod", 20250001L,
                "cfitem", 4510L, "assgrp", 0L, "currency", 1L, "amount", new BigDecimal("30"), "yearamount", new BigDecimal("30"), "count", 1));

        OperationRunner.run("closeinitcashflow", END_INIT, new DynamicObject[] {book}, null, new CloseInitCashflowOp());

        // It is still 30 after closing 2024, not the 1200.50 init amount.
        assertEquals("30", ORM.storeGet("gl_cashflow", 901L).getBigDecimal("yearamount").stripTrailingZeros().toPlainString());
    }
}
