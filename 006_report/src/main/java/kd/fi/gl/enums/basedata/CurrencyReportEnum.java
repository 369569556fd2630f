/*
 * Each constant carries the filter string that marks it.
 */
package kd.fi.gl.enums.basedata;

/**
 * 报表过滤条件“币别”的特殊取值：综合本位币、所有币别；其余取值为币别id
 */
public enum CurrencyReportEnum {

    BASE_CURRENCY("basecurrency"),
    ALL_CURRENCY("allcurrency");

    private final String value;

    CurrencyReportEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Compares the string against the constant's value, so null or any currency id string gives
     * false.
     */
    public static boolean baseCurrency(String currency) {
        return BASE_CURRENCY.value.equals(currency);
    }

    public static boolean allCurrency(String currency) {
        return ALL_CURRENCY.value.equals(currency);
    }
}
