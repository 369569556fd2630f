/*
 * Checks a cash flow status string: a blank status is treated the same as NOT_SHOW, so it needs no
 * cash flow.
 */
package kd.fi.gl.common;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 凭证现金流量主表状态（mainstatus）、补充表状态（suppstatus）：0 表示不显示（无需指定），其余状态表示需要指定现金流量
 */
public class CashflowStatus {

    public static final String NOT_SHOW = "0";

    private CashflowStatus() {
    }

    public static boolean isCashFlowSpecifiable(String status) {
        return StringUtils.isNotBlank(status) && !NOT_SHOW.equals(status);
    }
}
