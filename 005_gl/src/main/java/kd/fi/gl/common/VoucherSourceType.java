/*
 * Lists the string codes stored as a voucher's source type, from "0" for manual entry through
 * single letters for later kinds, and answers two questions about a code: whether it comes from
 * period-end processing and which localized name to show for it.
 */
package kd.fi.gl.common;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;

/**
 *
 * 凭证源类型
 * 
 */
public class VoucherSourceType {

    public static final String HANDCRAFT_VALUE = "0"; // 手工凭证

    // 随期末结转生成
    public static final String PROFIT_AND_LOSS_VALUE = "1"; // 结转期间损益

    public static final String PERIOD_END_EXCHANGERATE_ADJUSTMENT_VALUE = "2"; // 期末汇兑调整

    public static final String SCHEMA_VALUE = "3";

    // 机制凭证
    public static final String MECHANISM_VALUE = "4";

    public static final String VOUCHERAMORT_VALUE = "5";

    public static final String AUTOTRANS_VALUE = "6";

    public static final String SCAN_VALUE = "7";

    public static final String FROMIMPORT = "8";
    
    /**
     * 轧差凭证
     */
    public static final String OFFSET = "9";
    
    /**
     * 同步账簿
     */
    public static final String SYCBOOK = "a";
    
    /**
     * 凭证引用
     */
    public static final String VOUCHER_REF = "b";
    
    /**
     * 结转上年净损益
     */
    public static final String CARRY_OVER = "c";
    
    /**
     * 重分类凭证
     */
    public static final String RE_CLASS = "e";
    
    private VoucherSourceType() {

    }

    /**
     * Five codes count as period-end processing: 1, 2, 5, 6 and e; every other code, including
     * carry-over c and offset 9, does not.
     */
    private final static Set<String> endingProcessTypeSet = Arrays.stream(new String[] {PROFIT_AND_LOSS_VALUE,
        PERIOD_END_EXCHANGERATE_ADJUSTMENT_VALUE, VOUCHERAMORT_VALUE, AUTOTRANS_VALUE, RE_CLASS}).collect(Collectors.toSet());

    /**
     * 
     * 是否期末处理生成的。
     * 
     * @param sourceType 凭证来源类型
     * @return 是期末处理生成的则返回true
     */
    public static boolean fromEndingProcess(String sourceType) {
        // The lookup is an exact, case-sensitive match, so any code outside the five gives false.
        return endingProcessTypeSet.contains(sourceType);
    }

    public static String getTypeName(String sourceType) {
        // Only 1 and 4 have names of their own; every other code, unknown ones included, falls
        // through to the manual name, and a null code throws NullPointerException from the string
        // switch.
        switch (sourceType) {
            case PROFIT_AND_LOSS_VALUE: {
                return ResManager.loadKDString("结转损益", "VoucherSourceType_1", "fi-gl-common",
                    new Object[0]);
            }
            case MECHANISM_VALUE: {
                return ResManager.loadKDString("机制", "VoucherSourceType_2",
                    "fi-gl-common", new Object[0]);
            }
            default: {
                return ResManager.loadKDString("手工", "VoucherSourceType_3", "fi-gl-common",
                    new Object[0]);
            }
        }

    }

}
