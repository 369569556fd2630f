/*
 * Save operation plugin for exchange rate adjustment schemes. It registers two save validators and
 * loads the fields they need, mixing fixed field paths with entry-level paths built from scheme
 * property keys for the gl_adjustexchangerate entity.
 */
package kd.fi.gl.opplugin;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.gl.finalprocess.constant.AdjustExchangeRateConstant;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;
import kd.fi.gl.opplugin.finalprocess.AdjustMulCurSaveValidator;

/**
 * 期末调汇 - 保存操作
 */
public class AdjustExchangeRateSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Both validators run on the same save, and each reports its own errors.
        e.getValidators().add(new AdjustExchangeRateSaveValidator());
        e.getValidators().add(new AdjustMulCurSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> res = e.getFieldKeys();
        String endingProcessType = "gl_adjustexchangerate";
        // Each of these keys is turned into a field path under gl_adjustexchangerate at the end of
        // the method, so adding a key to this list is enough to load its field.
        List<PropertyKey> propKey =  Arrays.asList(AdjustExchangeRateConstant.Entry_AdjustAccount, AdjustExchangeRateConstant.Entity_Entry_AdjustAssgrp, AdjustExchangeRateConstant.Entity_AssgrpType,
                AdjustExchangeRateConstant.Entity_BaseDataAssgrpValue, AdjustExchangeRateConstant.Entity_HomeMadeValue);
        res.add("accountentry.assgrpentry.value");
        //期末汇率
        res.add("locentry.rate");
        res.add("adjuststyle");

        // Appends one path per property key to the same list the platform reads. These fields are
        // then loaded together with the fixed paths added above.
        propKey.stream().map(prop -> prop.toStringOnEntry(endingProcessType)).forEach(p -> res.add(p));
    }
}
