/*
 * Tests a round trip through the voucher filter dialog. The plugin binds a filter grid over
 * gl_voucher, the test enters billno = V001 and confirms, and the dialog closes, returning the
 * filter text and its JSON. Reopening with that JSON must restore the same field and value in the
 * grid state.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

class VoucherFilterEditTest {

    /**
     * Runs beforeBindData and then afterBindData, in that order. The JSON is set as a custom
     * parameter only when it is not null, so null opens an empty dialog.
     */
    private static FormView open(String json) {
        FormView view = new FormView("gl_voucherfilter", new FormDataModel("gl_voucherfilter"));
        if (json != null) {
            view.getFormShowParameter().setCustomParam("voucherfilterjson", json);
        }
        VoucherFilterEdit plugin = view.addPlugin(new VoucherFilterEdit());
        plugin.beforeBindData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
        return view;
    }

    @Test
    void confirmReturnsTheFilterAndItsConditionWhichReopeningRestores() {
        FormView view = open(null);
        FilterGrid grid = view.getControl("filtergridap");
        assertEquals("gl_voucher", grid.getEntityNumber());
        assertTrue(grid.getFilterFieldKeys().contains("billno"));

        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName("billno");
        row.setCompareType("=");
        // The value goes in as a mutable list with one string.
        row.setValue(new ArrayList<>(Collections.singletonList("V001")));
        FilterCondition fc = new FilterCondition();
        List<SimpleFilterRow> rows = new ArrayList<>();
        rows.add(row);
        fc.setFilterRow(rows);
        grid.SetValue(fc);

        ((VoucherFilterEdit) view.getPlugins().get(0)).click(new EventObject(view.getControl("confirm")));
        @SuppressWarnings("unchecked")
        Map<String, String> back = (Map<String, String>) view.getReturnData();
        assertTrue(back.get("voucherfilter").contains("billno"));
        assertTrue(back.get("voucherfilter").contains("V001"));
        assertTrue(view.isClosed());

        // Reopens the dialog with the returned JSON, which beforeBindData must turn back into the
        // grid's condition.
        FormView again = open(back.get("voucherfilterjson"));
        FilterCondition restored = ((FilterGrid) again.getControl("filtergridap")).getFilterGridState().getFilterCondition();
        assertEquals("billno", restored.getFilterRow().get(0).getFieldName());
        assertEquals("V001", restored.getFilterRow().get(0).getValue().get(0));
    }
}
