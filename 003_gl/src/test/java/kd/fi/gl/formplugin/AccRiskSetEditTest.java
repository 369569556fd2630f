/*
 * Builds a risk-setting form that carries a serialized account book in its show parameters and
 * fills in one filter condition. It then runs the plugin's save hook and checks two results: the
 * condition is written out as filter text, and the book's organisation and account table are
 * copied onto the data.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.GLUtil;

class AccRiskSetEditTest {

    @AfterEach
    void tearDown() {
        RequestContext.remove();
    }

    @Test
    void saveFillsBookOrgTableAndFilterText() {
        AccountBookInfo book = new AccountBookInfo();
        book.setOrg(100L);
        book.setAccounttable(7L);
        FormDataModel model = new FormDataModel("gl_bill_accriskset");
        model.createNewData();
        FormView view = new FormView("gl_bill_accriskset", model);
        // The plugin reads the book from this custom parameter, so org 100 and table 7 must appear
        // on the model after save.
        view.getFormShowParameter().setCustomParam("accountbookinfo", GLUtil.toSerializedString(book));
        AccRiskSetEdit plugin = view.addPlugin(new AccRiskSetEdit());
        // Created before the currency value is set; tearDown removes it so the next test starts
        // without a request context.
        RequestContext.getOrCreate();
        DynamicObject usd = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_currency"));
        usd.set("id", 2L);
        usd.set("number", "USD");
        model.setValue("field", "endlocal");
        model.setValue("symbol", ">");
        model.setValue("value", new BigDecimal("100.00"));
        model.setValue("curfor", usd);

        AbstractOperate save = new AbstractOperate();
        save.setOperateKey("save");
        // Only the "save" operate key is exercised here, and the second event argument is left
        // null.
        plugin.beforeDoOperation(new BeforeDoOperationEventArgs(save, null));

        // Field, symbol and amount are joined by spaces, then the currency is matched on its
        // number "USD" in quotes, joined with AND.
        assertEquals("endlocal > 100.00 AND currency.number = 'USD'", model.getValue("encodefilter"));
        assertEquals(100L, model.getValue("org"));
        assertEquals(7L, model.getValue("accounttable"));
    }
}
