/*
 * Reads one boolean bill parameter that switches distributed transactions for voucher processing,
 * off by default.
 */
package kd.fi.gl.util;

import kd.fi.bd.util.BillParamUtil;

/**
 * 凭证的分布式事务（TCC）开关
 */
public class TccUtil {

    private TccUtil() {
    }

    /**
     * 是否启用分布式事务处理凭证与业务单据的关联（默认不启用）
     */
    public static boolean isDtxEnable() {
        return BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.voucher.dtx.enable", false);
    }
}
