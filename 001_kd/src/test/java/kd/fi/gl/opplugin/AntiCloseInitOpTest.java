/*
 * Closes balance and cash flow initialization for the books of orgs 441 and 442, moves 442's book
 * on to period 202402, then undoes both closings. Book 441 is undone: its opening amounts and its
 * 1200.50 of initial cash flow are taken out again and its two flags are cleared. A voucher
 * balance of 30 posted in 441's start period stays. Book 442 is refused by both operations and
 * keeps its 80 of openings and 5 of cash flow.
 */
package kd.fi.gl.opplugin;

import static kd.fi.gl.opplugin.CloseInitBalanceOpTest.amounts;
import static kd.fi.gl.opplugin.CloseInitBalanceOpTest.book;
import static kd.fi.gl.opplugin.CloseInitBalanceOpTest.opening;
import static kd.fi.gl.opplugin.CloseInitBalanceOpTest.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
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

class AntiCloseInitOpTest {
    private static final MainEntityType END_INIT = EntityMetadataCache.getDataEntityType("gl_endinit");

    @AfterEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
        // The distributed book cache is keyed by org and 9, the book type used by the balances
        // here. Both keys are removed so cached books do not reach other tests.
        CacheHelper.getDistributeCache(CacheModule.book).remove("441-9");
        CacheHelper.getDistributeCache(CacheModule.book).remove("442-9");
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void undoingInitializationTakesTheOpeningAmountsOutAgainAndRefusesABookPastItsStartPeriod() throws Exception {
        BalanceRecalAllOpTest.schema();
        RequestContext.getOrCreate().setUserId("1");
        saved("bd_period", "id", 202401L, "periodtype", 3L, "periodyear", 2024, "periodnumber", 1);
        saved("bd_currency", "id", 1L, "number", "CNY", "amtprecision", 2);
        saved("bd_accountview", "id", 501L, "masterid", 501L, "number", "1001", "name", "Cash", "dc", "1", "bw", false);
        saved("bd_accountview", "id", 502L, "masterid", 502L, "number", "4001", "name", "Capital", "dc", "-1", "bw", false);
        DynamicObject open = book(440L, 441L, 202401L);
        DynamicObject moved = book(450L, 442L, 202401L);
        opening(1L, 441L, 501L, "100", "0");
        opening(2L, 441L, 502L, "0", "100");
        opening(3L, 442L, 501L, "80", "0");
        opening(4L, 442L, 502L, "0", "80");
        // a voucher already posted 30 to cash in the start period
        saved("gl_balance", "id", 9001L, "org", 441L, "booktype", 9L, "accounttable", 30L, "account", 501L, "assgrp", 0L, "currency", 1L,
                "measureunit", 0L, "period", 202401L, "endperiod", 99999999999L, "debitlocal", new BigDecimal("30"),
                "yeardebitlocal", new BigDecimal("30"), "endlocal", new BigDecimal("30"), "count", 1);
        saved("gl_cashflowitem", "id", 4510L, "masterid", 4510L, "number", "CI01");
        saved("gl_initcashflow", "id", 801L, "org", 441L, "booktype", 9L, "cfitem", ORM.storeGet("gl_cashflowitem", 4510L),
                "currency", 1L, "assgrp", 0L, "yearamount", new BigDecimal("1200.50"), "tabdelete", false);
        saved("gl_initcashflow", "id", 802L, "org", 442L, "booktype", 9L, "cfitem", ORM.storeGet("gl_cashflowitem", 4510L),
                "currency", 1L, "assgrp", 0L, "yearamount", new BigDecimal("5"), "tabdelete", false);
        DynamicObject[] books = {open, moved};
        OperationRunner.run("closeinitbalance", END_INIT, books, null, new CloseInitBalanceOp());
        OperationRunner.run("closeinitcashflow", END_INIT, books, null, new CloseInitCashflowOp());
        // This is set after closing, so only the undo sees 442's book past its start period
        // 202401.
        moved.set("curperiod", 202402L);

        OperationResult cashFlow = OperationRunner.run("anticloseinitcashflow", END_INIT, books, null, new AntiCloseInitCashflowOp());
        OperationResult balance = OperationRunner.run("anticloseinitbalance", END_INIT, books, null, new AntiCloseInitBalanceOp());

        // Both operations give the same refusal for 442 and none for 441.
        String refused = "【O442】当前期间非初始化期间，不能执行反初始化操作。";
        assertEquals(List.of(refused), messages(cashFlow));
        assertEquals(List.of(refused), messages(balance));
        // Only org 442's 5 is left in the cash flow table; 441's 1200.50 is gone.
        assertEquals(Map.of(4510L, "5"), amounts("gl_cashflow", "cfitem", "yearamount"));
        // Among the cash balance rows, 441's row 9001 gets a begin amount of 0 back and 442's row
        // keeps 80. The key uses the id for row 9001 and the org for every other row, so any
        // further 441 row would break the map equality.
        assertEquals(Map.of(9001L, "0", 442L, "80"), ORM.storeLoad("gl_balance", null).stream().filter(b -> b.getLong("account") == 501L)
                .collect(Collectors.toMap(b -> b.getLong("id") == 9001L ? 9001L : b.getLong("org"),
                        b -> b.getBigDecimal("beginlocal") == null ? "null" : b.getBigDecimal("beginlocal").stripTrailingZeros().toPlainString())));
        // The ending amount of row 9001 is back to the voucher's 30, without the 100 opening.
        assertEquals("30", ORM.storeGet("gl_balance", 9001L).getBigDecimal("endlocal").stripTrailingZeros().toPlainString());
        // Account balances keep only 442's openings, with the credit on capital stored as -80.
        assertEquals(Map.of(501L, "80", 502L, "-80"), amounts("gl_acctbalance", "account", "beginlocal"));
        // Book 440 of org 441 is marked as not initialized for both balances and cash flow.
        assertEquals(List.of(false, false), List.of(ORM.storeGet("gl_accountbook", 440L).getBoolean("isendinit"),
                ORM.storeGet("gl_accountbook", 440L).getBoolean("isendinitcashflow")));
    }
}
