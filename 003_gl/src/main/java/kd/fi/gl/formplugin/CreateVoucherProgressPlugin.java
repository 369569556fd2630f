/*
 * Runs the voucher generation in batches, one batch per progress-bar tick, and keeps all state
 * between ticks in the page cache: the count of schemes done, the merged operation result and the
 * accumulated serialized vouchers. registerListener attaches the listener before
 * afterCreateNewData starts the bar. Each onProgress call reads the show parameters and runs one
 * batch, then either reports a percentage or calls finish. finish stops the bar, returns the map
 * to the parent and closes the view.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * 期末处理生成凭证进度（gl_createvoucherprogress）
 * <p>
 * FPFormUtil.doGenerateVoucherWithOptionAsync shows this form with the schemes (selectIds), their entity (fp_entity),
 * the operation's variables (fp_option) and the batch size (fp_batch_count). Each tick of the progress bar runs the
 * generate operation on the next batch of schemes; after the last batch the form hands its caller's close call-back
 * (FinalProcessing, "createvoucher") the result map: success, message, ismerge and FinalProcessingVouchers.
 */
public class CreateVoucherProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final String PROGRESSBAR = "progressbarap";
    private static final String DONE_COUNT = "donecount";
    private static final String VOUCHERS = "FinalProcessingVouchers";
    private static final String RESULT = "result";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = getControl(PROGRESSBAR);
        bar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ProgressBar bar = getControl(PROGRESSBAR);
        bar.start();
    }

    @Override
    public void onProgress(ProgressEvent e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        List<Object> schemeIds = parameter.getCustomParam(FPFormConstant.SELECTIDS);
        int batchSize = ((Number) parameter.getCustomParam(FPFormConstant.FP_BATCH_SIZE)).intValue();
        Map<String, String> fpOption = parameter.getCustomParam(FPFormConstant.FP_OPTION);
        String doneCount = getPageCache().get(DONE_COUNT);
        // With no count cached yet, the first tick starts at index 0.
        int from = doneCount == null ? 0 : Integer.parseInt(doneCount);
        // The end is capped at the list size: with 25 schemes and a batch of 10, the ticks cover 0
        // to 10, 10 to 20, then 20 to 25.
        int to = Math.min(from + batchSize, schemeIds.size());
        // A new option for each batch: the operation writes the vouchers it generated into it.
        OperateOption option = OperateOption.create();
        // Each fp_option entry is copied in as a variable, so every batch runs with the same
        // settings.
        fpOption.forEach(option::setVariableValue);
        OperationResult result;
        try {
            result = OperationServiceHelper.executeOperate(FPFormConstant.OP_GLCREATEVOUCHER_ASYN,
                (String) parameter.getCustomParam(FPFormConstant.FP_ENTITY), schemeIds.subList(from, to).toArray(), option);
        } catch (KDException ex) {
            // A thrown KDException ends the whole run at once with the serialized message and
            // success false, and later batches are not attempted.
            finish(e, fpOption, GLUtil.toSerializedString(ex.getMessage()), false);
            return;
        }
        // This batch's vouchers are appended to the cached list. The list is decoded, extended and
        // re-encoded on every batch so that the final map carries the vouchers of all batches.
        if (option.containsVariable(VOUCHERS)) {
            List<Object> vouchers = getPageCache().get(VOUCHERS) == null ? new ArrayList<>()
                : SerializationUtils.deSerializeFromBase64(getPageCache().get(VOUCHERS));
            vouchers.addAll(SerializationUtils.deSerializeFromBase64(option.getVariableValue(VOUCHERS)));
            getPageCache().put(VOUCHERS, SerializationUtils.serializeToBase64(vouchers));
        }
        // Each batch's result is merged into the cached one, so the last tick tests and returns
        // the combined result rather than only the final batch's.
        if (getPageCache().get(RESULT) != null) {
            OperationResult all = GLUtil.fromSerializedString(getPageCache().get(RESULT));
            all.mergeOperateResult(result);
            result = all;
        }
        getPageCache().put(RESULT, GLUtil.toSerializedString(result));
        // The count moves forward before the branch below, so the next tick resumes where this one
        // stopped.
        getPageCache().put(DONE_COUNT, String.valueOf(to));
        if (to < schemeIds.size()) {
            // Progress is the integer percent of schemes done: 10 of 25 gives 40.
            e.setProgress(100 * to / schemeIds.size());
            e.setText(ResManager.loadKDString("正在生成凭证...", "CreateVoucherProgressPlugin_0", "fi-gl-formplugin"));
        } else if (result.isSuccess()) {
            finish(e, fpOption, ResManager.loadKDString("生成凭证成功。", "CreateVoucherProgressPlugin_1", "fi-gl-formplugin"), true);
        } else {
            // On failure the message is the whole merged result, serialized.
            finish(e, fpOption, GLUtil.toSerializedString(result), false);
        }
    }

    /**
     * Builds the four-entry map the caller's close call-back reads. All values are strings, and
     * the vouchers entry is the cached Base64 string, which is null when no batch produced
     * vouchers.
     */
    private void finish(ProgressEvent e, Map<String, String> fpOption, String message, boolean success) {
        Map<String, String> returnData = new HashMap<>(4);
        returnData.put("success", String.valueOf(success));
        returnData.put("message", message);
        // ismerge is false unless MergeVoucherEntries is present and parses as true.
        returnData.put("ismerge", String.valueOf(Boolean.parseBoolean(fpOption.get("MergeVoucherEntries"))));
        returnData.put(VOUCHERS, getPageCache().get(VOUCHERS));
        // The bar is stopped before data is returned and the view closed, so no further tick calls
        // onProgress.
        e.setProgress(100);
        ProgressBar bar = getControl(PROGRESSBAR);
        bar.stop();
        getView().returnDataToParent(returnData);
        getView().close();
    }
}
