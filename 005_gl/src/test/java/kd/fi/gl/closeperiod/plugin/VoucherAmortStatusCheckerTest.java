/*
 * Tests VoucherAmortStatusChecker for org 1, book 2 and period 202. A close is blocked by any
 * enabled scheme that meets four conditions: it started by 202, it is not finished (status '3'),
 * it is due this period, and it has no type '5' gl_voucherrelation row for 202. A style '4' scheme
 * is due only in the periods named in its custompolicies. The style '1' scheme without a voucher
 * is reported. The failing message lists the blocking scheme numbers.
 */
package kd.fi.gl.closeperiod.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.ORM;

class VoucherAmortStatusCheckerTest {

    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * Saves an enabled scheme for org 1 and book 2. A non-null customPeriod adds one
     * custompolicies row to the saved scheme, with cperiod set to that period.
     */
    private static DynamicObject scheme(long id, String number, DynamicObject start, String status, String style,
            DynamicObject customPeriod) {
        DynamicObject s = saved("gl_voucheramortacheme", "id", id, "number", number, "org", 1L, "accountbooks", 2L,
                "enable", "1", "status", status, "startperiod", start, "amortstyle", style);
        if (customPeriod != null) {
            s.getDynamicObjectCollection("custompolicies").addNew().set("cperiod", customPeriod);
        }
        return s;
    }

    private static CheckResult check() throws Throwable {
        CheckContext context = new CheckContext();
        context.setOrgId(1L);
        context.setSubBizAppId("2");
        context.setPeriodId(202L);
        IClosePeriodCheckPlugin checker = new VoucherAmortStatusChecker();
        return checker.execute(context);
    }

    @Test
    void startedUnfinishedSchemesWithoutAVoucherThisPeriodBlockClosing() throws Throwable {
        ORM.storeClear();
        DynamicObject p201 = saved("bd_period", "id", 201L, "periodtype", 1L, "isadjustperiod", "0");
        DynamicObject p202 = saved("bd_period", "id", 202L, "periodtype", 1L, "isadjustperiod", "0");
        DynamicObject p203 = saved("bd_period", "id", 203L, "periodtype", 1L, "isadjustperiod", "0");
        scheme(1L, "A001", p201, "1", "1", null);   // has its voucher: fine
        scheme(2L, "A002", p201, "1", "1", null);   // no voucher: reported
        scheme(3L, "A003", p201, "1", "4", p203);   // custom policy due later: fine
        scheme(4L, "A004", p202, "1", "4", p202);   // custom policy due now: reported
        scheme(5L, "A005", p203, "1", "1", null);   // not started: fine
        scheme(6L, "A006", p201, "3", "1", null);   // finished: fine
        // Scheme 1's relation is in period 202. Scheme 2's relation is in 201, so scheme 2 still
        // lacks one for the checked period.
        saved("gl_voucherrelation", "type", "5", "srcentity", 1L, "period", 202L);
        saved("gl_voucherrelation", "type", "5", "srcentity", 2L, "period", 201L);

        CheckResult result = check();
        assertFalse(result.getIsSuccess());
        assertEquals(List.of("以下方案本期未生成凭证：[A002, A004]。"), result.getMessages());

        // Once period 202 is marked as an adjustment period, no scheme blocks the close.
        p202.set("isadjustperiod", "1");
        assertTrue(check().getIsSuccess());
    }
}
