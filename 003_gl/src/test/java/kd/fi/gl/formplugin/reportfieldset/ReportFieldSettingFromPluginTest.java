/*
 * Tests ReportFieldSettingFromPlugin, which keeps each report's list of display fields and filter
 * fields. The test registers a hand-built gl_voucher BillEntityType, saves two setting records for
 * the same formid, and opens the form with form_id as a custom parameter. It then calls
 * afterBindData and drives the add and remove buttons and the combo picks. The checks cover which
 * voucher fields the combo offers, that the record with id 2 is the one loaded, the query path
 * written for each picked field, and that a system row survives removal.
 */
package kd.fi.gl.formplugin.reportfieldset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;

class ReportFieldSettingFromPluginTest {
    /**
     * Read when the class is initialised, before any test registers its own gl_voucher, so
     * tearDown can put the shared metadata back.
     */
    private static final MainEntityType PLAIN = EntityMetadataCache.getDataEntityType("gl_voucher");

    @AfterEach
    void tearDown() {
        // Re-registering the saved type keeps the stripped-down voucher registered by the test
        // from reaching other tests.
        EntityMetadataCache.register(PLAIN);
        ORM.storeClear();
    }

    /**
     * Sets the name and alias, and a display name equal to the name, on any DynamicProperty. It
     * returns the same object typed as its subclass, so the call can sit inside addProperty.
     */
    private static <P extends DynamicProperty> P field(P p, String name, String alias) {
        p.setName(name);
        p.setAlias(alias);
        p.setDisplayName(new LocaleString(name));
        return p;
    }

    /**
     * Builds an entry with three String columns named by prefix, so "display" gives
     * displaycombofield, displaytextfield and displayissys.
     */
    private static EntryProp grid(String entry, String prefix) {
        EntryType rowType = new EntryType(entry);
        for (String f : new String[] {"combofield", "textfield", "issys"}) {
            rowType.addProperty(new DynamicSimpleProperty(prefix + f, String.class, null));
        }
        return new EntryProp(entry, rowType);
    }

    /**
     * Reads the varargs as triples of field, text and issys, so their count must be a multiple of
     * 3. With no triples it returns an empty collection, which is how the filter grids are stored
     * below.
     */
    private static DynamicObjectCollection rows(EntryProp grid, String prefix, String... fieldTextIssys) {
        DynamicObjectCollection rows = new DynamicObjectCollection(grid.getDynamicCollectionItemPropertyType(), null);
        for (int i = 0; i < fieldTextIssys.length; i += 3) {
            DynamicObject row = rows.addNew();
            row.set(prefix + "combofield", fieldTextIssys[i]);
            row.set(prefix + "textfield", fieldTextIssys[i + 1]);
            row.set(prefix + "issys", fieldTextIssys[i + 2]);
        }
        return rows;
    }

    private static void pick(IDataModel model, String entry, String field, String value) {
        int row = model.getEntryRowCount(entry) - 1; // the user picks on the row just added
        // The current row is moved before setValue. On an empty entry the computed index is -1.
        model.setEntryCurrentRowIndex(entry, row);
        model.setValue(field, value, row);
    }

