/*
 * Checks two paths of the assist filter list plugin. A new operation shows an organisation tip
 * until the page cache holds "orgid". Clicking import puts that organisation id in the
 * accounting-system distributed cache, under the user id plus "gl_assistfilter", and closing the
 * list removes it again.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.list.ListView;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;

class AssgrpFilterListTest {

    @AfterEach
    void tearDown() {
        RequestContext.remove();
    }

    /**
     * Builds a before-operation event for the given key, with the second argument left null.
     */
    private static BeforeDoOperationEventArgs op(String key) {
        AbstractOperate op = new AbstractOperate();
        op.setOperateKey(key);
        return new BeforeDoOperationEventArgs(op, null);
    }

    @Test
    void newWithoutOrgTipsAndImportGetsTheListOrg() {
        ListView view = new ListView("gl_assgrpfilter");
        AssgrpFilterList plugin = view.addPlugin(new AssgrpFilterList());

        plugin.beforeDoOperation(op("new"));
        assertEquals("请选择核算组织。", view.lastMessage().text);

        // Once orgid is in the page cache no new tip appears, which is checked by message count.
        view.getPageCache().put("orgid", "100");
        int shown = view.messages.size();
        plugin.beforeDoOperation(op("new"));
        assertEquals(shown, view.messages.size());

        // Creating the request context here gives the user id that the cache key is built from.
        String key = RequestContext.getOrCreate().getUserId() + "gl_assistfilter";
        plugin.beforeItemClick(new BeforeItemClickEvent(view, "importdata", "importdata"));
        assertEquals("100", CacheHelper.getDistributeCache(CacheModule.accSys).get(key));
        // Closing the list must remove the key so that a later import starts empty.
        plugin.beforeClosed(new BeforeClosedEvent(view));
        assertNull(CacheHelper.getDistributeCache(CacheModule.accSys).get(key));
    }
}
