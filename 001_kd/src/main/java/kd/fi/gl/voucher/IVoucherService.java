/*
 * Per-voucher contract for an operation: init receives the operation result, then the before and
 * after hooks are called with each voucher and its options.
 */
package kd.fi.gl.voucher;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 凭证操作服务：操作插件在事务开始、结束时逐张凭证调用
 */
public interface IVoucherService {

    void init(OperationResult operationResult);

    void beforDealSingleVoucher(DynamicObject voucher, OperateOption option);

    void afterDealSingleVoucher(DynamicObject voucher, OperateOption option);
}
