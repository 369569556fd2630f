// Stand-in for the platform type kd.bos.cache.CacheConfigInfo: not the real platform, only what the general ledger calls.
package kd.bos.cache;

public class CacheConfigInfo {
    private int maxItemSize = 10000;
    private int timeout;
    private boolean timeToLive = true;

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(boolean timeToLive) {
        this.timeToLive = timeToLive;
    }
}
