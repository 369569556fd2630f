package kd.fi.gl.common;

import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Opens the platform's printing progress dialog for all rows of a report page: the dialog prints
 * the page's cached rows with the template and reports back through the "printFormClose" close
 * callback.
 */
public class ShowBosPrintingProgress {

    public static final String PROGRESS_FORM_ID = "bos_printprogress";
    /**
     * The action id the caller's plug-in sees when the dialog closes, so it can tell this close
     * apart from others.
     */
    public static final String CLOSE_ACTION_ID = "printFormClose";

    private ShowBosPrintingProgress() {
    }

    /**
     * Same as showProgressFormV2 with no extra parameters and no close callback, so no plug-in is
     * told when the dialog closes.
     */
    public static String showProgressForm(int rowCount, String formId, String pageId, Object templateId,
            String printLang, IFormView view) {
        return showProgressFormV2(rowCount, formId, pageId, templateId, printLang, view, null, null);
    }

    /**
     * @param extParam extra parameters handed to the print data provider (e.g. the page to print)
     * @param callBackPlugin the plug-in told when the dialog closes; none when null
     * @return the page id of the progress dialog
     */
    public static String showProgressFormV2(int rowCount, String formId, String pageId, Object templateId,
            String printLang, IFormView view, JSONObject extParam, Object callBackPlugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(PROGRESS_FORM_ID);
        // A fresh page id on every call: a 36-character UUID minus its 4 dashes gives 32
        // characters, so two dialogs never share a page.
        String progressPageId = UUID.randomUUID().toString().replace("-", "");
        parameter.setPageId(progressPageId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = parameter.getCustomParams();
        params.put("rowCount", rowCount);
        params.put("formId", formId);
        params.put("pageId", pageId);
        params.put("templateId", templateId);
        params.put("printLang", printLang);
        if (extParam != null) {
            // Only the JSON text is put into the params, not the object itself.
            params.put("extParam", extParam.toJSONString());
        }
        if (callBackPlugin != null) {
            parameter.setCloseCallBack(new CloseCallBack(callBackPlugin, CLOSE_ACTION_ID));
        }
        view.showForm(parameter);
        // This is the dialog's own page id, not the report's pageId passed in.
        return progressPageId;
    }
}
