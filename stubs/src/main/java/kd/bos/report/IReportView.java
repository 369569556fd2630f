// Stand-in for the platform type kd.bos.report.IReportView: not the real platform, only what the general ledger calls.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
    ReportQueryParam getQueryParam();

    ReportList getReportList();

    void refresh();
}
