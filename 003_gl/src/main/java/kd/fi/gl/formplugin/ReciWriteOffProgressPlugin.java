/*
 * Drives a progress bar for a write-off task that runs elsewhere and reports through a shared
 * distributed cache. The bar starts when the form's data is created. On each tick, onProgress
 * takes the task id and total count passed in by the opener, then reads the finish, success,
 * done-count and error entries stored under keys built from the task id. A finished task ends
 * polling in one of two ways: a success with records closes the form, and any other outcome stops
 * the bar. The task's cache entries are then cleared. The OK button only closes the form.
 */
package kd.fi.gl.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

/**
 * 核销进度
 */
public class ReciWriteOffProgressPlugin extends AbstractFormPlugin implements ClickListener, ProgresssListener {

    /**
     * Every key read here is the task id with one of the suffixes below appended, e.g. "T1" +
     * "isFinish" gives "T1isFinish".
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.writeoff);

    private static final String ISFINISH = "isFinish";

    private static final String HASWRITEOFFCOUNT = "haswriteoffcount";

    private static final String ISSUCCESS = "isSuccess";

    private static final String ERRMSG = "errMsg";

    /**
     * Used only to clear that entry when the task ends.
     */
    private static final String ALLCOUNT = "allcount";


    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        // Starting the bar begins the periodic progress events that onProgress handles.
        final ProgressBar bar = (ProgressBar) getView().getControl("progressbarap");
        bar.start();
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
        final ProgressBar bar = (ProgressBar) getView().getControl("progressbarap");
        // Without this registration the ticks would never reach onProgress, so the cache would not
        // be read.
        bar.addProgressListener(this);
    }

    @Override
    public void onProgress(final ProgressEvent progressEvent) {
        final FormShowParameter parameter = this.getView().getFormShowParameter();
        // The opener must pass allCount as a non-zero integer; it is unboxed here and divides the
        // done count below.
        final int allCount = (int) parameter.getCustomParam("allCount");
        final String taskId = (String) parameter.getCustomParam("taskId");
        final boolean isFinish = Boolean.parseBoolean(cache.get(taskId + ISFINISH));
        // The done count must be in the cache before the first tick, because Integer.parseInt
        // throws NumberFormatException on a missing (null) value.
        final int hasWriteOffCount = Integer.parseInt(cache.get(taskId + HASWRITEOFFCOUNT));
        if (isFinish) {
            final boolean isSuccess = Boolean.parseBoolean(cache.get(taskId + ISSUCCESS));
            if (isSuccess) {
                // A successful run with a count of zero means nothing matched the chosen
                // conditions, so it is reported as a failure instead of closing the form.
                final int count = Integer.parseInt(cache.get(taskId + HASWRITEOFFCOUNT));
                if (count > 0) {
                    progressEvent.setText(ResManager.loadKDString("核销完成", "ReciWriteOffProgresssPlugin_01", "fi-gl-formplugin", new Object[0]));
                    progressEvent.setProgress(100);
                    this.getView().close();
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前所选条件没有符合条件的核销数据。", "ReciprocalAutoWriteOffPlugin_11", "fi-gl-formplugin", new Object[0]));
                    progressEvent.setText(ResManager.loadKDString("“核销”失败。", "ReciprocalAutoWriteOffPlugin_12", "fi-gl-formplugin", new Object[0]));
                    final ProgressBar bar = (ProgressBar) getView().getControl("progressbarap");
                    bar.stop();
                }
            } else {
                // The error text is appended and its entry removed here, because removeCache below
                // does not clear it.
                final String errMsg = cache.get(taskId + ERRMSG);
                String errorResult = ResManager.loadKDString("“核销”失败。", "ReciprocalAutoWriteOffPlugin_12", "fi-gl-formplugin", new Object[0]);
                if (!StringUtils.isEmpty(errMsg)) {
                    errorResult += errMsg;
                    cache.remove(taskId + ERRMSG);
                }
                progressEvent.setText(errorResult);
                this.getView().showErrorNotification(errorResult);
                // The bar text goes back to the plain failure text, while the full text with the
                // error detail stays in the error notification.
                progressEvent.setText(ResManager.loadKDString("“核销”失败。", "ReciprocalAutoWriteOffPlugin_12", "fi-gl-formplugin", new Object[0]));
                final ProgressBar bar = (ProgressBar) getView().getControl("progressbarap");
                bar.stop();
            }

            //清除缓存
            removeCache(taskId);
        } else {
            // Integer division truncates: 37 done of 120 gives 3700 / 120 = 30.
            final int progress = 100 * hasWriteOffCount / allCount;
            // 100 is never shown while the task is unfinished, so the bar reaches 100 only in the
            // finished-success branch.
            if (progress < 100) {
                progressEvent.setProgress(progress);
                progressEvent.setText(ResManager.loadKDString("核销中...", "ReciWriteOffProgresssPlugin_02", "fi-gl-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Clears the bare task-id entry plus the finish, success, count and total entries.
     */
    private void removeCache(final String taskId) {
        cache.remove(taskId);
        cache.remove(taskId + ISFINISH);
        cache.remove(taskId + ISSUCCESS);
        cache.remove(taskId + HASWRITEOFFCOUNT);
        cache.remove(taskId + ALLCOUNT);
    }


    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control control = (Control) evt.getSource();
        final String key = control.getKey();
        // btnok closes the form whether or not the task has finished.
        switch(key) {
            case "btnok":
                this.getView().close();
                break;
            default:
                break;
        }
    }

}
