/*
 * Static lookup from an operation key to a bill status code, filled once in a static block; the
 * private constructor blocks instances.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.HashMap;
import java.util.Map;

/**
 * 凭证操作在事务开始时应达到的单据状态（A 暂存，B 已提交，C 已审核，D 作废）；未配置的操作不校验状态
 */
public class VoucherStatusConvertConfig {

    private static final Map<String, String> STATUS = new HashMap<>(8);

    static {
        STATUS.put("save", "A");
        STATUS.put("submit", "B");
        STATUS.put("unsubmit", "A");
        STATUS.put("audit", "C");
        STATUS.put("antiaudit", "B");
        STATUS.put("cancel", "D");
    }

    private VoucherStatusConvertConfig() {
    }

    public static String getStatus(String voucherAction) {
        // Keys not in the table, such as "post", return the empty string rather than null.
        return STATUS.getOrDefault(voucherAction, "");
    }
}
