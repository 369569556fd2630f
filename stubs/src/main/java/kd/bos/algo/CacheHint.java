// Stand-in for the platform type kd.bos.algo.CacheHint: not the real platform, only what the general ledger calls.
package kd.bos.algo;

import java.util.concurrent.TimeUnit;

public class CacheHint {
    private long timeoutMillis = TimeUnit.MINUTES.toMillis(30);
    private int pageSize = 1000;

    public static CacheHint getDefault() {
        return new CacheHint();
    }

    public void setTimeout(long timeout, TimeUnit unit) {
        this.timeoutMillis = unit.toMillis(timeout);
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }
}
