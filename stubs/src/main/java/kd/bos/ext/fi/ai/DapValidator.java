// Stand-in for the platform type kd.bos.ext.fi.ai.DapValidator: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.ai;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;

/** A voucher generated from business bills is maintained from those bills: deleting it directly is refused. */
public class DapValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity e : getDataEntities()) {
            Object pk = e.getDataEntity().getPkValue();
            if (pk == null) {
                continue;
            }
            List<BillToVchRelationDto.BillToVoucherRelation> rels = DapRecords.relationsOfVoucher(Long.parseLong(pk.toString()));
            if (!rels.isEmpty()) {
                BillToVchRelationDto.BillToVoucherRelation r = rels.get(0);
                addMessage(e, "The voucher was generated from bill " + r.getBillType() + " " + r.getBillId()
                        + "; delete it from the source bill.", ErrorLevel.Error);
            }
        }
    }
}
