// Stand-in for the platform type kd.sdk.fi.gl.extpoint.syncbookvch.AccountAssgrpMappingParam: not the real platform, only what the general ledger calls.
package kd.sdk.fi.gl.extpoint.syncbookvch;

import java.io.Serializable;
import java.util.List;

public class AccountAssgrpMappingParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long srcBookId;
    private final Long destBookId;
    private final List<Long> voucherIds;

    public AccountAssgrpMappingParam(Long srcBookId, Long destBookId, List<Long> voucherIds) {
        this.srcBookId = srcBookId;
        this.destBookId = destBookId;
        this.voucherIds = voucherIds;
    }

    public Long getSrcBookId() {
        return srcBookId;
    }

    public Long getDestBookId() {
        return destBookId;
    }

    public List<Long> getVoucherIds() {
        return voucherIds;
    }
}
