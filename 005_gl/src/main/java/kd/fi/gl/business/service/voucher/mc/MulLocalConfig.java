/*
 * Wraps one local currency configuration and exposes the voucher field keys, database columns and
 * per-organization settings it defines. The static helpers reload the enabled configurations on
 * each call and map each one to a shared wrapper held in FACTORY. They then project field keys or
 * AmountField objects from those wrappers. Equality is defined by the wrapped configuration alone,
 * so the wrappers serve as stable keys for FACTORY and for MCContext rows.
 */
package kd.fi.gl.business.service.voucher.mc;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.enums.ConversionMethod;
import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.business.vo.voucher.CurrencyField;

/**
 * 多币别计算过程中使用
 * 本币/组织本位币/集团本位币 -> 币别, 汇率, 汇率类型字段
 */
public class MulLocalConfig {

    /**
     * One wrapper per configuration VO, created lazily. Repeated calls to enabledConfigs return
     * the same instances for equal VOs.
     */
    public static Map<LocalCurrencyConfigVO, MulLocalConfig> FACTORY = new ConcurrentHashMap<>(4);

    public static MulLocalConfig[] enabledConfigs(){
        // LocalCurrencyConfigService is queried on every call. All the static helpers go through
        // this method.
        List<LocalCurrencyConfigVO> configs = LocalCurrencyConfigService.queryEnableCurrencies();
        return configs.stream()
            .map(x->FACTORY.computeIfAbsent(x, MulLocalConfig::new))
            .toArray(MulLocalConfig[]::new);
    }

    /**
     * Keeps only the configurations whose currency id for this organization and book type is
     * positive.
     */
    public static MulLocalConfig[] enabledConfigs(long orgId, long bookTypeId){
        return Arrays.stream(enabledConfigs())
            .filter(x->x.isEnabled(orgId, bookTypeId))
            .toArray(MulLocalConfig[]::new);
    }

    /**
     * The complement of the two-argument enabledConfigs: globally enabled configurations that have
     * no positive currency id for this organization and book type.
     */
    public static MulLocalConfig[] disabledConfigs(Long orgId, Long bookTypeId){
        return Arrays.stream(enabledConfigs())
            .filter(x->!x.isEnabled(orgId, bookTypeId))
            .toArray(MulLocalConfig[]::new);
    }

    public static AmountField[] getEnabledAmountFields(){
        return Arrays.stream(enabledConfigs())
            .map(MulLocalConfig::getAmountField)
            .toArray(AmountField[]::new);
    }

    public static AmountField[] getEnabledLocalAmountFields(Long orgId, Long bookTpeId){
        return Arrays.stream(enabledConfigs(orgId, bookTpeId))
            .map(MulLocalConfig::getAmountField)
            .toArray(AmountField[]::new);
    }

    public static String[] getEnabledAmountFieldKeys(){
        // Two keys per configuration, debit then credit. Two configurations give a four-element
        // array.
        return Arrays.stream(enabledConfigs())
            .flatMap(x->Stream.of(x.getDebitField(), x.getCreditField()))
            .toArray(String[]::new);
    }

    public static String[] getEnabledCurrencyFieldKeys(){
        return Arrays.stream(enabledConfigs())
            .map(MulLocalConfig::getCurrencyField)
            .toArray(String[]::new);
    }

    public static String[] getEnabledEntryFieldKeys(){
        return Arrays.stream(enabledConfigs())
            .flatMap(x->Stream.of(x.getDebitField(), x.getCreditField(), x.getExRateField(), x.getExRateTypeField()))
            .toArray(String[]::new);
    }

    private final LocalCurrencyConfigVO config;
    private final AmountField amountField;

    MulLocalConfig(LocalCurrencyConfigVO config) {
        this.config = config;
        // The AmountField is built once, from the debit, credit, exchange rate and currency field
        // keys, with the configuration name attached to the currency field.
        this.amountField = new AmountField(
            config.getVoucherField(MCT.DEBIT).getMetaId(),
            config.getVoucherField(MCT.CREDIT).getMetaId(),
            config.getVoucherField(MCT.EX_RATE).getMetaId(),
            new CurrencyField(config.getVoucherField(MCT.CURRENCY).getMetaId(), config.getName().toString()));
    }

    public LocalCurrencyConfigVO getConfig() {
        return config;
    }

    public AmountField getAmountField() {
        return amountField;
    }

    public String name(){
        return this.config.getNumber();
    }

    // meta funcs ############

    public String getCurrencyField(){
        return config.getVoucherField(MCT.CURRENCY).getMetaId();
    }

    public String getExRateField(){
        return config.getVoucherField(MCT.EX_RATE).getMetaId();
    }

    public String getExRateTypeField(){
        return config.getVoucherField(MCT.EX_RATE_TYPE).getMetaId();
    }

    public String getDebitField(){
        return config.getVoucherField(MCT.DEBIT).getMetaId();
    }

    public String getCreditField(){
        return config.getVoucherField(MCT.CREDIT).getMetaId();
    }

    // db funcs ############

    public String getCurrencyDbId(){
        return config.getVoucherField(MCT.CURRENCY).getDbId();
    }

    public String getExRateDbId(){
        return config.getVoucherField(MCT.EX_RATE).getDbId();
    }

    public String getDebitDbId(){
        return config.getVoucherField(MCT.DEBIT).getDbId();
    }

    public String getCreditDbId(){
        return config.getVoucherField(MCT.CREDIT).getDbId();
    }

    public Long getExRateTableId(Long orgId, Long bookTypeId){
        return config.getExRateTableId(orgId, bookTypeId);
    }

    public boolean isEnabled(Long orgId, Long bookTypeId){
        // A currency id of 0 or less means this currency is not set up for the organization and
        // book type.
        return config.getCurrencyId(orgId, bookTypeId) > 0;
    }

    public long getCurrencyId(Long orgId, Long bookTypeId){
        return config.getCurrencyId(orgId, bookTypeId);
    }

    /**
     * 是否使用当前对象配置的本位币计算辅币
     */
    public boolean isUsingLocalCalcMulLocal(Long orgId, Long bookTypeId, String voucherSourceType) {
        // Only a configuration named GrpLocalCurrency can qualify, and only when the source type
        // is not "2". Even then it returns true only when the conversion method for the
        // organization and book type is BASE.
        if ("GrpLocalCurrency".equalsIgnoreCase(this.name())
                && !"2".equalsIgnoreCase(voucherSourceType)){
            return getConfig().getConversionMethod(orgId, bookTypeId) == ConversionMethod.BASE;
        }
        return false;
    }

    public String getLocalAmountField(String entryDC) {
        // "1", compared case-insensitively, selects the debit field. Any other value, including
        // null, selects the credit field.
        return "1".equalsIgnoreCase(entryDC) ? getDebitField() : getCreditField();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MulLocalConfig that = (MulLocalConfig) o;
        // Two wrappers are equal when their configs are equal, matching how FACTORY looks up its
        // keys.
        return Objects.equals(config, that.config);
    }

    @Override
    public int hashCode() {
        return Objects.hash(config);
    }

}
