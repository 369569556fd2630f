/*
 * Supplies the base deletion operation with the book-type field key and voucher relation type of
 * voucher amortization schemes; everything else is inherited.
 */
package kd.fi.gl.finalprocessing.operateservice;

import kd.fi.gl.enums.FinalProcessCommonFieldKey;
import kd.fi.gl.enums.VoucherRelationTypeEnum;

/**
 * 删除凭证摊销方案在当前期间生成的凭证
 */
public class AmortDelVchOp extends AbstractFinalProcessingDelVchOp {

    @Override
    protected String getBookTypeFieldKey() {
        return FinalProcessCommonFieldKey.VOUCHERAMORT.getBooksTypeFieldKey();
    }

    @Override
    protected String getVoucherRelationType() {
        return VoucherRelationTypeEnum.VOUCHER_AMORTIZATION.getValue();
    }
}
