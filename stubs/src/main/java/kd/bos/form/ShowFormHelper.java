// Stand-in for the platform type kd.bos.form.ShowFormHelper: not the real platform, only what the general ledger calls.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        return createShowListForm(billFormId, isMultiSelect, 0);
    }

    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int showApproved) {
        return createShowListForm(billFormId, isMultiSelect, showApproved, false);
    }

    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int showApproved, boolean showUsed) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(billFormId);
        p.setMultiSelect(isMultiSelect);
        p.setLookUp(true);
        p.setShowApproved(showApproved == 0 || showApproved == 2);
        p.setShowUsed(showUsed);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
