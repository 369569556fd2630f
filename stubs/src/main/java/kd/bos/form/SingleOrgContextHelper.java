// Stand-in for the platform type kd.bos.form.SingleOrgContextHelper: not the real platform, only what the general ledger calls.
package kd.bos.form;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;

/** Whether the tenant runs in single-organization mode; a run may set it. */
public class SingleOrgContextHelper {
    private static boolean singleOrgManageMode = Boolean.getBoolean("kd.singleOrgManageMode");

    public static void setSingleOrgManageMode(boolean mode) {
        singleOrgManageMode = mode;
    }

    public static boolean isSingleOrgManageMode() {
        return singleOrgManageMode;
    }

    /** In single-organization mode the organization columns of a report are hidden. */
    public static void createReportSingleOrgContext(List<AbstractReportColumn> columns) {
        if (!singleOrgManageMode || columns == null) {
            return;
        }
        for (AbstractReportColumn c : columns) {
            String key = c.getFieldKey();
            if (key != null && (key.equals("org") || key.startsWith("org.") || key.equals("orgname"))) {
                c.setHide(true);
            }
        }
    }
}
