// Stand-in for the event accounting module's query service (fi.ai DapQueryDataService): not that module, only what the general ledger calls.
package kd.fi.ai.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Which bills generated which vouchers: the stored 'ai_daptracker' objects (billtype, billid, voucherid). */
public class DapQueryDataServiceImpl {
    private static BillToVchRelationDto relations(QFilter... filters) {
        BillToVchRelationDto dto = new BillToVchRelationDto();
        for (DynamicObject r : ORM.storeLoad("ai_daptracker", filters)) {
            dto.add(r.getLong("billid"), r.getString("billtype"), r.getLong("voucherid"));
        }
        return dto;
    }

    public BillToVchRelationDto getBillToVchRelationDtoByVchIDSet(Set<Long> voucherIds) {
        return relations(new QFilter("voucherid", "in", voucherIds));
    }

    public BillToVchRelationDto getBillToVchReDtoByBillTypeAndIds(String billType, Set<Long> billIds) {
        return relations(new QFilter("billtype", "=", billType), new QFilter("billid", "in", billIds));
    }

    public BillToVchRelationDto getBillToVchReDtoByBillTypeVchIDSet(String billType, Set<Long> voucherIds) {
        return relations(new QFilter("billtype", "=", billType), new QFilter("voucherid", "in", voucherIds));
    }
}
