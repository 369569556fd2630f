package kd.fi.gl.business.vo.voucher.mc;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.bd.rate.RateType;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;

/**
 * Multi-currency view of one voucher entry line, resolved against its owning voucher and a
 * MulLocalConfig.
 */
public interface IMCVoucherEntry extends IVoucherEntry {

    /**
     * Header the entry belongs to; header-level settings such as local-currency calculation and
     * dates are taken from it.
     */
    IMCVoucher getVoucher();

    /**
     * 多币别原币ID
     *
     * @param config 多币别配置
     * @return 原币ID
     */
    Long getMCOriCurId(MulLocalConfig config);

    /**
     * 多币别原币金额
     *
     * @param config 多币别配置
     * @return 原币金额
     */
    BigDecimal getMCOriAmt(MulLocalConfig config);

    /**
     * 多币别汇率日期
     *
     * @param config 多币别配置
     * @return 多币别汇率日期
     */
    Date getMCExRateDate(MulLocalConfig config);

    /**
     * 多币别汇率
     *
     * @param config 多币别配置
     * @return 多币别汇率
     */
    BigDecimal getMCExRate(MulLocalConfig config);

    /**
     * 多币别本位币金额
     *
     * @param config 多币别配置
     * @return 多币别本位币金额
     */
    BigDecimal getMCLocalAmount(MulLocalConfig config);

    /**
     * 多币别增加（本位币）
     *
     * @param config 多币别配置
     * @return 多币别增加（本位币）
     */
    BigDecimal getMCDebitAmount(MulLocalConfig config);

    /**
     * 多币别减少（本位币）
     *
     * @param config 多币别配置
     * @return 多币别减少（本位币）
     */
    BigDecimal getMCCreditAmount(MulLocalConfig config);

    /**
     * 设置多币别汇率类型
     *
     * @param config   多币别配置
     * @param rateType 多币别汇率类型
     */
    void setMCExRateType(MulLocalConfig config, RateType rateType);

    /**
     * 设置多币别汇率
     *
     * @param config 多币别配置
     * @param exRate 汇率
     */
    void setMCExRate(MulLocalConfig config, BigDecimal exRate);

    /**
     * 设置多币别本位币金额
     * <p>
     * 本位币功能获取方式：根据entryDC区分是借方值还是贷方值
     *
     * @param config 多币别配置
     * @param amount 多币别本位币金额
     */
    void setMCLocalAmount(MulLocalConfig config, BigDecimal amount);
}
