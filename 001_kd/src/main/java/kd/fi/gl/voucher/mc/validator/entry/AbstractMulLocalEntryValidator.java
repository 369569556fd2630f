/*
 * Runs entry validation once for each multi-local-currency configuration that is enabled for the
 * voucher's organization and book type. The isEnable overloads switch the validator on when any
 * enabled config matches. The validate methods loop over the enabled configs and pass each
 * matching one to a subclass's per-config check, merging the results. The overload that takes a
 * row wrapper sends the work down the entry path when an entry wrapper is present, and down the
 * row path otherwise. Subclasses supply the two abstract per-config checks.
 */
package kd.fi.gl.voucher.mc.validator.entry;

import java.util.Arrays;

import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;
import kd.fi.gl.voucher.validate.entry.IVchEntryValidator;

public abstract class AbstractMulLocalEntryValidator implements IVchEntryValidator {


    /**
     * The answer depends only on the voucher's organization and book type; the entry and row
     * wrappers are ignored. If no configs are enabled, or none match, the result is false.
     */
    @Override
    public boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper, VoucherRowWrapper vchRowMapper, VoucherContext voucherContext) {
        //任一配置启用即启用
        return Arrays.stream(MulLocalConfig.enabledConfigs()).anyMatch(x -> x.isEnabled(vchExtDataEntityWrapper.getOrgId(),vchExtDataEntityWrapper.getBookTypeId()));
    }

    @Override
    public boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper, VoucherContext voucherContext) {
        return Arrays.stream(MulLocalConfig.enabledConfigs()).anyMatch(x -> x.isEnabled(vchExtDataEntityWrapper.getOrgId(),vchExtDataEntityWrapper.getBookTypeId()));
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper, VoucherContext voucherContext) {
        ValidateResult result = ValidateResult.create();
        // When no config matches, the empty result from create() is returned, so no error is
        // reported.
        for (MulLocalConfig config : MulLocalConfig.enabledConfigs()) {
            if (config.isEnabled(vchExtDataEntityWrapper.getOrgId(),vchExtDataEntityWrapper.getBookTypeId()))
                result = result.merge(validate(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext,config));
        }

        return result;

    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper, VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext) {
        // A non-null entry wrapper takes precedence, so the row wrapper is read only when the
        // entry wrapper is null.
        if (vchEntryWrapper != null){
            return validate(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
        }else {
            ValidateResult result = ValidateResult.create();
            for (MulLocalConfig config : MulLocalConfig.enabledConfigs()) {
                if (config.isEnabled(vchExtDataEntityWrapper.getOrgId(),vchExtDataEntityWrapper.getBookTypeId()))
                    result.merge(validate(vchExtDataEntityWrapper, vchRowWrapper, voucherContext,config));
            }
            return result;
        }
    }

    /**
     * 二分录校验
     * @param vchExtDataEntityWrapper 凭证包装类
     * @param vchEntryWrapper 二分录包装类
     * @param voucherContext 凭证上下文
     * @param config 各场景配置
     * @return ValidateResult 校验结果
     */
    public abstract ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper, VoucherContext voucherContext, MulLocalConfig config);


    /**
     * 凭证分录校验
     * @param vchExtDataEntityWrapper 凭证包装类
     * @param vchRowWrapper 凭证分录包装类
     * @param voucherContext 凭证上下文
     * @param config 各场景配置
     * @return ValidateResult 校验结果
     */

    public abstract ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext, MulLocalConfig config);


}
