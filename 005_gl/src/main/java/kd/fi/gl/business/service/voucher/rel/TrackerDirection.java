package kd.fi.gl.business.service.voucher.rel;

/**
 * <p> 查单方向 </p>
 */
public enum TrackerDirection {
    /**
     * <p> 查询源单 </p>
     */
    SOURCE,
    /**
     * <p> 查询目标单 </p>
     */
    TARGET,
}
