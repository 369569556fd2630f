/*
 * Tests the progress form of a write-off task. The form reads the task's state from the write-off
 * distributed cache under keys made of the task id and a suffix. The test writes those keys, polls
 * with onProgress and checks the percent, the text and whether the form has closed.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.mvc.form.FormView;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

class ReciWriteOffProgressPluginTest {

    private static final String TASK = "27701" + "2";
    private final DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.writeoff);

    @AfterEach
    void tearDown() {
        // The empty suffix removes the bare task key as well as the suffixed ones, so no state is
        // left in the shared cache.
        for (String suffix : new String[] {"", "isFinish", "isSuccess", "haswriteoffcount", "allcount", "errMsg"}) {
            cache.remove(TASK + suffix);
        }
    }

    @Test
    void pollingShowsTheWrittenOffShareAndClosesWhenTheTaskSucceeds() {
        FormView view = new FormView("gl_reciwriteoffprogress", null);
        view.getFormShowParameter().setCustomParam("allCount", 40);
        view.getFormShowParameter().setCustomParam("taskId", TASK);
        ReciWriteOffProgressPlugin plugin = view.addPlugin(new ReciWriteOffProgressPlugin());

        cache.put(TASK + "isFinish", "false");
        cache.put(TASK + "haswriteoffcount", "37");
        ProgressEvent running = new ProgressEvent(view);
        plugin.onProgress(running);
        // 37 of the 40 written off is 92.5 percent, shown as 92.
        assertEquals(92, running.getProgress());
        assertEquals("核销中...", running.getText());
        assertFalse(view.isClosed());

        cache.put(TASK + "isFinish", "true");
        cache.put(TASK + "isSuccess", "true");
        cache.put(TASK + "haswriteoffcount", "40");
        ProgressEvent done = new ProgressEvent(view);
        plugin.onProgress(done);
        assertEquals(100, done.getProgress());
        assertEquals("核销完成", done.getText());
        // Once the task is finished and successful, the form closes itself and the plugin has
        // removed the isFinish key from the cache.
        assertTrue(view.isClosed());
        assertNull(cache.get(TASK + "isFinish"));
    }
}
