/*
 * Runs the createvoucher operation of TransPLProgramsGenVchOperateService on two gl_transplprogram
 * schemes over a fully stored book. The book has an org, book type, account table, one period, two
 * profit-and-loss accounts with ending balances, and a year-profit account. The scheme that has
 * yearprofitacct yields one voucher clearing each balance against that account. The scheme without
 * it is refused with a message.
 */
package kd.fi.gl.finalprocessing.operateservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;

class TransPLProgramsGenVchOperateServiceTest {

    @AfterEach
    void clear() {
        // Registers a plain MainEntityType for gl_transplprogram again, since the test registers a
        // BillEntityType under the same name.
        EntityMetadataCache.register(new MainEntityType("gl_transplprogram"));
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
        CacheHelper.getDistributeCache(CacheModule.book).remove("58001-58002");
    }

    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * Saves a leaf account valid over a wide date range, with its own account type row whose id is
     * the account id plus 100, so each account gets a distinct type.
     */
    private static DynamicObject account(long id, String number, String type, String dc, DynamicObject table) throws Exception {
        return saved("bd_accountview", "id", id, "masterid", id, "number", number, "name", number, "isleaf", true,
                "dc", dc, "accounttable", table, "accounttype", saved("bd_accounttype", "id", id + 100, "accounttype", type),
                "startdate", new SimpleDateFormat("yyyy-MM-dd").parse("2000-01-01"),
                "enddate", new SimpleDateFormat("yyyy-MM-dd").parse("2100-01-01"), "enable", "1", "acctcurrency", "allcurrency");
    }

    /**
     * Stores an ending balance for period 202401, org 58001 and book type 58002 in currency 1,
     * with the same local and foreign amount and zero quantity.
     */
    private static void balance(long id, DynamicObject account, String amount) {
        saved("gl_balance", "id", id, "org", 58001L, "booktype", 58002L, "period", 202401L, "endperiod", 999999L,
                "account", account, "currency", 1L, "assgrp", 0L, "measureunit", 0L, "accounttable", 58003L,
                "endlocal", new BigDecimal(amount), "endfor", new BigDecimal(amount), "endqty", BigDecimal.ZERO);
    }

    @Test
    void profitAndLossBalancesAreTransferredToTheYearProfitAccountAndASchemeWithoutItIsRefused() throws Exception {
        // The operation runs with user id 1 on the request context.
        RequestContext.getOrCreate().setUserId("1");
        BillEntityType schemeType = new BillEntityType("gl_transplprogram");
        EntityMetadataCache.register(schemeType);
        DynamicObject org = saved("bos_org", "id", 58001L, "number", "C1", "name", "C1");
        DynamicObject type = saved("bd_accountbookstype", "id", 58002L, "number", "MAIN", "name", "MAIN");
        DynamicObject table = saved("bd_accounttable", "id", 58003L, "number", "T");
        DynamicObject period = saved("bd_period", "id", 202401L, "number", "202401", "periodyear", 2024, "periodnumber", 1,
                "begindate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-01"),
                "enddate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-31"));
        saved("gl_accountbook", "id", 58004L, "org", org, "bookstype", type, "accounttable", table, "curperiod", period,
                "startperiod", period, "basecurrency", 1L, "isendinit", true, "enable", "1");
        // Income 6001 has dc -1 and cost 6401 has dc 1, both with type 4; year-profit account 4103
        // has type 3 and dc -1.
        DynamicObject income = account(5001L, "6001", "4", "-1", table);
        DynamicObject cost = account(5401L, "6401", "4", "1", table);
        DynamicObject profit = account(4103L, "4103", "3", "-1", table);
        // Income ends at -1000 and cost at 600; closing both leaves a net of 400.
        balance(1L, income, "-1000");
        balance(2L, cost, "600");
        DynamicObject vchType = saved("bd_vouchertype", "id", 58005L, "number", "JZ");

        DynamicObject good = saved("gl_transplprogram", "id", 581L, "billno", "PL1", "org", org, "book", type,
                "yearprofitacct", profit, "vouchertypeid", vchType);
        DynamicObject bad = saved("gl_transplprogram", "id", 582L, "billno", "PL2", "org", org, "book", type,
                "vouchertypeid", vchType);

        OperationResult result = OperationRunner.run("createvoucher", schemeType, new DynamicObject[] {good, bad}, null,
                new TransPLProgramsGenVchOperateService());

        Map<String, String> errors = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            errors.put(String.valueOf(info.getPkValue()), info.getMessage());
        }
        // Only scheme 582, which has no yearprofitacct, is refused.
        assertEquals(Map.of("582", "结转损益方案未设置本年利润科目。"), errors);
        List<DynamicObject> vouchers = ORM.storeLoad("gl_voucher", null);
        assertEquals(1, vouchers.size());
        Map<Long, String> entries = new TreeMap<>();
        for (DynamicObject e : vouchers.get(0).getDynamicObjectCollection("entries")) {
            // Adds debitlocal and creditlocal so one number shows whichever side was used, and
            // stripTrailingZeros with toPlainString turns 1000.00 into 1000.
            entries.put(e.getLong("account_id"), e.getString("entrydc") + " "
                    + e.getBigDecimal("debitlocal").add(e.getBigDecimal("creditlocal")).stripTrailingZeros().toPlainString());
        }
        // Income's -1000 is cleared with entrydc 1 for 1000 and cost's 600 with entrydc -1 for
        // 600. The difference, 1000 - 600 = 400, goes to account 4103 with entrydc -1.
        assertEquals(Map.of(5001L, "1 1000", 5401L, "-1 600", 4103L, "-1 400"), entries);
    }
}
