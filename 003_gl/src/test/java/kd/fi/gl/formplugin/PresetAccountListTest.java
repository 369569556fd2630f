/*
 * Checks which preset the preset operation of the preset cash-flow-item list picks as the parent
 * for a new leaf. Three items form a chain by long number: group, sub and leaf. Two presets hang
 * on the group and on the sub under the same org and chart. After the list is filtered to that org
 * and chart and the leaf node is clicked, the form shown last must name the sub's preset.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

/** A new leaf's preset takes its accounts from the preset of its nearest ancestor item. */
class PresetAccountListTest {

    @AfterEach
    void clear() {
        ORM.storeClear();
        // The test sets up its own request context, so the context is removed along with the
        // store.
        RequestContext.remove();
    }

    private static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        ORM.storeSave(o);
        return o;
    }

    private static DynamicObject item(long id, String longNumber, boolean leaf) {
        // The number is the part after the last @: 01@0102@010201 gives 010201, and for 01, which
        // has no @, -1 plus 1 is 0, so the whole string is kept.
        return obj("gl_cashflowitem", "id", id, "number", longNumber.substring(longNumber.lastIndexOf('@') + 1),
                "longnumber", longNumber, "isleaf", leaf, "type", "0", "direction", "a");
    }

    @Test
    void presetOfANewLeafCopiesFromTheNearestAncestorPreset() {
        RequestContext.getOrCreate();
        DynamicObject group = item(301L, "01", false);
        DynamicObject sub = item(303L, "01@0102", false);
        item(304L, "01@0102@010201", true);
        obj("gl_presetcashflowitem", "id", 30L, "group", group, "createorg", 1L, "accounttable", 55L);
        obj("gl_presetcashflowitem", "id", 31L, "group", sub, "createorg", 1L, "accounttable", 55L);

        ListView view = new ListView("gl_presetcashflowitem");
        view.addPlugin(new PresetAccountList());
        view.open();
        view.filterContainerSearch("createorg.id", List.of(1L));
        view.filterContainerSearch("accounttable.id", List.of(55L));
        view.treeNodeClick(null, "304");
        view.invokeOperation("preset", OperateOption.create());

        // 31 is the sub's preset; the group's preset 30, one level further up, must not be picked.
        assertEquals("31", view.shownForms.get(view.shownForms.size() - 1).getCustomParam("parent"));
    }
}
