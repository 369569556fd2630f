// Stand-in for the platform type kd.sdk.fi.gl.extpoint.notice.INoticeVoucherIdsProvider: not the real platform, only what the general ledger calls.
package kd.sdk.fi.gl.extpoint.notice;

import java.util.Set;

public interface INoticeVoucherIdsProvider {
    Set<Long> customFilterVchIds(Set<Long> sourceTypeFilterIdSet);
}
