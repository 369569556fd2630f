/*
 * Adds auto-transfer checks to the shared generate-voucher validator. It builds an
 * AutoTransService around the scheme so the base class can check the chart of accounts. Then check
 * collects every failed rule as its own message rather than stopping at the first one.
 */
package kd.fi.gl.finalprocessing.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.VoucherRelationTypeEnum;
import kd.fi.gl.finalprocess.info.scheme.AutoTransScheme;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;
import kd.fi.gl.finalprocess.service.impl.AutoTransService;
import kd.fi.gl.finalprocessing.util.GenVchUtil;

/**
 * 自动转账方案生成凭证校验：必须有凭证类型和转账分录；当前期间不能有该方案生成的未提交凭证
 */
public class AutoTransGenVchValidator extends FinalProcessingGenVchValidator {

    public AutoTransGenVchValidator(String org, String bookstype) {
        super(org, bookstype);
    }

    @Override
    protected AbstractEndingProcessingService getEndingProcessService(DynamicObject dataEntity) {
        return new AutoTransService(new AutoTransScheme(dataEntity));
    }

    @Override
    public String[] check(DynamicObject scheme, AccountBookInfo accountBookInfo) {
        List<String> errors = new ArrayList<>(2);
        // A missing voucher type does not stop the later checks; all messages are returned
        // together.
        if (scheme.getDynamicObject("vouchertypeid") == null) {
            errors.add(ResManager.loadKDString("自动转账方案未设置凭证类型。", "AutoTransGenVchValidator_0", "fi-gl-opplugin"));
        }
        DynamicObjectCollection entries = scheme.getDynamicObjectCollection("autotransentry");
        // An empty entry collection is treated the same as a null one.
        if (entries == null || entries.isEmpty()) {
            errors.add(ResManager.loadKDString("自动转账方案没有转账分录。", "AutoTransGenVchValidator_1", "fi-gl-opplugin"));
        }
        // specifiedPeriodId is set by the base validate before check runs; 0 selects the book's
        // current period.
        long periodId = accountBookInfo.getCurPeriodId(specifiedPeriodId);
        // An unsubmitted voucher generated by this scheme in that period blocks generation until
        // it is handled.
        if (GenVchUtil.existsRelationTempVoucher(VoucherRelationTypeEnum.AUTO_TRANS, scheme.getLong("id"), periodId)) {
            errors.add(ResManager.loadKDString("当前期间存在该方案生成的未提交凭证，请先处理。", "AutoTransGenVchValidator_2", "fi-gl-opplugin"));
        }
        return errors.toArray(new String[0]);
    }
}
