/*
 * Base for per-voucher operation services. The operation result given to init is kept for
 * subclasses. Before each voucher is handled, it must carry an accounting organization before the
 * subclass hook fills in the operation's fields.
 */
package kd.fi.gl.voucher;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/**
 * 凭证操作服务基类：事务开始时校验凭证的核算组织，再由具体服务填写该操作相关的字段
 */
public abstract class AbstractVoucherService implements IVoucherService {

    private OperationResult operationResult;

    @Override
    public void init(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    protected OperationResult getOperationResult() {
        return operationResult;
    }

    @Override
    public void beforDealSingleVoucher(DynamicObject voucher, OperateOption option) {
        // A null voucher is skipped silently, so neither the org check nor fillVoucher runs for
        // it.
        if (voucher == null) {
            return;
        }
        // A missing org throws a business exception, so fillVoucher is never reached for that
        // voucher.
        if (voucher.getDynamicObject("org") == null) {
            throw new KDBizException(ResManager.loadKDString("凭证核算组织未赋值。", "AbstractVoucherService_0",
                    "fi-gl-opplugin"));
        }
        fillVoucher(voucher, option);
    }

    /**
     * 事务开始时按操作填写凭证字段（审核人、过账人、作废人等）
     */
    protected void fillVoucher(DynamicObject voucher, OperateOption option) {
        // to be override
    }

    @Override
    public void afterDealSingleVoucher(DynamicObject voucher, OperateOption option) {
        // to be override
    }
}
