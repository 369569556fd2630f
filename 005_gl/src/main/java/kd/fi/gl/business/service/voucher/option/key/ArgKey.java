/*
 * Enumerates voucher argument keys, each pairing a ValueReader that turns a stored raw value into
 * a typed value with a default for that argument. Boolean keys use BooleanReader, while the
 * recalculation-rule and expiry-date keys pass String.valueOf of the raw value to their enum
 * lookups. The defaults for those three keys are kept as the enum's raw getValue() rather than as
 * the enum constant.
 */
package kd.fi.gl.business.service.voucher.option.key;

import kd.fi.gl.enums.voucher.OriRateReCalRuleEnum;
import kd.fi.gl.enums.voucher.QtyPriceReCalRuleEnum;
import kd.fi.gl.enums.voucher.VoucherExpireDateOption;

/**
 * <p> 凭证参数 key </p>
 */
public enum ArgKey {

    /**
     * <p> 是否使用系统日期 </p>
     */
    isusesystime(new BooleanReader(Boolean.FALSE), Boolean.FALSE),
    /**
     * <p> 是否自动平衡 </p>
     */
    isautobalance(new BooleanReader(Boolean.FALSE), Boolean.FALSE),
    /**
     * <p> 数量/单价重算规则 </p>
     *
     * @see QtyPriceReCalRuleEnum
     */
    qtypricerecalrule(originalValue -> QtyPriceReCalRuleEnum.get(String.valueOf(originalValue)), QtyPriceReCalRuleEnum.NO_RE_CAL.getValue()),
    /**
     * <p> 原币/汇率重算规则 </p>
     *
     * @see OriRateReCalRuleEnum
     */
    oriraterecalrule(originalValue -> OriRateReCalRuleEnum.get(String.valueOf(originalValue)), OriRateReCalRuleEnum.NO_RE_CAL.getValue()),
    /**
     * <p> 自动保存 </p>
     */
    autosave(new BooleanReader(Boolean.FALSE), Boolean.FALSE),
    /**
     * <p> 按业务日期取汇率 </p>
     */
    ratebybizdate(new BooleanReader(Boolean.FALSE), Boolean.FALSE),
    /**
     * <p> 更新汇率 </p>
     */
    updaterate(new BooleanReader(Boolean.FALSE), Boolean.FALSE),
    /**
     * <p> 凭证失效日期选项 </p>
     *
     * @see VoucherExpireDateOption
     */
    expiredate(originalValue -> VoucherExpireDateOption.fromValue(String.valueOf(originalValue)), VoucherExpireDateOption.FROM_BOOKEDDATE.getValue()),
    /**
     * <p> 自动下移分录行 </p>
     */
    isautomovedown(new BooleanReader(Boolean.FALSE), Boolean.FALSE);

    /**
     * The wildcard type leaves the reader's result type unchecked at this level.
     */
    private final ValueReader<?> valueReader;
    private final Object defaultValue;

    ArgKey(ValueReader<?> valueReader, Object defaultValue) {
        this.valueReader = valueReader;
        this.defaultValue = defaultValue;
    }

    public ValueReader<?> getValueReader() {
        return valueReader;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    private static class BooleanReader implements ValueReader<Boolean> {

        private final Boolean defaultValue;

        private BooleanReader(Boolean defaultValue) {
            this.defaultValue = defaultValue;
        }

        @Override
        public Boolean read(Object originalValue) {
            // A missing value yields the reader's own default, which every constant here sets to
            // FALSE.
            if (originalValue == null) {
                return defaultValue;
            }
            if (originalValue instanceof Boolean) {
                return (Boolean) originalValue;
            }
            // Any other type goes through its string form: "true" in any letter case gives TRUE,
            // while "1", "yes" or any other text gives FALSE.
            return Boolean.parseBoolean(originalValue.toString());
        }
    }

    /**
     * Converts a raw stored value to the key's typed value; each implementation decides how null
     * is handled.
     */
    public interface ValueReader<T> {
        T read(Object originalValue);
    }

}
