/*
 * Checks that CashFlowItemEditPlugin's afterDoOperation returns TRUE to its caller only after a
 * "save" that succeeded. A failed save, or any other operation key, leaves the return data null.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

class CashFlowItemEditPluginTest {

    /**
     * Builds a new view and plugin on each call, so return data from one case cannot carry into
     * the next assertion.
     */
    private static FormView afterOperation(String key, boolean success) {
        FormView view = new FormView("gl_voucher_cashflowedit", new FormDataModel("gl_voucher_cashflowedit"));
        CashFlowItemEditPlugin plugin = view.addPlugin(new CashFlowItemEditPlugin());
        OperationResult result = new OperationResult();
        result.setSuccess(success);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, key, result));
        return view;
    }

    @Test
    void onlyASuccessfulSaveTellsTheVoucherThatCashFlowChanged() {
        assertEquals(Boolean.TRUE, afterOperation("save", true).getReturnData());
        assertNull(afterOperation("save", false).getReturnData());
        assertNull(afterOperation("refresh", true).getReturnData());
    }
}
