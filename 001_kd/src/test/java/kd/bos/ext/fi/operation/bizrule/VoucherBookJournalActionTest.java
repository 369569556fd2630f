/*
 * Checks that VoucherBookJournalAction, run inside a delete operation on gl_voucher, sends all
 * selected voucher ids to the service registered as fi, cas, voucherbook in a single call together
 * with the rule's action and the operation key. It then checks that only the vouchers the service
 * returns fail, each with the returned text. CasVoucherBook is a recording fake.
 */
package kd.bos.ext.fi.operation.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.bizrule.OpBizRule;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DispatchServiceHelper;

class VoucherBookJournalActionTest {
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_voucher");

    public static class CasVoucherBook {
        public final List<String> calls = new ArrayList<>();
        /**
         * Map from voucher id to refusal text, returned by validate; it stays null unless a test
         * sets it.
         */
        public Map<Long, String> refusals;

        public Map<Long, String> validate(Long[] ids, String action, String opKey) {
            calls.add(Arrays.toString(ids) + ":" + action + ":" + opKey);
            return refusals;
        }
    }

    @AfterEach
    void tearDown() {
        // Registers a fresh fake after each test so that one test's refusals and recorded calls do
        // not leak into the next.
        DispatchServiceHelper.register("fi", "cas", "voucherbook", new CasVoucherBook());
    }

    private static DynamicObject voucher(long id) {
        DynamicObject v = new DynamicObject(TYPE);
        v.set("id", id);
        return v;
    }

    @Test
    void vouchersTheCashierServiceNamesAreRefusedWithItsText() {
        CasVoucherBook cas = new CasVoucherBook();
        cas.refusals = Map.of(2L, "凭证已登日记账");
        DispatchServiceHelper.register("fi", "cas", "voucherbook", cas);
        OpBizRule rule = new OpBizRule();
        rule.setParameter("{\"action\":\"delete\"}");
        VoucherBookJournalAction action = new VoucherBookJournalAction();
        action.setBizRule(rule);

        OperationResult result = new OperationRunner("delete", TYPE, null).addPlugIn(action)
                .execute(new DynamicObject[] {voucher(1L), voucher(2L)});

        // One call covers both ids; the string holds the ids, then the action from the parameter
        // JSON, then the operation key.
        assertEquals(List.of("[1, 2]:delete:delete"), cas.calls);
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        assertEquals(1, errors.size());
        assertEquals(2L, errors.get(0).getPkValue());
        assertEquals("凭证已登日记账", errors.get(0).getMessage());
        // Voucher 2 is refused, so only voucher 1 succeeds.
        assertEquals(List.of(1L), result.getSuccessPkIds());
    }
}
