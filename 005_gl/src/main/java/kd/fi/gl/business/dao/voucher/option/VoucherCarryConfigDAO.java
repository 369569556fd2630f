/*
 * Keeps a user's voucher carry settings (one boolean per CarryKey) in gl_fieldautofill, either per
 * organization with isdefault false, or as one default record with isdefault true under
 * organization 0. tryLoad and tryLoadDefault read a single record through the cache and convert it
 * into a VoucherCarryConfig. save updates the record found for the config's organization, user and
 * default flag, or creates a new one when none exists, and then stores isCarry for every CarryKey.
 * setDefault promotes the config to default and deletes the user's organization-specific records
 * within a new transaction.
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
import kd.fi.gl.business.service.voucher.option.cfg.VoucherCarryConfig;
import kd.fi.gl.business.service.voucher.option.key.CarryKey;

public class VoucherCarryConfigDAO {
    private static final String ORG = "org";
    private static final String USER = "user";
    private static final String ISDEFAULT = "isdefault";
    private static final String ORG_ID = "org_id";
    private static final String USER_ID = "user_id";

    /**
     * Returns a config backed by a fresh non-default record that is not persisted until save.
     */
    public static VoucherCarryConfig create(long orgId, long userId) {
        return VoucherCarryConfig.fromDynamic(orgId, userId, createDynamic(orgId, userId, false));
    }

    /**
     * Looks up by user with the default flag only; the returned config is marked default and
     * carries organization 0, so saving it writes back to that default record.
     */
    public static Optional<VoucherCarryConfig> tryLoadDefault(long userId) {
        return VoucherCarryConfigDAO
                .tryLoadDynamic(0, userId, true)
                .map(x -> {
                    VoucherCarryConfig config = VoucherCarryConfig.fromDynamic(0, userId, x);
                    config.setDefaultConfig(true);
                    return config;
                });
    }

    /**
     * No non-default record for this organization and user yields an empty Optional.
     */
    public static Optional<VoucherCarryConfig> tryLoad(long orgId, long userId) {
        return VoucherCarryConfigDAO.tryLoadDynamic(orgId, userId, false)
                .map(x -> VoucherCarryConfig.fromDynamic(orgId, userId, x));
    }


    /**
     * When the config is default, the lookup matches on user and flag only. Otherwise
     * organization, user and a false flag must all match, and a new record is created when nothing
     * matches.
     */
    public static void save(VoucherCarryConfig config) {
        DynamicObject dynamicConfig = VoucherCarryConfigDAO.tryLoadDynamic(config.getOrgId(), config.getUserId(), config.isDefaultConfig())
                .orElseGet(() -> VoucherCarryConfigDAO.createDynamic(config.getOrgId(), config.getUserId(), config.isDefaultConfig()));
        // Each CarryKey name is used as the property name, and the stored value is whether that
        // key is carried.
        Arrays.stream(CarryKey.values()).forEach(x -> dynamicConfig.set(x.name(), config.isCarry(x)));
        SaveServiceHelper.save(new DynamicObject[]{dynamicConfig});
    }

    /**
     * The config itself is mutated to organization 0 and default true before being saved. Save and
     * delete share a new transaction, so a failure in either rolls back both.
     */
    public static void setDefault(VoucherCarryConfig config) {
        try (TXHandle th = TX.requiresNew()) {
            try {
                config.setOrgId(0);
                config.setDefaultConfig(true);
                VoucherCarryConfigDAO.save(config);
                // The filter requires isdefault false, so the freshly saved default record stays
                // while every per-organization record of this user is removed.
                DeleteServiceHelper.delete("gl_fieldautofill", new QFilter(USER, QCP.equals, config.getUserId()).and(ISDEFAULT, QCP.equals, false).toArray());
            } catch (Throwable t) {
                th.markRollback();
                throw t;
            }
        }
    }

    public static DynamicObject createDynamic(long orgId, long userId, boolean isDefault) {
        DynamicObject dynamicConfig = BusinessDataServiceHelper.newDynamicObject("gl_fieldautofill");
        dynamicConfig.set(ORG_ID, orgId);
        dynamicConfig.set(USER_ID, userId);
        dynamicConfig.set(ISDEFAULT, isDefault);
        return dynamicConfig;
    }

    /**
     * orgId is used only by the non-default branch. A null lookup result becomes an empty
     * Optional.
     */
    public static Optional<DynamicObject> tryLoadDynamic(long orgId, long userId, boolean isDefault) {
        DynamicObject dynamicConfig;
        if (isDefault) {
            dynamicConfig = BusinessDataServiceHelper.loadSingleFromCache("gl_fieldautofill",
                    new QFilter(ISDEFAULT, QCP.equals, true).and(USER, QCP.equals, userId).toArray());
        } else {
            dynamicConfig = BusinessDataServiceHelper.loadSingleFromCache("gl_fieldautofill",
                    new QFilter(ORG, QCP.equals, orgId).and(USER, QCP.equals, userId).and(ISDEFAULT, QCP.equals, false).toArray());
        }
        return Optional.ofNullable(dynamicConfig);
    }


}
