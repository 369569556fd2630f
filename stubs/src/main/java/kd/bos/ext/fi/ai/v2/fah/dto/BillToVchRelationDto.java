// Stand-in for the platform type kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.ai.v2.fah.dto;

import java.util.*;
import java.math.BigDecimal;

public class BillToVchRelationDto implements Iterable<BillToVchRelationDto.BillToVoucherRelation>, java.io.Serializable {
    private List<BillToVoucherRelation> relations = new ArrayList<>();

    public List<BillToVoucherRelation> getRelations() {
        return relations;
    }

    public void setRelations(List<BillToVoucherRelation> relations) {
        this.relations = relations;
    }

    public void add(long billId, String billType, long voucherId) {
        relations.add(new BillToVoucherRelation(billId, billType, voucherId));
    }

    public int size() {
        return relations.size();
    }

    public boolean isEmpty() {
        return relations.isEmpty();
    }

    @Override
    public Iterator<BillToVoucherRelation> iterator() {
        return relations.iterator();
    }

    public static class BillToVoucherRelation implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private final Long billId;
        private final String billType;
        private final Long voucherId;

        public BillToVoucherRelation(Long billId, String billType, Long voucherId) {
            this.billId = billId;
            this.billType = billType;
            this.voucherId = voucherId;
        }

        public Long getBillId() {
            return billId;
        }

        public String getBillType() {
            return billType;
        }

        public Long getVoucherId() {
            return voucherId;
        }
    }
}
