/*
 * Hands balance recalculation and deletion requests to extension plugins without waiting for them.
 * Both methods choose the IAcctBalCalculator extension point when isAcct is true and
 * ICFBalCalculator otherwise, obtain a PluginProxy for it, and inside the callReplace callback
 * submit the plugin call to ThreadService as a GL_COMMON_ASYNC_TASK, so the caller returns before
 * the plugin runs. An exception raised while creating the proxy or submitting the task is logged
 * and not rethrown; failures inside the submitted task happen on another thread and do not reach
 * these catch blocks.
 */
package kd.fi.gl.balcal;

import java.util.Date;
import java.util.List;

import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.LogFactory;
import kd.sdk.fi.gl.extpoint.bal.BalKey;
import kd.sdk.fi.gl.extpoint.bal.IAcctBalCalculator;
import kd.sdk.fi.gl.extpoint.bal.ICFBalCalculator;

public class BalExtendTrigger {


    private static final kd.bos.logging.Log LOGGER = LogFactory.getLog("BalExtendTrigger");

    /**
     * Asks the selected calculator to update balances for the given organisation and book type as
     * of updateTime; the arguments are captured by the lambda and read only when the task runs.
     */
    public static void updateBal(long orgId, long bookTypeId, Date updateTime, boolean isAcct) {
        try {
            if (isAcct) {
                PluginProxy<IAcctBalCalculator> pluginProxy = PluginProxy.create(
                        null,
                        IAcctBalCalculator.class,
                        "kd.sdk.fi.gl.extpoint.bal.IAcctBalCalculator", null);
                pluginProxy.callReplace(plugin -> {
                    IAcctBalCalculator calculator = plugin;
                    ThreadService.execute(() -> calculator.updateBal(orgId, bookTypeId, updateTime), TaskType.GL_COMMON_ASYNC_TASK);
                    // The callback's result is not used, so null is returned as soon as the task
                    // has been submitted.
                    return null;
                });
            }
            else {
                PluginProxy<ICFBalCalculator> pluginProxy = PluginProxy.create(
                        null,
                        ICFBalCalculator.class,
                        "kd.sdk.fi.gl.extpoint.bal.ICFBalCalculator", null);
                pluginProxy.callReplace(plugin -> {
                    ICFBalCalculator calculator = plugin;
                    ThreadService.execute(() -> calculator.updateBal(orgId, bookTypeId, updateTime), TaskType.GL_COMMON_ASYNC_TASK);
                    return null;
                });
            }

        }catch (Exception e){
            LOGGER.error(e);
        }

    }

    /**
     * Same flow as updateBal but calls deleteBal with the list of BalKey dimensions; the list
     * reference itself goes to the task without a copy here, so changes the caller makes to it
     * before the task runs are seen by the plugin.
     */
    public static void delBal(long orgId, long bookTypeId, List<BalKey> demension, boolean isAcct) {
        try {
            if (isAcct) {
                PluginProxy<IAcctBalCalculator> pluginProxy = PluginProxy.create(
                        null,
                        IAcctBalCalculator.class,
                        "kd.sdk.fi.gl.extpoint.bal.IAcctBalCalculator", null);
                pluginProxy.callReplace(plugin -> {
                    IAcctBalCalculator calculator = plugin;
                    ThreadService.execute(() -> calculator.deleteBal(orgId, bookTypeId, demension), TaskType.GL_COMMON_ASYNC_TASK);
                    return null;
                });

            }
            else {
                PluginProxy<ICFBalCalculator> pluginProxy = PluginProxy.create(
                        null,
                        ICFBalCalculator.class,
                        "kd.sdk.fi.gl.extpoint.bal.ICFBalCalculator", null);
                pluginProxy.callReplace(plugin -> {
                    ICFBalCalculator calculator = plugin;
                    ThreadService.execute(() -> calculator.deleteBal(orgId, bookTypeId, demension), TaskType.GL_COMMON_ASYNC_TASK);
                    return null;
                });

            }
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }
}
