// Stand-in for the platform type kd.fi.bd.business.vo.VoucherParamDTO: not the real platform, only what the general ledger calls.
package kd.fi.bd.business.vo;

import java.io.Serializable;

/** A voucher whose field editing is controlled: its id and where it comes from. */
public class VoucherParamDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long voucherId;
    private final String sourceType;

    public VoucherParamDTO(long voucherId, String sourceType) {
        this.voucherId = voucherId;
        this.sourceType = sourceType;
    }

    public long getVoucherId() {
        return voucherId;
    }

    public String getSourceType() {
        return sourceType;
    }
}
