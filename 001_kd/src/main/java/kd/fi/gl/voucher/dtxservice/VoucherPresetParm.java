/*
 * Serializable carrier for cash flow presetting. It holds voucher ids, a voucher-to-org map and
 * voucher-to-cash-flow-item sets. All three fields are final, set only in the constructor, read
 * back through getters, and printed together by toString.
 */
package kd.fi.gl.voucher.dtxservice;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * 凭证现金流量预设（或临时现金流量更新）的参数：凭证id、凭证 ~ 组织、凭证 ~ 分录上的现金流量项目
 */
public class VoucherPresetParm implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<Long> voucherIds;

    private final Map<Long, Long> vId2orgId;

    private final Map<Long, Set<Long>> voucher2Cashflow;

    /**
     * The constructor stores the given collections as passed, so later changes made by the caller
     * show through the getters.
     */
    public VoucherPresetParm(Set<Long> voucherIds, Map<Long, Long> vId2orgId, Map<Long, Set<Long>> voucher2Cashflow) {
        this.voucherIds = voucherIds;
        this.vId2orgId = vId2orgId;
        this.voucher2Cashflow = voucher2Cashflow;
    }

    public Set<Long> getVoucherIds() {
        return voucherIds;
    }

    public Map<Long, Long> getvId2orgId() {
        return vId2orgId;
    }

    public Map<Long, Set<Long>> getVoucher2Cashflow() {
        return voucher2Cashflow;
    }

    @Override
    public String toString() {
        return "VoucherPresetParm{voucherIds=" + voucherIds + ", vId2orgId=" + vId2orgId + ", voucher2Cashflow="
                + voucher2Cashflow + "}";
    }
}
