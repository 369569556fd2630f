/*
 * Runs a chosen upgrade service from an admin form. When the execute operation finishes, the class
 * named in the class field is loaded and instantiated, and its beforeExecuteSqlWithResult is
 * called. The result log, or the error info or stack trace, is written to resultinfo, with a
 * matching notification.
 */
package kd.fi.gl.formplugin;

import kd.bos.dataentity.TypesContainer;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

public class GLAdmin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(GLAdmin.class);

    private static final String RESULT = "resultinfo";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String text = (String) getModel().getValue("class");
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "execute":
                try {
                    Class<?> pluginClazz = TypesContainer.getOrRegister(text);
                    // Needs a public no-arg constructor and an IUpgradeService implementation; a
                    // failed lookup, creation or cast falls into the catch below.
                    IUpgradeService instance = (IUpgradeService) pluginClazz.newInstance();
                    // Called with "gl" as the application argument and null for the others.
                    UpgradeResult result = instance.beforeExecuteSqlWithResult(null, null, "gl", null);
                    if (result.isSuccess()) {
                        getView().showSuccessNotification("execute success");
                        getModel().setValue(RESULT, result.getLog());
                    } else {
                        getView().showErrorNotification("execute failed");
                        getModel().setValue(RESULT, String.format("log:%s, errorinfo: %s", result.getLog(), result.getErrorInfo()));
                    }
                } catch (Exception e) {
                    getView().showErrorNotification("exception happens");
                    // Any exception ends here, and its full stack trace is put in the result
                    // field.
                    getModel().setValue(RESULT, ExceptionUtils.getExceptionStackTraceMessage(e));
                }
                break;
        }
    }
}
