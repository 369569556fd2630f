// Stand-in for the platform type kd.bos.form.IFormView: not the real platform, only what the general ledger calls.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    String getFormId();

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    void cacheFormShowParameter();

    <T extends Control> T getControl(String key);

    void createControlIndex(List<Control> controls);

    <T> T getService(Class<T> type);

    IFormView getParentView();

    IFormView getMainView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    String getServiceAppId(String pageId);

    void setVisible(Boolean visible, String... keys);

    void setVisible(Boolean visible, int row, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setLocked(Boolean locked, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> meta);

    void showForm(FormShowParameter parameter);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showMessage(String msg, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showMessage(String msg, MessageTypes type, ConfirmCallBackListener callBack);

    void showMessage(String msg, List<MessageBoxLink> links, MessageTypes type, ConfirmCallBackListener callBack);

    void showErrMessage(String msg, String detail);

    void showConfirm(String msg, MessageBoxOptions options);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener callBack);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener callBack);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener callBack, Map<Integer, String> buttonNames);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener callBack, Map<Integer, String> buttonNames, String customValue);

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer delay);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, Integer delay);

    void showErrorNotification(String msg);

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String operateName);

    void showLoading(LocaleString text);

    void showLoading(LocaleString text, int delay);

    void hideLoading();

    void hideLoading(Boolean delay);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    void setReturnData(Object data);

    Object getReturnData();

    void setClientReturnData(Object data);

    void sendFormAction(IFormView view);

    void download(String url);

    void openUrl(String url);

    void close();

    void activate();
}
