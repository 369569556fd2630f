/*
 * Lists the rules for recalculating quantity or unit price, each stored as a one-character code
 * that get resolves back to a constant.
 */
package kd.fi.gl.enums.voucher;

import java.util.Arrays;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 数量单价重算规则
 *
 */
@SdkDeprecated
public enum  QtyPriceReCalRuleEnum {
    /**
     * 不重算
     */
    NO_RE_CAL("0"),
    /**
     * 数量换算
     */
    RE_CAL_QTY("1"),
    /**
     * 单价换算
     */
    RE_CAL_PRICE("2");

    private final String value;

    QtyPriceReCalRuleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The lookup is lenient: a null or unrecognised code yields NO_RE_CAL, so callers never
     * receive null.
     */
    public static QtyPriceReCalRuleEnum get(String value) {
        return Arrays.stream(values())
                .filter(x -> x.getValue().equalsIgnoreCase(value))
                .findAny()
                .orElse(NO_RE_CAL);
    }
}
