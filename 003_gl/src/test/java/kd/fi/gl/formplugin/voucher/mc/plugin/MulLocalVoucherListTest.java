/*
 * Checks that the voucher list makes second-local amount columns into column filters only while
 * the second-local config is enabled. config saves that config with one mapping row per amount
 * role, and MCTemplateVoucherEditTest also uses it. The test builds plain list columns by key,
 * passes them through beforeCreateListColumns and reads the filter flag back.
 */
package kd.fi.gl.formplugin.voucher.mc.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;

class MulLocalVoucherListTest {

    @AfterEach
    void tearDown() {
        ORM.storeClear();
        MulLocalConfig.FACTORY.clear();
    }

    static void config(boolean enabled) {
        DynamicObject c = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_localcurrencyconfig"));
        c.set("id", 1L);
        c.set("number", "lc2");
        c.set("name", "second local");
        c.set("enable", enabled);
        c.set("currencyfield", "localcur2");
        DynamicObjectType rowType = new DynamicObjectType("fieldentry");
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, c);
        // Each pair maps a role to the voucher field that holds it, so debitlocal2 and
        // creditlocal2 are the debit and credit fields of this currency.
        String[][] fields = {{"CURRENCY", "localcur2"}, {"DEBIT", "debitlocal2"}, {"CREDIT", "creditlocal2"},
                {"EX_RATE", "localrate2"}, {"EX_RATE_TYPE", "ratetype2"}};
        for (String[] f : fields) {
            DynamicObject row = new DynamicObject(rowType);
            row.set("tabletype", "voucher");
            row.set("mct", f[0]);
            row.set("metaid", f[1]);
            rows.add(row);
        }
        c.set("fieldentry", rows);
        ORM.storeSave(c);
    }

    private static List<IListColumn> columns(String... keys) {
        List<IListColumn> cols = new ArrayList<>();
        for (String key : keys) {
            ListColumn col = new ListColumn();
            col.setListFieldKey(key);
            cols.add(col);
        }
        return cols;
    }

    @Test
    void onlyTheEnabledSecondLocalAmountColumnsBecomeColumnFilters() {
        config(true);
        ListView view = new ListView("gl_voucher");
        MulLocalVoucherList plugin = view.addPlugin(new MulLocalVoucherList());
        // debitlocal has no mapping row in the config, so it is expected to stay unfiltered.
        List<IListColumn> cols = columns("debitlocal2", "creditlocal2", "debitlocal");
        plugin.beforeCreateListColumns(new BeforeCreateListColumnsArgs(view, cols));
        assertTrue(((ListColumn) cols.get(0)).isColumnFilter());
        assertTrue(((ListColumn) cols.get(1)).isColumnFilter());
        assertFalse(((ListColumn) cols.get(2)).isColumnFilter());

        // The store and FACTORY are both cleared before the disabled config is saved, so the
        // plugin sees the new enable flag.
        ORM.storeClear();
        MulLocalConfig.FACTORY.clear();
        config(false);
        List<IListColumn> off = columns("debitlocal2");
        plugin.beforeCreateListColumns(new BeforeCreateListColumnsArgs(view, off));
        // With the config off, even a mapped column is not made a filter.
        assertFalse(((ListColumn) off.get(0)).isColumnFilter());
    }
}
