// Stand-in for the platform type kd.sdk.fi.gl.extpoint.cashflow.ICashFlowQueryExtPlugin: not the real platform, only what the general ledger calls.
package kd.sdk.fi.gl.extpoint.cashflow;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

public interface ICashFlowQueryExtPlugin {
    /** An extra filter on the cash flow items (one per plug-in; the caller collects them). */
    QFilter buildExtraCashFlowItemFilter(ReportQueryParam param);
}
