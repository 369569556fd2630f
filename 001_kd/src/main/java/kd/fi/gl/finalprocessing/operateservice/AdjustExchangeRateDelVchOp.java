/*
 * Supplies the base deletion operation with the book-type field key and voucher relation type of
 * exchange-rate adjustment schemes; everything else is inherited.
 */
package kd.fi.gl.finalprocessing.operateservice;

import kd.fi.gl.enums.FinalProcessCommonFieldKey;
import kd.fi.gl.enums.VoucherRelationTypeEnum;

/**
 * 删除调汇方案在当前期间生成的凭证
 */
public class AdjustExchangeRateDelVchOp extends AbstractFinalProcessingDelVchOp {

    @Override
    protected String getBookTypeFieldKey() {
        return FinalProcessCommonFieldKey.ADJUST.getBooksTypeFieldKey();
    }

    @Override
    protected String getVoucherRelationType() {
        return VoucherRelationTypeEnum.ADJUST_EXCHANGE.getValue();
    }
}
