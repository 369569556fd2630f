/*
 * Reads, saves and resets voucher argument configurations per organization and user. get memoizes
 * the loaded config in ThreadCache under a key built from the config class name, orgId and userId,
 * so repeated getArgValue calls can reuse one lookup; query serves only as the loader for that
 * cache entry.
 */
package kd.fi.gl.business.service.voucher.option.helper;

import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.fi.gl.business.dao.voucher.option.VoucherArgConfigDAO;
import kd.fi.gl.business.service.voucher.option.cfg.VoucherArgConfig;
import kd.fi.gl.business.service.voucher.option.key.ArgKey;
import kd.fi.gl.cache.ThreadCacheKey;

/**
 * <p> 凭证配置参数 Helper </p>
 */
public class VoucherArgConfigServiceHelper {

    public static <T> T getArgValue(long orgId, long userId, ArgKey key) {
        return get(orgId, userId).getArgValue(key);
    }

    public static VoucherArgConfig get(long orgId, long userId) {
        return ThreadCache.get(
                ThreadCacheKey.buildVoucherOptionKey(VoucherArgConfig.class.getSimpleName(), orgId, userId),
                () -> query(orgId, userId)
        );
    }

    public static void save(VoucherArgConfig config) {
        VoucherArgConfigDAO.save(config);
    }
    
    public static void setDefault(VoucherArgConfig config) {
        VoucherArgConfigDAO.setDefault(config);
    }

    private static VoucherArgConfig query(long orgId, long userId) {
        // Falls back in order: the config for this org and user, then the user's default config
        // (looked up without the org), then a config created for this org and user.
        Optional<VoucherArgConfig> config = VoucherArgConfigDAO.tryLoad(orgId, userId);
        if (config.isPresent()) {
            return config.get();
        }
        config = VoucherArgConfigDAO.tryLoadDefault(userId);
        return config.orElseGet(
                () -> VoucherArgConfigDAO.create(orgId, userId)
        );
    }
}
