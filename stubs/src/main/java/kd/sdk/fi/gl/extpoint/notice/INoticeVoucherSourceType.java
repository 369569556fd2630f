// Stand-in for the platform type kd.sdk.fi.gl.extpoint.notice.INoticeVoucherSourceType: not the real platform, only what the general ledger calls.
package kd.sdk.fi.gl.extpoint.notice;

import java.util.List;

public interface INoticeVoucherSourceType {
    List<String> noSendNoticeSourceType();
}
