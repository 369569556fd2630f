package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

class TaxAssginQueryPluginTest {

    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    private static void saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        ORM.storeSave(o);
    }

    private static List<Object> ids(String entity) {
        return ORM.storeLoad(entity, new QFilter[0]).stream().map(DynamicObject::getPkValue).sorted()
                .collect(Collectors.toList());
    }

    @AfterEach
    void clear() {
        ORM.storeClear();
    }

    @Test
    void unassigningRemovesTheSelectedOrgsAssignmentsAndTheirIncomeFormulas() {
        for (long useOrg : new long[] {93101L, 93102L}) {
            saved("gl_taxassigntable", "id", useOrg, "createorg", ref("bos_org", 93001L), "useorg", ref("bos_org", useOrg),
                    "accounttable", ref("bd_accounttable", 93500L), "type", "income");
            saved("gl_incomeedit", "id", useOrg + 1000, "org", ref("bos_org", useOrg),
                    "accounttable", ref("bd_accounttable", 93500L), "type", "income");
        }

        FormDataModel model = new FormDataModel("gl_taxassignquery");
        FormView view = new FormView("gl_taxassignquery", model);
        FormShowParameter param = new FormShowParameter();
        param.setCustomParam("type", "income");
        param.setCustomParam("orgId", 93001L);
        param.setCustomParam("accTableId", "93500");
        view.setFormShowParameter(param);
        TaxAssginQueryPlugin plugin = view.addPlugin(new TaxAssginQueryPlugin());

        plugin.click(new EventObject(view.getControl("btnok")));
        assertEquals("请选择要取消分配的组织。", view.lastMessage().text);

        for (long useOrg : new long[] {93101L, 93102L}) {
            int row = model.createNewEntryRow("entryentity");
            model.setValue("useorg", ref("bos_org", useOrg), row);
        }
        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[] {0}, 0);
        plugin.click(new EventObject(view.getControl("btnok")));

        assertEquals("取消分配成功", view.lastMessage().text);
        assertEquals(List.of(93102L), ids("gl_taxassigntable"));
        assertEquals(List.of(94102L), ids("gl_incomeedit"));
        assertEquals(1, model.getEntryRowCount("entryentity"));
    }
}
