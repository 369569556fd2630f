package kd.fi.gl.cache;

/**
 * 本地缓存过期方式: entries expire a fixed time after they were put (time to live), or after they have not
 * been read for that time (time to idle). The flag is what CacheConfigInfo.setTimeToLive takes.
 */
public enum LocalCacheType {
    TIME_TO_LIVE(true),
    /**
     * AssistMulValLocalCacheHelper uses this value, so its entries stay alive as long as they keep
     * being read.
     */
    TIME_TO_IDLE(false);

    private final boolean timeToLive;

    LocalCacheType(boolean timeToLive) {
        this.timeToLive = timeToLive;
    }

    public boolean getTimeToLive() {
        return timeToLive;
    }
}
