/*
 * Reads and writes a user's voucher argument settings in gl_voucherargs, either one record per
 * organization (isdefault false) or a single default record (isdefault true, organization 0). The
 * load methods fetch through cache-backed single lookups and wrap the record in a
 * VoucherArgConfig. save reuses the record matching the config's organization, user and default
 * flag, or creates one. It then copies the value for every ArgKey into the property named after
 * that key. setDefault makes the config the user's default and removes the user's per-organization
 * records.
 */
package kd.fi.gl.business.dao.voucher.option;

import java.util.Arrays;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.business.service.voucher.option.cfg.VoucherArgConfig;
import kd.fi.gl.business.service.voucher.option.key.ArgKey;

public class VoucherArgConfigDAO {
    private static final String ORG = "org";
    private static final String USER = "user";
    private static final String ISDEFAULT = "isdefault";
    private static final String ORG_ID = "org_id";
    private static final String USER_ID = "user_id";

    /**
     * Builds an unsaved, non-default record; nothing reaches the database until save is called.
     */
    public static VoucherArgConfig create(long orgId, long userId) {
        return VoucherArgConfig.fromDynamic(orgId, userId, createDynamic(orgId, userId, false));
    }

    /**
     * The default record is found by user alone; the config gets organization 0 and the default
     * flag, so a later save targets the same default row.
     */
    public static Optional<VoucherArgConfig> tryLoadDefault(long userId) {
        return VoucherArgConfigDAO.tryLoadDynamic(0, userId, true)
                .map(x -> {
                    VoucherArgConfig config = VoucherArgConfig.fromDynamic(0, userId, x);
                    config.setDefaultConfig(true);
                    return config;
                });
    }

    /**
     * Returns empty when the user has no non-default record for this organization.
     */
    public static Optional<VoucherArgConfig> tryLoad(long orgId, long userId) {
        return VoucherArgConfigDAO.tryLoadDynamic(orgId, userId, false)
                .map(x -> VoucherArgConfig.fromDynamic(orgId, userId, x));
    }

    /**
     * The config's default flag decides which row is updated: when it is true the organization is
     * not part of the lookup, otherwise organization and user both must match.
     */
    public static void save(VoucherArgConfig config) {
        DynamicObject dynamicConfig = VoucherArgConfigDAO.tryLoadDynamic(config.getOrgId(), config.getUserId(), config.isDefaultConfig())
                .orElseGet(() -> VoucherArgConfigDAO.createDynamic(config.getOrgId(), config.getUserId(), config.isDefaultConfig()));
        // Each ArgKey constant name doubles as the property name, and the original value is
        // written for it.
        Arrays.stream(ArgKey.values()).forEach(x -> dynamicConfig.set(x.name(), config.getOriginalValue(x)));
        SaveServiceHelper.save(new DynamicObject[]{dynamicConfig});
    }

    /**
     * The passed config is changed in place to organization 0 and default true before saving. A
     * new transaction makes the save and the delete commit or roll back together, apart from any
     * caller transaction.
     */
    public static void setDefault(VoucherArgConfig config) {
        try (TXHandle th = TX.requiresNew()) {
            try {
                config.setOrgId(0);
                config.setDefaultConfig(true);
                VoucherArgConfigDAO.save(config);
                // Only this user's non-default rows are removed, so the default row just saved
                // survives; a user with records for two organizations ends with one default
                // record.
                DeleteServiceHelper.delete("gl_voucherargs", new QFilter(USER, QCP.equals, config.getUserId()).and(ISDEFAULT, QCP.equals, false).toArray());
            } catch (Throwable t) {
                th.markRollback();
                throw t;
            }
        }
    }

    public static DynamicObject createDynamic(long orgId, long userId, boolean isDefault) {
        DynamicObject dynamicConfig = BusinessDataServiceHelper.newDynamicObject("gl_voucherargs");
        dynamicConfig.set(ORG_ID, orgId);
        dynamicConfig.set(USER_ID, userId);
        dynamicConfig.set(ISDEFAULT, isDefault);
        return dynamicConfig;
    }

    /**
     * The default branch ignores orgId. ofNullable turns a missing record into an empty Optional.
     */
    public static Optional<DynamicObject> tryLoadDynamic(long orgId, long userId, boolean isDefault) {
        DynamicObject dynamicConfig;
        if (isDefault) {
            dynamicConfig = BusinessDataServiceHelper.loadSingleFromCache("gl_voucherargs", new QFilter(ISDEFAULT, QCP.equals, true).and(USER, QCP.equals, userId).toArray());
        } else {
            dynamicConfig = BusinessDataServiceHelper.loadSingleFromCache("gl_voucherargs", new QFilter(ORG, QCP.equals, orgId).and(USER, QCP.equals, userId).and(ISDEFAULT, QCP.equals, false).toArray());
        }
        return Optional.ofNullable(dynamicConfig);
    }

}
