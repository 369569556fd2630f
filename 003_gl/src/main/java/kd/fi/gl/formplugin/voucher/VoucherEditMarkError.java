/*
 * Form plugin that lets a voucher with billstatus B be marked with an error message, and keeps the
 * controls in step with that mark. The errorstatus field holds "0" when unmarked and "1" when
 * marked; "2" also shows the error tab but does not count as marked. Marking runs from the
 * markerror item, to a modal gl_markerror form prefilled with the current message, to its close
 * callback, which writes status and message, runs the markerror operation and rolls back on
 * failure. Control state is recomputed after binding and after a successful submit, audit or
 * cancelmarkerror.
 */
package kd.fi.gl.formplugin.voucher;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.fi.gl.util.GLApp;

public class VoucherEditMarkError extends AbstractBillPlugIn implements ItemClickListener {

    private static final String GL_MARKERROR = "gl_markerror";
    private static final String ERROR_TAB = "errortab";
    private static final String ERRORIMAGE = "errorimage";
    private static final String MARKERROR = "markerror";
    private static final String CANCELMARKERROR = "cancelmarkerror";
    private static final String TBSAVE = "tbsave";
    private static final String CONTENT = "content";
    /**
     * After any of these operations succeeds, the controls are refreshed from errorstatus.
     */
    private static final Set<String> TOUCH_OPERATES = Sets.newHashSet("submit", "audit", "cancelmarkerror");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks are registered on the tbsave toolbar; itemClick acts only on the markerror
        // key.
        addItemClickListeners(TBSAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new voucher starts unmarked with an empty message.
        setErrorStatus("0");
        setErrorMsg("");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        refreshControlStatus();
    }

    private void refreshControlStatus() {
        boolean errorStatus = isErrorStatus();
        // The tab shows for status "1" or "2", while the image, the cancel button and the audit
        // lock follow only status "1".
        showErrorTab("1".equals(getErrorStatus()) || "2".equals(getErrorStatus()));
        showErrorImage(errorStatus);
        setCancelMarkErrorEnable(errorStatus);
        setOperateEnable(!errorStatus);
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copy is reset to unmarked and its error tab and image are hidden.
        setErrorStatus("0");
        setErrorMsg("");
        showErrorTab(false);
        showErrorImage(false);
    }

    private boolean isErrorStatus() {
        return "1".equals(getErrorStatus());
    }

    private String getErrorStatus() {
        return (String) getModel().getValue("errorstatus");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (MARKERROR.equals(itemKey)) {
            showMarkErrorEdit();
        }
    }

    private void showMarkErrorEdit() {
        // Only billstatus B opens the dialog, and unsaved changes block it.
        if ("B".equals(getVoucherStatus())) {
            if (getModel().getDataChanged()) {
                getView().showTipNotification(ResManager.loadKDString("当前凭证数据已修改，请先提交。", "VoucherEditMarkError_2", GLApp.instance.formpluginModule()));
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(GL_MARKERROR);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, GL_MARKERROR));
            // The current message is passed to the dialog, so the user edits the existing text.
            parameter.setCustomParam(CONTENT, getErrorMsg());
            getView().showForm(parameter);
        } else {
            getView().showTipNotification(
                ResManager.loadKDString("只有提交状态的凭证可以审核驳回。", "VoucherEditMarkError_0", GLApp.instance.formpluginModule()));
        }
    }

    private String getVoucherStatus() {
        return (String) getModel().getValue("billstatus");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (GL_MARKERROR.equals(actionId)) {
            // The dialog's return value is taken as the new error message.
            markError((String) closedCallBackEvent.getReturnData());
        }
    }

    private void markError(String errorMsg) {
        // A null return leaves status and message unchanged.
        if (errorMsg == null) {
            return;
        }
        // Status and message are written to the model before the operation runs, and removeError
        // undoes them if the operation fails.
        setErrorStatus("1");
        setErrorMsg(errorMsg);
        // Rows without data are cleared from the model before the operation runs.
        getModel().clearNoDataRow();
        OperationResult operationResult = getView().invokeOperation(MARKERROR, OperateOption.create());
        if (!operationResult.isSuccess()) {
            removeError();
            getView().showOperationResult(operationResult);
        } else {
            showErrorTab(Boolean.TRUE);
            showErrorImage(Boolean.TRUE);
            setCancelMarkErrorEnable(true);
            setOperateEnable(false);
        }
    }

    private void removeError() {
        setErrorStatus("0");
        setErrorMsg("");
        showErrorTab(Boolean.FALSE);
        showErrorImage(Boolean.FALSE);
        setCancelMarkErrorEnable(false);
        setOperateEnable(true);
    }

    private void setErrorStatus(String errorStatus) {
        getModel().setValue("errorstatus", errorStatus);
    }

    private void setErrorMsg(String errorMsg) {
        getModel().setValue("errormsg", errorMsg);
    }

    private String getErrorMsg() {
        return (String) getModel().getValue("errormsg");
    }

    private void showErrorTab(Boolean visible) {
        getView().setVisible(visible, ERROR_TAB);
    }

    private void showErrorImage(Boolean visible) {
        // The image shows only when the current language is zh_CN.
        getView().setVisible(visible && (Lang.get() == Lang.zh_CN), ERRORIMAGE);
    }

    private void setCancelMarkErrorEnable(boolean enable) {
        getView().setEnable(enable, CANCELMARKERROR);
    }

    private void setOperateEnable(boolean enable) {
        // While a voucher is marked, its audit and check buttons are disabled.
        getView().setEnable(enable, "bar_audit", "bar_check");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof AbstractOperate) {
            String operateKey = ((AbstractOperate) source).getOperateKey();
            // Unsaved changes cancel the unmark, but clearNoDataRow still runs on the model.
            if (CANCELMARKERROR.equals(operateKey)) {
                if (getModel().getDataChanged()) {
                    getView().showTipNotification(ResManager.loadKDString("当前凭证数据已修改，请先提交。", "VoucherEditMarkError_2", GLApp.instance.formpluginModule()));
                    args.setCancel(Boolean.TRUE);
                }
                getModel().clearNoDataRow();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A null or failed result leaves the controls as they are.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (TOUCH_OPERATES.contains(operateKey)) {
            refreshControlStatus();
        }
    }
}
