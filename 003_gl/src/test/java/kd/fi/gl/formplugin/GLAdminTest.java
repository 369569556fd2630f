/*
 * Runs GLAdmin's "execute" step against two IUpgradeService stubs named by class name in the
 * "class" field. OkUpgrade succeeds and logs the dbKey it receives, so "done on gl" shows it ran
 * with dbKey "gl". BadUpgrade fails, and its log and error info are combined into resultinfo. A
 * class name that does not exist gives an exception message, and resultinfo contains that name.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

class GLAdminTest {

    /**
     * A public static nested class. Its getName() is the binary name with '$', and that exact
     * string goes into the "class" field.
     */
    public static class OkUpgrade implements IUpgradeService {
        @Override
        public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
            UpgradeResult r = new UpgradeResult();
            r.setSuccess(true);
            r.setLog("done on " + dbKey);
            return r;
        }
    }

    /**
     * Sets every field the error text uses: "l" and "e" appear in resultinfo as "log:l, errorinfo:
     * e".
     */
    public static class BadUpgrade implements IUpgradeService {
        @Override
        public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
            UpgradeResult r = new UpgradeResult();
            r.setSuccess(false);
            r.setLog("l");
            r.setErrorInfo("e");
            return r;
        }
    }

    /**
     * Each call uses a fresh model and view. The event carries no operation result, so GLAdmin's
     * outcome depends only on the class it runs.
     */
    private static FormView run(String className) {
        FormDataModel model = new FormDataModel("gl_admin");
        model.createNewData();
        FormView view = new FormView("gl_admin", model);
        GLAdmin plugin = view.addPlugin(new GLAdmin());
        model.setValue("class", className);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "execute", null));
        return view;
    }

    @Test
    void executeRunsNamedUpgradeServiceOnGlAndShowsItsLog() {
        FormView view = run(OkUpgrade.class.getName());
        assertEquals("success", view.lastMessage().kind);
        assertEquals("done on gl", view.getModel().getValue("resultinfo"));
    }

    @Test
    void failedOrMissingServiceIsReportedAsError() {
        FormView failed = run(BadUpgrade.class.getName());
        assertEquals("execute failed", failed.lastMessage().text);
        assertEquals("log:l, errorinfo: e", failed.getModel().getValue("resultinfo"));

        FormView missing = run("kd.fi.gl.NoSuchUpgrade");
        assertEquals("exception happens", missing.lastMessage().text);
        assertTrue(String.valueOf(missing.getModel().getValue("resultinfo")).contains("NoSuchUpgrade"));
    }
}
