/*
 * Reads, saves and resets voucher carry-over configurations per organization and user; isCarry
 * asks the loaded config whether a given voucher field is carried over. get memoizes the config in
 * ThreadCache keyed by the config class name, orgId and userId.
 */
package kd.fi.gl.business.service.voucher.option.helper;

import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.fi.gl.business.dao.voucher.option.VoucherCarryConfigDAO;
import kd.fi.gl.business.service.voucher.option.cfg.VoucherCarryConfig;
import kd.fi.gl.cache.ThreadCacheKey;

/**
 * <p> 结转配置参数 服务 helper </p>
 */
public class VoucherCarryConfigServiceHelper {

    public static boolean isCarry(long orgId, long userId, String voucherField) {
        return get(orgId, userId).isCarry(voucherField);
    }

    public static VoucherCarryConfig get(long orgId, long userId) {
        return ThreadCache.get(
                ThreadCacheKey.buildVoucherOptionKey(VoucherCarryConfig.class.getSimpleName(), orgId, userId),
                () -> query(orgId, userId)
        );
    }

    public static void save(VoucherCarryConfig config) {
        VoucherCarryConfigDAO.save(config);
    }

    public static void setDefault(VoucherCarryConfig config) {
        VoucherCarryConfigDAO.setDefault(config);
    }

    private static VoucherCarryConfig query(long orgId, long userId) {
        // Same three-step fallback as the argument config: the org-and-user record, then the
        // user's default regardless of org, then create(orgId, userId).
        Optional<VoucherCarryConfig> config = VoucherCarryConfigDAO.tryLoad(orgId, userId);
        if (config.isPresent()) {
            return config.get();
        }
        config = VoucherCarryConfigDAO.tryLoadDefault(userId);
        return config.orElseGet(
                () -> VoucherCarryConfigDAO.create(orgId, userId)
        );
    }
}
