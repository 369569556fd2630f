/*
 * Returns BillToVchRelationDto bill-to-voucher relations looked up by voucher ids, or by bill type
 * plus bill or voucher ids.
 */
package kd.fi.gl.interfaces.service.dap;

import java.util.Set;

import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;

public interface IDAPService {

    BillToVchRelationDto getBillToVchRelationDtoByVchIDSet(Set<Long> vchIds);

    BillToVchRelationDto getBillToVchReDtoByBillTypeAndIds(String billType, Set<Long> billIds);

    BillToVchRelationDto getBillToVchReDtoByBillTypeVchIDSet(String billType, Set<Long> vchIds);

}
