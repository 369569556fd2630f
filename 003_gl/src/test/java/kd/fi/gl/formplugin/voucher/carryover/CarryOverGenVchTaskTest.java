/*
 * Runs the balance carry-over voucher task through the scheduler against the in-memory store and
 * checks the voucher it saves. setUp stores two monthly periods, one book, two versions of one
 * account sharing master id 5001, and two January balances on the old version. context builds one
 * carry-over context per balance. The test serializes both contexts into one task parameter,
 * dispatches the job and checks that a single voucher holds a pair of entries per balance.
 */
package kd.fi.gl.formplugin.voucher.carryover;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.TaskRunner;
import kd.fi.gl.balancecarryover.AssistDifferentMsgContext;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;

/** The background task that generates and submits the balance carry-over voucher. */
class CarryOverGenVchTaskTest {

    private static final long ORG = 146001L;
    private static final long JANUARY = 120240001L;
    private static final long MARCH = 120240003L;

    /**
     * Builds a dynamic object of the named entity from alternating field-name and value arguments
     * and saves it; an odd-length argument list fails with an index error when it reads the value
     * after the last name.
     */
    private static DynamicObject store(String entity, Object... fields) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        return ORM.storeSave(o);
    }

    @BeforeEach
    void setUp() {
        // The store, the thread cache and the request context are reset before and after each
        // test, so no book, period or cached lookup carries over between tests.
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.getOrCreate().setUserId("7");
        store("bd_period", "id", JANUARY, "periodtype", 1L, "enddate", Date.valueOf("2024-01-31"));
        store("bd_period", "id", MARCH, "periodtype", 1L, "enddate", Date.valueOf("2024-03-31"));
        store("gl_accountbook", "id", 1461L, "org", ORG, "bookstype", 1L, "accounttable", 9L, "basecurrency", 1L, "exratetable", 3L);
        // account 1122 was changed in March: version 5001 until February, version 5002 from March
        store("bd_accountview", "id", 5001L, "masterid", 5001L, "number", "1122", "dc", "1",
                "startdate", Date.valueOf("2023-01-01"), "enddate", Date.valueOf("2024-02-29"));
        store("bd_accountview", "id", 5002L, "masterid", 5001L, "number", "1122.01", "dc", "1",
                "startdate", Date.valueOf("2024-03-01"), "enddate", Date.valueOf("2999-12-31"));
        // Balance 1465 ends at 100 and balance 1466 at 200, since each amount is 100 times (id -
        // 1464); the local and foreign amounts are the same.
        for (long id = 1465L; id <= 1466L; id++) {
            store("gl_balance", "id", id, "org", ORG, "booktype", 1L, "account", 5001L, "period", JANUARY, "currency", 1L,
                    "assgrp", 0L, "measureunit", 0L, "endlocal", new BigDecimal(100 * (id - 1464L)), "endfor", new BigDecimal(100 * (id - 1464L)), "endqty", BigDecimal.ZERO);
        }
    }

    @AfterEach
    void tearDown() {
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
    }

    /**
     * The contexts differ only in balance id; org, book type, account table, currency and account
     * master all match what setUp stored.
     */
    private static BalanceCarryOverContext context(long balanceId) {
        BalanceCarryOverContext context = new BalanceCarryOverContext();
        context.setBalanceId(balanceId);
        context.setOrgId(ORG);
        context.setBookTypeId(1L);
        context.setAccountTableId(9L);
        context.setPeriodId(JANUARY);
        // The balance period is January and the search period is March, the month version 5002
        // takes effect, so the voucher is expected in March and on the new version.
        context.setSearchPeriodId(MARCH);
        context.setAccountMasterId(5001L);
        context.setCurrencyId(1L);
        context.setLocalCurrencyId(1L);
        context.setAssistDifferentMsg(new AssistDifferentMsgContext());
        return context;
    }

    @Test
    void eachBalanceMovesFromTheOldAccountVersionToTheNewInOneSubmittedVoucher() {
        CarryOverGenVchTaskParam param = new CarryOverGenVchTaskParam(List.of(context(1465L), context(1466L)), Map.of(), "结转", 11L);
        JobInfo job = new JobInfo();
        // The job carries only the task class name and the serialized parameter, so the task
        // rebuilds both contexts from that string.
        job.setTaskClassname(CarryOverGenVchTaskDispatcher.CarryOverGenVchTask.class.getName());
        job.setParams(Map.of(CarryOverGenVchTaskDispatcher.CarryOverGenVchTask.PARAM_KEY, param.toSerializedString()));
        TaskInfo info = TaskRunner.queryTask(TaskRunner.dispatch(job));

        // The failure reason is passed as the assertion message, so a failed run shows why it
        // failed.
        assertEquals(TaskInfo.COMPLETED, info.getStatus(), info.getFailureReason());
        List<DynamicObject> vouchers = ORM.storeLoad("gl_voucher", null);
        assertEquals(1, vouchers.size());
        DynamicObject voucher = vouchers.get(0);
        assertEquals("B", voucher.getString("billstatus"));
        assertEquals("c", voucher.getString("sourcetype"));
        assertEquals(MARCH, voucher.getLong("period_id"));
        // Each balance yields a minus entry on the old version and a plus entry of the same size
        // on the new one, in context order: 100 for 1465, then 200 for 1466.
        assertEquals(List.of("5001:-100", "5002:100", "5001:-200", "5002:200"), voucher.getDynamicObjectCollection("entries").stream()
                .map(e -> e.getLong("account_id") + ":" + e.getBigDecimal("debitlocal").intValue()).collect(Collectors.toList()));
    }
}
