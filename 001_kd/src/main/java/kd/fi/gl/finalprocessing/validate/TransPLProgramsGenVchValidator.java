/*
 * Profit-and-loss transfer checks for the shared validator. Returning null as the service skips
 * the base chart-of-accounts check. check then gathers every failed rule into its own message.
 */
package kd.fi.gl.finalprocessing.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.VoucherRelationTypeEnum;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;
import kd.fi.gl.finalprocessing.util.GenVchUtil;

/**
 * 结转损益方案生成凭证校验：本年利润科目必须设置且为明细科目；当前期间不能有该方案生成的未提交凭证
 */
public class TransPLProgramsGenVchValidator extends FinalProcessingGenVchValidator {

    public TransPLProgramsGenVchValidator(String org, String book) {
        super(org, book);
    }

    @Override
    protected AbstractEndingProcessingService getEndingProcessService(DynamicObject dataEntity) {
        return null;
    }

    @Override
    public String[] check(DynamicObject scheme, AccountBookInfo accountBookInfo) {
        List<String> errors = new ArrayList<>(2);
        DynamicObject yearProfitAcct = scheme.getDynamicObject("yearprofitacct");
        if (yearProfitAcct == null) {
            // The leaf test runs only when the account is set, so a missing account yields one
            // message, not two.
            errors.add(ResManager.loadKDString("结转损益方案未设置本年利润科目。", "TransPLProgramsGenVchValidator_0", "fi-gl-opplugin"));
        } else if (!yearProfitAcct.getBoolean("isleaf")) {
            // The account number fills the %s placeholder of the localized text.
            errors.add(String.format(ResManager.loadKDString("本年利润科目%s不是明细科目。", "TransPLProgramsGenVchValidator_1", "fi-gl-opplugin"),
                    yearProfitAcct.getString("number")));
        }
        // The period comes from the base validator's specifiedPeriodId, with 0 meaning the book's
        // current period.
        long periodId = accountBookInfo.getCurPeriodId(specifiedPeriodId);
        if (GenVchUtil.existsRelationTempVoucher(VoucherRelationTypeEnum.TRANS_PL_PROGRAM, scheme.getLong("id"), periodId)) {
            errors.add(ResManager.loadKDString("当前期间存在该方案生成的未提交凭证，请先处理。", "TransPLProgramsGenVchValidator_2", "fi-gl-opplugin"));
        }
        return errors.toArray(new String[0]);
    }
}
