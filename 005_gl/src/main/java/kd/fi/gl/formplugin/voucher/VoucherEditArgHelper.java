/*
 * Static lookups of voucher option settings for an accounting org and a user. Voucher-based
 * overloads read the org id from the voucher or the edit model and take the current user from
 * ContextUtil. The setting-object methods load a stored record or else create one, and the
 * single-value methods read one ArgKey through VoucherArgConfigServiceHelper.
 */
package kd.fi.gl.formplugin.voucher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.dao.voucher.option.VoucherArgConfigDAO;
import kd.fi.gl.business.dao.voucher.option.VoucherCarryConfigDAO;
import kd.fi.gl.business.service.voucher.option.helper.VoucherArgConfigServiceHelper;
import kd.fi.gl.business.service.voucher.option.key.ArgKey;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.enums.voucher.OriRateReCalRuleEnum;
import kd.fi.gl.enums.voucher.QtyPriceReCalRuleEnum;
import kd.fi.gl.enums.voucher.VoucherBizDateOption;
import kd.fi.gl.enums.voucher.VoucherExpireDateOption;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.util.ContextUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 凭证参数选项帮助类
 */
@SdkDeprecated
public class VoucherEditArgHelper {


    private VoucherEditArgHelper(){}

    /**
     * 获取当前凭证对应的参数设置
     * @param voucherDyn 凭证
     * @return 参数设置
     */
    @Deprecated
    public static DynamicObject getArgSettingDyn(DynamicObject voucherDyn){
        // Reads the org id via Voucher.id_("org") and pairs it with the current user, not the
        // voucher's creator.
        long orgId = voucherDyn.getLong(Voucher.id_("org"));
        return getArgSettingDyn(orgId, ContextUtil.getUserId());
    }

    /**
     * 获取参数设置
     * @param orgId 核算主体id
     * @param userId 用户id
     * @return 参数设置
     */
    @Deprecated
    public static DynamicObject getArgSettingDyn(long orgId, long userId){
        return getArgSettingDyn(orgId, userId, true);
    }

    /**
     * 获取参数设置
     * @param orgId 核算主体id
     * @param userId 用户id
     * @param useCache 是否使用缓存（未使用）
     * @return 参数设置
     */
    @Deprecated
    public static DynamicObject getArgSettingDyn(long orgId, long userId, boolean useCache){
        // useCache is not read; when tryLoadDynamic finds nothing, createDynamic builds the object
        // with the same org, user and false flag.
        return VoucherArgConfigDAO.tryLoadDynamic(orgId, userId, false)
                .orElseGet(() -> VoucherArgConfigDAO.createDynamic(orgId, userId, false));
    }

    /**
     * 获取当前凭证对应的凭证结转设置
     * @param voucherEditModel 凭证model
     * @return 凭证结转设置
     */
    @Deprecated
    public static DynamicObject getAutoFillSetting(IDataModel voucherEditModel){
        // The unboxing cast throws a NullPointerException if the model has no org value.
        long orgId = (Long)voucherEditModel.getValue(Voucher.id_("org"));
        return getAutoFillSetting(orgId, ContextUtil.getUserId());
    }
    /**
     * 获取凭证结转设置
     * @param orgId 核算主体id
     * @param userId 用户id
     * @return 凭证结转设置
     */
    @Deprecated
    public static DynamicObject getAutoFillSetting(long orgId, long userId){
        // Same load-or-create pattern as getArgSettingDyn, applied to the carry configuration DAO.
        return VoucherCarryConfigDAO.tryLoadDynamic(orgId, userId, false)
                .orElseGet(() -> VoucherCarryConfigDAO.createDynamic(orgId, userId, false));
    }

    /**
     * 判断汇率是否由业务日期决定
     * @param orgId 核算主体id
     * @param creatorId 用户id
     * @return true/false
     */
    public static boolean isBizDateCtrlRate(long orgId, long creatorId) {
        // creatorId is passed as the user argument of the lookup, unlike the model overload, which
        // uses the current user.
        return VoucherArgConfigServiceHelper.getArgValue(orgId, creatorId, ArgKey.ratebybizdate);
    }

    /**
     * 判断汇率是否由业务日期决定
     * @param voucherEditModel 凭证model
     * @return true/false
     */
    public static boolean isBizDateCtrlRate(IDataModel voucherEditModel) {
        long orgId = (Long)voucherEditModel.getValue(Voucher.id_("org"));
        return VoucherArgConfigServiceHelper.getArgValue(orgId, ContextUtil.getUserId(), ArgKey.ratebybizdate);
    }

    /**
     * 是否允许更新编辑态凭证的汇率
     * @param voucherDyn 凭证实体
     * @return 是/否
     */
    public static boolean enableUpdateRate(DynamicObject voucherDyn){
        long orgId = voucherDyn.getLong(Voucher.id_("org"));
        // Returns the updaterate option for the voucher's org and the current user.
        return VoucherArgConfigServiceHelper.getArgValue(orgId, ContextUtil.getUserId(), ArgKey.updaterate);
    }

    /**
     * 获取凭证有效期截止日期选项
     * @param voucherDyn 凭证实体
     * @return 凭证有效日期选项
     */
    public static VoucherExpireDateOption getExpireDateOption(DynamicObject voucherDyn) {
        // Reads the org through the "org.id" property path and defers to the org-id overload.
        return getExpireDateOption(voucherDyn.getLong("org.id"));
    }

    /**
     * 获取凭证有效期截止日期选项
     * @param orgId 核算组织id
     * @return 凭证有效日期选项
     */
    public static VoucherExpireDateOption getExpireDateOption(long orgId) {
        VoucherExpireDateOption expireDateOption = VoucherArgConfigServiceHelper.getArgValue(
                orgId, ContextUtil.getUserId(), ArgKey.expiredate);
        // FROM_BIZDATE is refined by the org's business-date option: unless that option is
        // ONLY_HEADER, the result becomes FROM_ENTRY_BIZDATE. Every other stored option is
        // returned as is.
        if(expireDateOption == VoucherExpireDateOption.FROM_BIZDATE){
            VoucherBizDateOption bizDateOption = GLServiceFactory.getService(
                    IVoucherBizDateService.class).getOption(orgId);
            if(bizDateOption != VoucherBizDateOption.ONLY_HEADER){
                return VoucherExpireDateOption.FROM_ENTRY_BIZDATE;
            }
        }
        return expireDateOption;
    }

    /**
     * 获取原币再次计算规则
     * @param orgId 核算组织
     * @return 原币再次计算规则
     */
    public static OriRateReCalRuleEnum getOriRateReCalRule(long orgId){
        // Both recalculation-rule getters use the given org with the current user, not a voucher
        // creator.
        return VoucherArgConfigServiceHelper.getArgValue(orgId, ContextUtil.getUserId(), ArgKey.oriraterecalrule);
    }

    /**
     * 获取数量单价再次计算规则
     * @param orgId 核算组织
     * @return 数量单价再次计算规则
     */
    public static QtyPriceReCalRuleEnum getQtyPriceReCalRule(long orgId){
        return VoucherArgConfigServiceHelper.getArgValue(orgId, ContextUtil.getUserId(), ArgKey.qtypricerecalrule);
    }

}
