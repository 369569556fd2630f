// Stand-in for the platform type kd.bos.mvc.report.listener.ReportProgressListenerBase: not the real platform, only what the general ledger calls.
package kd.bos.mvc.report.listener;

import kd.bos.mvc.report.ReportView;

public class ReportProgressListenerBase {
    protected ReportView view;

    public ReportProgressListenerBase() {
    }

    public ReportProgressListenerBase(ReportView view) {
        this.view = view;
    }

    public boolean isExportProgressing() {
        return view != null && view.getExportProgress() != null;
    }
}
