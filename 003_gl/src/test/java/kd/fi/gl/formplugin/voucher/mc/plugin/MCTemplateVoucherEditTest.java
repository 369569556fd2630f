/*
 * Checks the multi-local-currency plugin on template vouchers. A new template gets the second
 * local currency of the book matching its org and book type, and setting an entry's entrydc to -1
 * moves its second-local amount from debit to credit. Both tests enable the second-local config
 * through MulLocalVoucherListTest.config and save a book with localcur2 12. The first test drives
 * its changes through the view; the second calls propertyChanged with two rows at once.
 */
package kd.fi.gl.formplugin.voucher.mc.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.ORM;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;

class MCTemplateVoucherEditTest {

    @AfterEach
    void tearDown() {
        ORM.storeClear();
        // MulLocalConfig.FACTORY is cleared along with the store so that the next test reads its
        // own config.
        MulLocalConfig.FACTORY.clear();
    }

    @Test
    void aTemplateTakesItsBooksSecondLocalCurrencyAndARowTurnedToCreditMovesItsAmount() {
        MulLocalVoucherListTest.config(true);
        DynamicObject book = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_accountbook"));
        book.set("id", 100L);
        book.set("org", 1L);
        book.set("bookstype", 9L);
        book.set("localcur2", 12L);
        ORM.storeSave(book);
        FormDataModel model = new FormDataModel("gl_templatevoucher");
        BillView view = new BillView("gl_templatevoucher");
        view.setModel(model);
        model.setValue("org", 1L);
        model.setValue("bookstype", 9L);
        int row = model.createNewEntryRow("entries");
        // The row starts with 14.5 on the debit side and zero on the credit side.
        model.setValue("debitlocal2", new BigDecimal("14.5"), row);
        model.setValue("creditlocal2", BigDecimal.ZERO, row);
        MCTemplateVoucherEdit plugin = view.addPlugin(new MCTemplateVoucherEdit());

        plugin.afterCreateNewData(new EventObject(view));
        // These values are set through the view from the client after the plugin is added, unlike
        // the model.setValue calls made before it.
        view.setValueFromClient("currency", 11L, row);
        view.setValueFromClient("entrydc", "-1", row);

        assertEquals(12L, model.getValue("localcur2"));
        // entrydc -1 leaves debit at zero and credit at the former debit of 14.5.
        assertEquals(BigDecimal.ZERO, model.getValue("debitlocal2", row));
        assertEquals(new BigDecimal("14.5"), model.getValue("creditlocal2", row));
    }

    @Test
    void rowsTurnedToCreditInOneChangeEachMoveTheirAmount() {
        MulLocalVoucherListTest.config(true);
        DynamicObject book = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_accountbook"));
        book.set("id", 100L);
        book.set("org", 1L);
        book.set("bookstype", 9L);
        book.set("localcur2", 12L);
        ORM.storeSave(book);
        FormDataModel model = new FormDataModel("gl_templatevoucher");
        BillView view = new BillView("gl_templatevoucher");
        view.setModel(model);
        model.setValue("org", 1L);
        model.setValue("bookstype", 9L);
        ChangeData[] changes = new ChangeData[2];
        for (int row = 0; row < 2; row++) {
            model.createNewEntryRow("entries");
            model.setValue("debitlocal2", new BigDecimal("14.5"), row);
            model.setValue("creditlocal2", BigDecimal.ZERO, row);
            model.setValue("entrydc", "-1", row);
            // Each change records the row index, the row entity, old value 1 and new value -1,
            // matching what is already set in the model.
            changes[row] = new ChangeData(row, model.getEntryRowEntity("entries", row), "1", "-1");
        }
        MCTemplateVoucherEdit plugin = view.addPlugin(new MCTemplateVoucherEdit());

        // The plugin was added only after the rows were filled, so this single event carrying both
        // rows must move the amount on each row.
        plugin.propertyChanged(new PropertyChangedArgs(new DynamicSimpleProperty("entrydc", String.class, null), changes));

        assertEquals(List.of(new BigDecimal("14.5"), new BigDecimal("14.5")),
                List.of(model.getValue("creditlocal2", 0), model.getValue("creditlocal2", 1)));
    }
}
