package kd.fi.gl.formplugin.voucher.count.param;

/**
 * Names of the distributed locks that keep the voucher count table consistent: the task folding the
 * count log and a repair of the counts never run at the same time.
 */
public enum VoucherCountLock {
    /**
     * The count task and VoucherCountFixService must take this same key. A different key lets both
     * run at once.
     */
    LockKey("fi/gl/voucher/count/VoucherCountTask");

    private final String value;

    VoucherCountLock(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
