/*
 * Runs voucher generation for final-processing schemes as an asynchronous job.
 * beforeInvokeOperation starts doGenerateAsync and always returns false. Depending on the
 * "ismerge" flag and on any historical open periods in the schemes' books, it merges, generates
 * directly, refuses several schemes, or asks the user to pick a period. closedCallBack then
 * continues with the picked period, or reports the job result and refreshes a list view.
 */
package kd.fi.gl.formplugin;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.fi.gl.util.GLUtil;

/**
 * 总账期末处理操作插件
 */
public class FinalProcessing extends DefaultEntityOperate implements ICloseCallBack {
    /**
     * The key in the JSON "parameter" option that selects merged generation.
     */
    private static final String ISMERGE = "ismerge";

    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        if (!super.beforeInvokeOperation(result)) {
            return false;
        }
        doGenerateAsync();
        // False is returned even after the job starts; the outcome arrives later through
        // closedCallBack.
        return false;
    }

    /**
     * 期末处理生成凭证提交异步生成
     */
    @SuppressWarnings("unchecked")
    protected void doGenerateAsync() {
        Object[] schemeIds = getOperateIds().toArray();
        // The "parameter" value is a JSON object string; e.g. {"ismerge":"true"} selects merged
        // generation, and any other value or a missing key does not.
        Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(String.valueOf(getParameter().get("parameter")), Map.class);
        // 判断是否为合并生成凭证
        if (Boolean.parseBoolean(String.valueOf(paramMap.get(ISMERGE)))) {
            FPFormUtil.doGenerateVoucherWithMergeVoucherAsync(this, schemeIds);
            return;
        }
        Set<Long> openPeriodIds = FPFormUtil.getGeneratePeriodByFinalProcessScheme(getEntityId(), getOperateIds().toArray(new Object[0]));
        // With no open period it generates directly. With several schemes only a tip is shown and
        // nothing runs. With one scheme the period list opens and closedCallBack resumes with the
        // chosen period.
        if (openPeriodIds.isEmpty()) {
            FPFormUtil.doGenerateVoucherWithOptionAsync(this, schemeIds, OperateOption.create());
        } else if (schemeIds.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("当前选择多个方案对应的账簿中有历史打开期间，请重新单独选择生成凭证。", "AbstractFinalProcessList_0", "fi-gl-formplugin"));
        } else {
            // closedCallBack matches this action id and takes the view from the event.
            FPFormUtil.showOpenedPeriodListOnFinalProcessView(getView(), openPeriodIds, new CloseCallBack(this.getClass().getName(), "openedperiod-closecallback"));
        }
    }

    /**
     * 关闭回调操作
     */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        // The view comes from the event, because getOperateIds and the notifications below read
        // it.
        this.setView(e.getView());
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();

        if ("openedperiod-closecallback".equals(actionId) && returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) returnData;
            Object[] periodIds = selectedRowCollection.getPrimaryKeyValues();
            // If the picker returned no rows, period 0 is passed on.
            Long openedPeriod = periodIds.length > 0 ? Long.parseLong(periodIds[0].toString()) : 0L;
            FPFormUtil.doGenerateVoucherWithSpecifiedPeriodAsync(this, getOperateIds().toArray(new Object[0]), openedPeriod);
        }
        // The job result is a string map with the keys success, message, ismerge and
        // FinalProcessingVouchers.
        if ("createvoucher".equals(actionId)) {
            Map<String, String> returnMap = (Map<String, String>) returnData;
            if (null == (returnMap)) {
                return;
            }
            boolean success = Boolean.parseBoolean(returnMap.get("success"));
            String message = returnMap.get("message");
            String isMerge = returnMap.get("ismerge");

            if (success) {

                this.getView().showSuccessNotification(message);
                // 生成凭证 并查询
                OperateOption operateOption = OperateOption.create();
                // The generated vouchers reach the voucher query through the
                // FinalProcessingVouchers option variable.
                String finalProcessingVouchers = returnMap.get("FinalProcessingVouchers");
                operateOption.setVariableValue("FinalProcessingVouchers", finalProcessingVouchers);
                //生成凭证之后要查询凭证
                FPFormUtil.queryVcouherAfterDoGenVchOp(this.getView(), operateOption);

            } else {
                if (StringUtils.isEmpty(message)) {
                    return;
                }
                // On failure, message is a serialized object. An OperationResult is shown under
                // "merge" or plain generation as the name, a String as an error, and any other
                // type shows nothing.
                Object object = GLUtil.fromSerializedString(message);
                if (object instanceof OperationResult) {
                    OperationResult operationResult = (OperationResult) object;
                    String opName = ResManager.loadKDString("生成凭证", "AbstractFinalProcessList_1", "fi-gl-formplugin");
                    if ("true".equalsIgnoreCase(isMerge)) {
                        opName = ResManager.loadKDString("合并生成凭证", "AbstractFinalProcessList_2", "fi-gl-formplugin");
                    }
                    getView().showOperationResult(operationResult, opName);
                } else if (object instanceof String) {
                    String errorMsg = (String) object;
                    getView().showErrorNotification(errorMsg);
                }
            }
            // List views refresh with their selection kept after either outcome, unless an earlier
            // return ended handling.
            if (this.getView() instanceof IListView) {
                ((IListView) getView()).refreshWithSelected();
            }
        }
    }

    /**
     * 获取单据标识ids列表
     */
    @Override
    protected Set<Object> getOperateIds() {
        // A list view gives the selected rows' keys, a bill form its single current key, and
        // anything else an empty set; the set drops duplicate keys.
        if (this.getView() instanceof IListView) {
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            return Sets.newHashSet(selectedRows.getPrimaryKeyValues());
        }

        IDataModel model = this.getView().getModel();
        if (model instanceof IBillModel) {
            return Sets.newHashSet(((IBillModel) model).getPKValue());
        }
        return Collections.emptySet();
    }

    /**
     * 需要批量处理事务提交需配置为false
     */
    @Override
    protected boolean needSplitBatch() {
        // Returns false, so the selected ids are not split into batches.
        return false;
    }

    @Override
    public int getBatchSize() {
        return super.getBatchSize();
    }

}
