/*
 * Verifies that the list plugin's closed callback runs the list's "refresh" operation only when
 * the callback's action id is "voucherback", and does nothing for any other id, by reading the
 * operations the ListView records.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.list.ListView;

class AbstractFinalProcessListTest {

    @Test
    void theSchemeListRefreshesOnlyWhenTheVoucherFormItOpenedCloses() {
        ListView view = new ListView("gl_autotrans");
        AbstractFinalProcessList plugin = view.addPlugin(new AbstractFinalProcessList());

        // An unrelated action id must leave the recorded operations empty.
        plugin.closedCallBack(new ClosedCallBackEvent(view, "otherform", null));
        assertEquals(List.of(), view.invokedOperations);

        plugin.closedCallBack(new ClosedCallBackEvent(view, "voucherback", null));
        assertEquals(List.of("refresh"), view.invokedOperations);
    }
}
