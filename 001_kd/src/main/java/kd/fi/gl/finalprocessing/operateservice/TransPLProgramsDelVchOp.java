/*
 * Supplies the base deletion operation with the book-type field key and voucher relation type of
 * profit-and-loss transfer schemes; everything else is inherited.
 */
package kd.fi.gl.finalprocessing.operateservice;

import kd.fi.gl.enums.FinalProcessCommonFieldKey;
import kd.fi.gl.enums.VoucherRelationTypeEnum;

/**
 * 删除结转损益方案在当前期间生成的凭证
 */
public class TransPLProgramsDelVchOp extends AbstractFinalProcessingDelVchOp {

    @Override
    protected String getBookTypeFieldKey() {
        return FinalProcessCommonFieldKey.TRANSPL.getBooksTypeFieldKey();
    }

    @Override
    protected String getVoucherRelationType() {
        return VoucherRelationTypeEnum.TRANS_PL_PROGRAM.getValue();
    }
}
