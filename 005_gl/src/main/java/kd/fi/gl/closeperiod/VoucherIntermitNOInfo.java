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

    private final Queue<Long> breakNos = new LinkedList<>();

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

    public Queue<Long> getBreakNos() {
        return breakNos;
    }
}
