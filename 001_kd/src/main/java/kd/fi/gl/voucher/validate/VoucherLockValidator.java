/*
 * Takes shared locks per voucher so that an operation cannot run while the book is closing or
 * reopening, or while the account table is being versioned. For a "submit" operation it first
 * requests the close lock on org and book type. The account-table lock is requested only if that
 * close lock is granted, or when the operation is not submit. Every lock goes through one
 * VoucherOperationShareLock, which is released in close, so the validator has to be closed after
 * use.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidatePriority;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.voucher.lock.VoucherOperationShareLock;

/**
 * 凭证操作共享锁校验器
 * 1.账簿级别:提交时,申请关闭锁
 * 2.科目级别:获取当前期间科目表的ID,申请其共享锁
 */
public class VoucherLockValidator extends AbstractValidator implements AutoCloseable  {

    /**
     * A single lock object serves every entity and every validate call on this instance; close
     * releases it.
     */
    private final VoucherOperationShareLock lock = new VoucherOperationShareLock();

    public VoucherLockValidator() {
        super();
        // Last priority makes this validator run after the other validators.
        setValidatePriority(ValidatePriority.Last);
    }

    @Override
    public void validate() {
        // When the lock-validator parameter is off, no lock is requested and no entity is flagged.
        if (!GLBillParamEnum.VOCUHER_LOCK_VALIDATOR_ENABLE.getBooleanValue()) {
            return;
        }
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long orgId = dataEntity.getDataEntity().getLong("org_id");
            long bookTypeId = dataEntity.getDataEntity().getLong("booktype_id");
            if ("submit".equalsIgnoreCase(getOperateKey()) && !lock.requireCloseLock(orgId, bookTypeId)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("当前账簿正在执行“结账”或“反结账”操作，请稍后再试。", "VoucherShareLockValidator_0", "fi-gl-opplugin"));
            } else {
                long periodId = dataEntity.getDataEntity().getLong("period_id");
                if (!lock.requireAccountLock(orgId, getAccountTableId(orgId, bookTypeId, periodId))) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("当前科目表正在操作版本化，请稍后再试。", "VoucherShareLockValidator_1", "fi-gl-opplugin"));
                }
            }
        }
    }

    /**
     * 获取当前期间科目表ID
     */
    private long getAccountTableId(long orgId, long bookTypeId, long periodId) {
        // The result is cached in ThreadCache under the org, book type and period, so vouchers in
        // the same thread that share these values compute it once; the cached Long is unboxed on
        // return.
        return (Long) ThreadCache.get(
                ThreadCacheKey.buildGetCurPeriodAccountTableIdKey(orgId, bookTypeId, periodId),
                () -> AccountRefUtils.getCurPeriodAccountTableId(orgId, bookTypeId, periodId));
    }

    @Override
    public void close() {
        // Delegates to the shared lock, which ends whatever the validate calls acquired.
        this.lock.close();
    }

}
