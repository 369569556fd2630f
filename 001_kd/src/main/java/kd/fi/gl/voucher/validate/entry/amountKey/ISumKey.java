package kd.fi.gl.voucher.validate.entry.amountKey;

import kd.fi.gl.util.AmountDimensionalMap;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

/**
 * 金额汇总维度（借贷平衡按维度分别校验），需实现 equals/hashCode
 */
public interface ISumKey extends AmountDimensionalMap.DimensionKey<VchExtDataEntityWrapper, VoucherContext> {

    /**
     * 维度的描述，作为借贷不平衡提示的前缀；整张凭证汇总时为空串
     */
    @Override
    String getDescription(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext);
}
