package kd.fi.gl.cache;

/**
 * Regions of the distributed cache: each module keeps its keys apart from the others'.
 */
public enum CacheModule {
    /**
     * Constant names become part of each distributed cache key, so renaming one leaves its stored
     * entries unreachable.
     */
    report,
    accSys,
    writeoff,
    book,
    periodClose,
    reciEndInit,
    bookVersion,
    ISBIZVOUCHER
}
