package kd.fi.gl.closeperiod;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Voucher number check of one voucher type in a period: the smallest and largest serial number
 * seen (0 = none yet) and the missing numbers in between.
 */
public class VoucherIntermitNOInfo {

    private int minserial;

    private int maxserial;

    private final Queue<Long> breakNos;

    public VoucherIntermitNOInfo() {
        // Zero for both bounds means no serial number has been seen yet.
        this(new LinkedList<>(), 0L, 0L);
    }

    /**
     * @param breakNos the serial numbers known to be skipped
     * @param minserial the smallest serial number seen, 0 for none
     * @param maxserial the largest serial number seen, 0 for none
     */
    public VoucherIntermitNOInfo(Queue<Long> breakNos, long minserial, long maxserial) {
        // A null queue is replaced by an empty one, so getBreakNos never returns null.
        this.breakNos = breakNos == null ? new LinkedList<>() : breakNos;
        // Kept as int, so only the low 32 bits of each long are stored.
        this.minserial = (int) minserial;
        this.maxserial = (int) maxserial;
    }

    public int getMinserial() {
        return minserial;
    }

    public void setMinserial(int minserial) {
        this.minserial = minserial;
    }

    public int getMaxserial() {
        return maxserial;
    }

    public void setMaxserial(int maxserial) {
        this.maxserial = maxserial;
    }

    /**
     * Returns the held queue itself, so callers add and take break numbers through it.
     */
    public Queue<Long> getBreakNos() {
        return breakNos;
    }
}