    @Test
    void theLatestSavedSettingsOpenAndPickedFieldsGetTheirQueryPathAndSystemRowsStay() {
        // Four candidate fields in all: basedata fields creator and book on the header, plus date
        // expiredate and basedata account on the entries.
        BillEntityType voucher = new BillEntityType("gl_voucher");
        voucher.addProperty(field(new BasedataProp(), "creator", "fcreatorid"));
        voucher.addProperty(field(new BasedataProp(), "book", "fbookid"));
        EntryType entries = new EntryType("gl_voucherentry");
        entries.addProperty(field(new DateTimeProp(), "expiredate", "fexpiredate"));
        entries.addProperty(field(new BasedataProp(), "account", "faccountid"));
        voucher.addProperty(new EntryProp("entries", entries));
        EntityMetadataCache.register(voucher);
        MainEntityType form = new MainEntityType("gl_report_field_seting"); // the setting form's two grids
        EntryProp display = grid("displayentryentity", "display");
        EntryProp filter = grid("filterentryentity", "filter");
        form.addProperty(display);
        form.addProperty(filter);
        DynamicObject earlier = new DynamicObject(form); // each save of the form stores a new record
        earlier.set("id", 1L);
        earlier.set("formid", "gl_rpt_subledger");
        earlier.set("displayentryentity", rows(display, "display", "creator", "creator.name", "0"));
        earlier.set("filterentryentity", rows(filter, "filter"));
        ORM.storeSave(earlier);
        // Record 2 holds billno as a system row (issys "1"). The display grid asserted at the end
        // starts from this record, not from record 1.
        DynamicObject setting = new DynamicObject(form);
        setting.set("id", 2L);
        setting.set("formid", "gl_rpt_subledger");
        setting.set("displayentryentity", rows(display, "display", "billno", "billno", "1"));
        setting.set("filterentryentity", rows(filter, "filter"));
        ORM.storeSave(setting);

        FormDataModel model = new FormDataModel(form);
        model.createNewData();
        FormView view = new FormView("gl_report_field_seting", model);
        // form_id names the report whose saved settings the plugin loads.
        view.getFormShowParameter().setCustomParam("form_id", "gl_rpt_subledger");
        // The plugin writes to the tips label and the two combo controls, and the test reads the
        // display combo's items just below.
        view.addControl(new Label("tips"));
        for (String combo : new String[] {"displaycombofield", "filtercombofield"}) {
            ComboEdit edit = new ComboEdit();
            edit.setKey(combo);
            view.addControl(edit);
        }
        ReportFieldSettingFromPlugin plugin = view.addPlugin(new ReportFieldSettingFromPlugin());
        plugin.afterBindData(new EventObject(view));
        List<String> offered = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) view.getControl("displaycombofield")).getComboItems()) {
            offered.add(item.getValue());
        }
        // Only creator and expiredate are offered; book, account and billno are not.
        assertEquals(List.of("creator", "expiredate"), offered);

        // addnewbtn adds a display row and addnewbtn1 adds a filter row. Each pick writes a query
        // path into textfield: creator gives creator.name, the entry field expiredate gives
        // entries.expiredate, and book gives book.number.
        plugin.itemClick(new ItemClickEvent(view, "addnewbtn", "addnewbtn"));
        pick(model, "displayentryentity", "displaycombofield", "creator");
        plugin.itemClick(new ItemClickEvent(view, "addnewbtn", "addnewbtn"));
        pick(model, "displayentryentity", "displaycombofield", "expiredate");
        plugin.itemClick(new ItemClickEvent(view, "addnewbtn1", "addnewbtn1"));
        pick(model, "filterentryentity", "filtercombofield", "book");
        // Row 0 is the billno row loaded with issys "1".
        model.setEntryCurrentRowIndex("displayentryentity", 0);
        plugin.itemClick(new ItemClickEvent(view, "removebtn", "removebtn")); // a system row is kept

        List<String> shown = new ArrayList<>();
        for (String entry : new String[] {"displayentryentity", "filterentryentity"}) {
            // The prefix is taken from the entry name: "displayentryentity".indexOf("entry") is 7,
            // giving "display", and the filter grid gives "filter".
            String prefix = entry.substring(0, entry.indexOf("entry"));
            for (DynamicObject row : model.getEntryEntity(entry)) {
                shown.add(row.getString(prefix + "combofield") + "=" + row.getString(prefix + "textfield") + "/"
                        + row.getString(prefix + "issys"));
            }
        }
        // The display grid keeps billno and then the two added rows in order, and the filter grid
        // holds the one book row.
        assertEquals(List.of("billno=billno/1", "creator=creator.name/0", "expiredate=entries.expiredate/0",
                "book=book.number/0"), shown);
    }
}
