// Stand-in for the platform type kd.sdk.fi.gl.extpoint.notice.INoticeCheck: not the real platform, only what the general ledger calls.
package kd.sdk.fi.gl.extpoint.notice;

import kd.bos.report.ReportList;

public interface INoticeCheck {
    Boolean extCheck(ReportList sendList, ReportList receiveList);
}
