package kd.fi.gl.balcal;

/**
 * One change to a balance: the number of voucher entries it carries. Subclasses add their amounts
 * and merge, subtract and negate them together with the count.
 */
public class Log {

    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(Integer count) {
        // A null count becomes 0, so the count is always a number.
        this.count = count == null ? 0 : count;
    }

    public void add(Log log) {
        // Only this log changes; the one passed in is left as it is.
        count += log.count;
    }

    public void subtract(Log log) {
        count -= log.count;
    }

    public void negate() {
        count = -count;
    }

    public boolean isZero() {
        return count == 0;
    }

    @Override
    public String toString() {
        return "count:" + count;
    }
}
