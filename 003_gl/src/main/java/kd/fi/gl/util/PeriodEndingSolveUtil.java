package kd.fi.gl.util;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;

/**
 * Shared steps of the period-end scheme forms (auto transfer, exchange adjustment, profit-and-loss
 * transfer …) and their lists.
 */
public class PeriodEndingSolveUtil {

    private static final String COM_ASSIST = "comassist";

    private PeriodEndingSolveUtil() {
    }

    /**
     * Hands the list's filtered value of a field (its first id) to the bill being opened, as a
     * custom parameter of the field's name.
     */
    public static void setCustomParamsToBill(BeforeShowBillFormEvent e, IFormView listView, String fieldKey) {
        if (fieldKey == null || !(listView instanceof IListView)) {
            return;
        }
        // The filter may be keyed by the id path or by the bare field; the id path is tried first.
        Long id = GLUtil.getCustomFilterId(listView, fieldKey + ".id");
        if (id == null) {
            id = GLUtil.getCustomFilterId(listView, fieldKey);
        }
        if (id != null) {
            // Nothing is set when the list filters no value.
            e.getParameter().setCustomParam(fieldKey, id);
        }
    }

    /**
     * Hands the list's filtered common assists (comassist1, comassist2 …) to the new bill, each as a
     * list of ids.
     */
    public static void setComAssistFilterToBill(BeforeShowBillFormEvent e, IFormView listView) {
        if (!(listView instanceof IListView)) {
            return;
        }
        ControlFilters controlFilters = ((IListView) listView).getControlFilters();
        if (controlFilters == null || controlFilters.getFilters() == null) {
            return;
        }
        for (Map.Entry<String, ControlFilter> entry : controlFilters.getFilters().entrySet()) {
            String fieldName = entry.getKey();
            // Only common assist fields are handed on, e.g. "comassist1.id".
            if (fieldName == null || !fieldName.startsWith(COM_ASSIST)) {
                continue;
            }
            // The parameter takes the bare field name: "comassist1.id" becomes "comassist1".
            String key = fieldName.endsWith(".id") ? fieldName.substring(0, fieldName.length() - 3) : fieldName;
            List<Long> ids = GLUtil.getCustomFilterIds(listView, fieldName);
            if (ids != null && !ids.isEmpty()) {
                e.getParameter().setCustomParam(key, new JSONArray(new java.util.ArrayList<>(ids)));
            }
        }
    }

    /**
     * Switches the scheme to another book: the bill is started anew (its data belongs to the old
     * book) and takes the new book type.
     */
    public static void exchangeBook(IFormView formView, String bookTypeId, String bookTypeKey) {
        if (bookTypeId == null || bookTypeId.isEmpty()) {
            return;
        }
        IDataModel model = formView.getModel();
        // New data comes first, since starting anew would clear a book type set before it.
        model.createNewData();
        // The id must be numeric text; other text throws NumberFormatException.
        model.setValue(bookTypeKey, Long.valueOf(bookTypeId));
        formView.updateView();
    }
}
