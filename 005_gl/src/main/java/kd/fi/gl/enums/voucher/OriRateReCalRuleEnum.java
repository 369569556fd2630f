/*
 * Lists the rules for recalculating the original-currency amount or the exchange rate, each stored
 * as a one-character code that get resolves back to a constant.
 */
package kd.fi.gl.enums.voucher;

import java.util.Arrays;

import kd.sdk.annotation.SdkDeprecated;

/**
 *  原币汇率重算规则
 *
 */
@SdkDeprecated
public enum OriRateReCalRuleEnum {
    /**
     * 不重算
     */
    NO_RE_CAL("0"),
    /**
     * 原币换算
     */
    RE_CAL_ORI("1"),
    /**
     * 汇率换算
     */
    RE_CAL_RATE("2");

    private final String value;

    OriRateReCalRuleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Codes match ignoring case; a null or unknown code falls back to NO_RE_CAL, so this never
     * returns null.
     */
    public static OriRateReCalRuleEnum get(String value) {
        return Arrays.stream(values())
                .filter(x -> x.getValue().equalsIgnoreCase(value))
                .findAny()
                .orElse(NO_RE_CAL);
    }
}
