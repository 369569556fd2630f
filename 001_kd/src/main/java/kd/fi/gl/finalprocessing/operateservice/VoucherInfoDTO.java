/*
 * Holds the vouchers being built for a profit-and-loss transfer, together with their summary maps.
 * initVoucherInfoAndPLSums must run first. It creates one holder, or two when byPl is set, the
 * second wrapping a copy of the given voucher. Callers then pick a holder by side, and
 * resetVoucherInfo swaps in an empty copy once a voucher's entries have been saved in batches.
 */
package kd.fi.gl.finalprocessing.operateservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.fi.gl.common.VoucherInfo;

/**
 * 结转损益时的凭证及其损益汇总：按损益科目分别结转时，贷方（收益）与借方（损失）各一张凭证；否则一张凭证
 */
public class VoucherInfoDTO {

    /**
     * 一张结转凭证以及它的损益汇总（汇总键 ~ （金额字段 ~ 金额））
     */
    public static class VoucherInfoAndPLSum {

        public VoucherInfo voucherInfo;

        public HashMap<String, HashMap<String, BigDecimal>> plSumMap = new HashMap<>();

        public VoucherInfoAndPLSum(VoucherInfo voucherInfo) {
            this.voucherInfo = voucherInfo;
        }
    }

    private boolean byPl;

    private boolean merge;

    private VoucherInfoAndPLSum creditSum;

    private VoucherInfoAndPLSum debitSum;

    private final List<VoucherInfoAndPLSum> voucherInfoAndPLSumList = new ArrayList<>(2);

    public void initVoucherInfoAndPLSums(boolean byPl, VoucherInfo voucherInfo, boolean isMerge) {
        this.byPl = byPl;
        this.merge = isMerge;
        // Clearing first lets the same object be reinitialized without keeping holders from an
        // earlier run.
        voucherInfoAndPLSumList.clear();
        creditSum = new VoucherInfoAndPLSum(voucherInfo);
        voucherInfoAndPLSumList.add(creditSum);
        if (byPl) {
            debitSum = new VoucherInfoAndPLSum(voucherInfo.copy());
            voucherInfoAndPLSumList.add(debitSum);
        } else {
            // Without byPl, both fields point to the same holder, so both sides land on one
            // voucher and the list holds a single element.
            debitSum = creditSum;
        }
    }

    public boolean isMerge() {
        return merge;
    }

    public VoucherInfoAndPLSum getVoucherInfoAndPLSum(boolean isCreDC) {
        // The second holder is chosen only with byPl and a debit side; e.g. byPl false with
        // isCreDC false still returns creditSum.
        return byPl && !isCreDC ? debitSum : creditSum;
    }

    public List<VoucherInfoAndPLSum> getVoucherInfoAndPLSumList() {
        return voucherInfoAndPLSumList;
    }

    public int getPLSumSize() {
        int size = 0;
        for (VoucherInfoAndPLSum sum : voucherInfoAndPLSumList) {
            // Sums the summary keys over the list; a shared holder appears once in the list, so it
            // is counted once.
            size += sum.plSumMap.size();
        }
        return size;
    }

    /**
     * 凭证分录已分批保存后，换成一张同id、同表头、不含分录的凭证继续追加分录
     */
    public VoucherInfo resetVoucherInfo(VoucherInfo saved) {
        VoucherInfo fresh = saved.copy();
        fresh.setPK(saved.getPK());
        for (VoucherInfoAndPLSum sum : voucherInfoAndPLSumList) {
            // Identity comparison: only the holder whose voucher is this exact instance is
            // switched to the fresh copy.
            if (sum.voucherInfo == saved) {
                sum.voucherInfo = fresh;
            }
        }
        return fresh;
    }
}
