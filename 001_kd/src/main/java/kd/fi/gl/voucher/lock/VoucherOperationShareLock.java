/*
 * Holds the shared locks taken during one voucher operation and releases them all on close, so it
 * fits try-with-resources. Locks are kept in one map by key, so asking again for the same
 * period-close or account-change key returns the stored result instead of calling ShareLockService
 * a second time.
 */
package kd.fi.gl.voucher.lock;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.lock.ShareLockService;
import kd.bos.ext.fi.operation.closeperiod.lock.ClosePeriodLockService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class VoucherOperationShareLock implements AutoCloseable {

    private static final Log LOG = LogFactory.getLog(VoucherOperationShareLock.class);

    private final Map<String, ShareLockResult> holder = new ConcurrentHashMap<String, ShareLockResult>(2);

    public boolean requireCloseLock(long orgId, long bookTypeId) {
        // A failed result is stored too, so a repeat call on this instance with the same org and
        // book type reports false without asking again.
        return holder.computeIfAbsent(ClosePeriodLockService.getLockKey("gl", orgId, bookTypeId), k -> ShareLockService.requireLock(k, true, 600L)).isLocked();
    }

    String getAccountChangedLockKey(long orgId, long accountTableId) {
        // Joins the parts with hyphens: org 100 and table 7 give "AccountChange-100-7".
        return StringUtils.join(new Object[]{"AccountChange", orgId, accountTableId}, "-");
    }

    public boolean requireAccountLock(long orgId, long accountTableId) {
        return holder.computeIfAbsent(getAccountChangedLockKey(orgId, accountTableId), k -> ShareLockService.requireLock(k, true, 600L)).isLocked();
    }

    @Override
    public void close() {
        if (holder.isEmpty()) {
            return;
        }
        // Each result is closed on its own, so one failed release is only logged and the rest
        // still run; clearing afterwards makes a second close do nothing.
        try {
            Collection<ShareLockResult> values = holder.values();
            for (ShareLockResult value : values) {
                try {
                    value.close();
                } catch (Exception e) {
                    LOG.error("Share lock release failed: " + value.getKey(), e);
                }
            }
        } finally {
            holder.clear();
        }
    }
}
