/*
 * Wraps an IVoucherModel exactly like MCVoucherModel, but the multi-currency rate date, rate type
 * and rate lookups throw NotImplementedException, so a template reaching them fails at once while
 * the other inherited methods still delegate to the wrapped model.
 */
package kd.fi.gl.business.vo.voucher.mc;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.bd.rate.RateType;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.vo.voucher.IVoucherModel;

import org.apache.commons.lang3.NotImplementedException;

/**
 * 多币别模板凭证模型的重写，使未使用的方法不被调用到
 */
public class MCTmplVoucherModel extends MCVoucherModel {

    public MCTmplVoucherModel(IVoucherModel voucherModel) {
        super(voucherModel);
    }

    @Override
    public Date getMCExRateDate(MulLocalConfig config) {
        throw new NotImplementedException();
    }

    @Override
    public Date getExRateDate(int rowIndex) {
        throw new NotImplementedException();
    }

    @Override
    public RateType getMCExRateType(MulLocalConfig config, int rowIndex) {
        throw new NotImplementedException();
    }

    /**
     * The inherited getMCExRatePrecision reads getExRateDate, so it throws here as well.
     */
    @Override
    public BigDecimal getMCExRate(MulLocalConfig config, int rowIndex) {
        throw new NotImplementedException();
    }
}
