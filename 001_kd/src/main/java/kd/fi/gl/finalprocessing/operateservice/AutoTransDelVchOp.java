/*
 * Supplies the base deletion operation with the book-type field key and voucher relation type of
 * auto-transfer schemes; everything else is inherited.
 */
package kd.fi.gl.finalprocessing.operateservice;

import kd.fi.gl.enums.FinalProcessCommonFieldKey;
import kd.fi.gl.enums.VoucherRelationTypeEnum;

/**
 * 删除自动转账方案在当前期间生成的凭证
 */
public class AutoTransDelVchOp extends AbstractFinalProcessingDelVchOp {

    @Override
    protected String getBookTypeFieldKey() {
        return FinalProcessCommonFieldKey.AUTOTRANS.getBooksTypeFieldKey();
    }

    @Override
    protected String getVoucherRelationType() {
        return VoucherRelationTypeEnum.AUTO_TRANS.getValue();
    }
}
