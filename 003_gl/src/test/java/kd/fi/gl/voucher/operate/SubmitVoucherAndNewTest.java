/*
 * Checks that submit-and-new run from a voucher list fails with a single tip saying it cannot run
 * on a list. It must invoke no other operation and still record submitandnew as oriOperationKey on
 * its option.
 */
package kd.fi.gl.voucher.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.dataentity.OperateOption;
import kd.bos.mvc.list.ListView;

class SubmitVoucherAndNewTest {

    @Test
    void submitAndNewIsRefusedOnAListWithoutOpeningANewBill() {
        ListView view = new ListView("gl_voucher");
        SubmitVoucherAndNew op = new SubmitVoucherAndNew();
        Map<String, Object> meta = new HashMap<>();
        meta.put("key", "submitandnew");
        meta.put("type", "submitandnew");
        meta.put("entityId", "gl_voucher");
        // The key submitandnew set in this metadata is the value the option later reports as
        // oriOperationKey.
        op.initialize(meta);
        op.setView(view);
        op.setOption(OperateOption.create());

        OperationResult result = op.execute();

        assertFalse(result.isSuccess());
        assertEquals(1, view.messages.size());
        assertEquals("tip", view.messages.get(0).kind);
        assertEquals("本操作不能在列表上执行。", view.messages.get(0).text);
        assertTrue(view.invokedOperations.isEmpty());
        assertEquals("submitandnew", op.getOption().getVariableValue("oriOperationKey"));
    }
}
