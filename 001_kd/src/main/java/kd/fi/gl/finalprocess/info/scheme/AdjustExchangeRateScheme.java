/*
 * Passes openedPeriodId 0, so the period passed to the book is always 0. getEndingProcessType
 * reports the scheme entity key from the constant class.
 */
package kd.fi.gl.finalprocess.info.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.finalprocess.constant.AdjustExchangeRateConstant;

/**
 * 期末调汇方案（gl_adjustexchangerate），账簿类型字段为 bookstype
 */
public class AdjustExchangeRateScheme extends AbstractEndingProcessScheme {

    public AdjustExchangeRateScheme(DynamicObject dataEntity) {
        super(dataEntity, "bookstype", 0L);
    }

    @Override
    public String getEndingProcessType() {
        return AdjustExchangeRateConstant.Entity;
    }
}
