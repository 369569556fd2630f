/*
 * Accumulates a cash-flow amount together with the voucher entries added or removed under it, so
 * that separate logs for the same key can be merged into one. add folds another log in by summing
 * amounts, copying deleted entries and appending added entry details per voucher. isZero reports
 * whether the merged result carries no amount.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CashflowSumLog extends Log {

    /**
     * Starts at zero so add can sum without a null check.
     */
    private BigDecimal amount = BigDecimal.ZERO;

    /**
     * 删除的凭证分录及其凭证ID
     */
    private Map<Long, Long> delvoucherIds = new HashMap<>();

    /**
     * 增加的凭证信息（凭证ID作为键，值为分录ID、记账日期和金额）
     */
    private Map<Long, List<Object[]>> addVoucherInfos = new HashMap<>();

    /**
     * Logs of any other type are ignored entirely, including the parent merge. A repeated deleted
     * entry id overwrites its stored voucher id, while added entry details are appended, so
     * duplicates are kept.
     */
    @Override
    public void add(Log log) {
        CashflowSumLog data;
        if (log instanceof CashflowSumLog) {
            super.add(log);
            data = (CashflowSumLog) log;
            this.amount = this.amount.add(data.amount);
            delvoucherIds.putAll(data.delvoucherIds);
            Map<Long, List<Object[]>> addVouchers = data.addVoucherInfos;
            List<Object[]> vEntryInfos;
            for (Map.Entry<Long, List<Object[]>> entry : addVouchers.entrySet()) {
                Long key = entry.getKey();
                vEntryInfos = this.addVoucherInfos.computeIfAbsent(key, (k) -> new ArrayList<>(10));
                vEntryInfos.addAll(entry.getValue());
            }
        }
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void addVoucherInfo(final long voucherId, final long vchEntryId, final Date bookedDate, final BigDecimal amt) {
        List<Object[]> vEntryInfos = this.addVoucherInfos.computeIfAbsent(voucherId, (k) -> new ArrayList<>(10));
        // Each detail array holds the entry id, booked date and amount at positions 0, 1 and 2.
        vEntryInfos.add(new Object[] {vchEntryId, bookedDate, amt});
    }

    public Map<Long, List<Object[]>> getAddVoucherInfos() {
        return this.addVoucherInfos;
    }

    /**
     * The map is keyed by entry id with the voucher id as its value, the reverse of the argument
     * order.
     */
    public void delVoucherId(long voucherId, long vchEntryId) {
        this.delvoucherIds.put(vchEntryId, voucherId);
    }

    public Map<Long, Long> getDelvoucherIds() {
        return this.delvoucherIds;
    }

    @Override
    public boolean isZero() {
        // compareTo ignores scale, so an amount of 0.00 also counts as zero.
        return super.isZero() && BigDecimal.ZERO.compareTo(amount) == 0;
    }

    @Override
    public String toString() {
        return "amount:" + amount + "," + super.toString();
    }
}
