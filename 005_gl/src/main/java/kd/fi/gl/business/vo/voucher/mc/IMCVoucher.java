package kd.fi.gl.business.vo.voucher.mc;

import java.util.Date;

import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.vo.voucher.IVoucher;

/**
 * Multi-currency view of a voucher header; every value is read through a MulLocalConfig, so one
 * voucher can answer for several local-currency configurations.
 */
public interface IMCVoucher extends IVoucher {

    /**
     * 多币别功能是否使用本币计算
     *
     * @param config 多币别配置
     * @return 是否使用
     */
    boolean isUsingLocalCalcMulLocal(MulLocalConfig config);

    /**
     * 多币别汇率日期
     *
     * @param config 多币别配置
     * @return 多币别汇率日期
     * @deprecated 不建议使用，若单据有分录业务日期会导致整个单据凭证汇率都是单头日期
     */
    @Deprecated
    Date getMCExRateDate(MulLocalConfig config);

    /**
     * 多币别本位币ID
     *
     * @param config 多币别配置
     * @return 本位币ID
     */
    Long getMCLocalCurId(MulLocalConfig config);

    /**
     * 多币别本位币金额精度
     *
     * @param config 多币别配置
     * @return 本位币金额精度
     */
    int getMCLocalCurAmtPrecision(MulLocalConfig config);

    /**
     * 多币别汇率表ID
     *
     * @param config 多币别配置
     * @return 汇率表ID
     */
    Long getMCExRateTableId(MulLocalConfig config);
}
