package kd.fi.gl.business.vo.voucher.mc;

import java.math.BigDecimal;

import kd.fi.bd.rate.RateType;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.vo.voucher.IVoucherModel;

/**
 * Row-indexed form of the multi-currency accessors for a voucher model whose entries are addressed
 * by row index rather than by entry object.
 */
public interface IMCVoucherModel extends IVoucherModel, IMCVoucher {

    /**
     * 设置多币别本位币ID
     *
     * @param config 多币别配置
     * @param curId  本位币ID
     */
    void setMCLocalCurId(MulLocalConfig config, long curId);

    /**
     * 多币别原币ID
     *
     * @param config   多币别配置
     * @param rowIndex 分录行序
     * @return 原币ID
     */
    Long getMCOriCurId(MulLocalConfig config, int rowIndex);

    /**
     * 多币别原币金额
     *
     * @param config   多币别配置
     * @param rowIndex 分录行序
     * @return 原币金额
     */
    BigDecimal getMCOriAmt(MulLocalConfig config, int rowIndex);

    /**
     * 多币别汇率
     *
     * @param config   多币别配置
     * @param rowIndex 分录行序
     * @return 多币别汇率
     */
    BigDecimal getMCExRate(MulLocalConfig config, int rowIndex);

    /**
     * 多币别汇率精度
     *
     * @param config   多币别配置
     * @param rowIndex 分录行序
     * @return 汇率精度
     */
    int getMCExRatePrecision(MulLocalConfig config, int rowIndex);

    /**
     * 多币别汇率类型
     *
     * @param config   多币别配置
     * @param rowIndex 分录行序
     * @return 汇率类型
     */
    RateType getMCExRateType(MulLocalConfig config, int rowIndex);

    /**
     * 按多币别配置读取本位币增加（借方）
     *
     * @param config   多币别配置
     * @param rowIndex 分录行序
     * @return 本位币增加（借方）
     */
    BigDecimal getMCDebitAmount(MulLocalConfig config, int rowIndex);

    /**
     * 按多币别配置设置本位币增加（借方）
     *
     * @param config   多币别配置
     * @param amount   本位币增加（借方）
     * @param rowIndex 分录行序
     */
    void setMCDebitAmount(MulLocalConfig config, BigDecimal amount, int rowIndex);

    /**
     * 按多币别配置读取本位币减少（贷方）
     *
     * @param config   多币别配置
     * @param rowIndex 分录行序
     * @return 本位币减少（贷方）
     */
    BigDecimal getMCCreditAmount(MulLocalConfig config, int rowIndex);

    /**
     * 按多币别配置设置本位币减少（贷方）
     *
     * @param config   多币别配置
     * @param amount   本位币减少（贷方）
     * @param rowIndex 分录行序
     */
    void setMCCreditAmount(MulLocalConfig config, BigDecimal amount, int rowIndex);
}
