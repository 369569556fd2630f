// Stand-in: in-memory record of bill-to-voucher relations and DAP write-backs (used by the kd.bos.ext.fi.ai stand-ins).
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;

public class DapRecords {
    private static final List<BillToVchRelationDto.BillToVoucherRelation> RELATIONS = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> WRITE_BACKS = Collections.synchronizedList(new ArrayList<>());

    public static void addRelation(long billId, String billType, long voucherId) {
        RELATIONS.add(new BillToVchRelationDto.BillToVoucherRelation(billId, billType, voucherId));
    }

    public static List<BillToVchRelationDto.BillToVoucherRelation> relationsOfVoucher(long voucherId) {
        List<BillToVchRelationDto.BillToVoucherRelation> result = new ArrayList<>();
        synchronized (RELATIONS) {
            for (BillToVchRelationDto.BillToVoucherRelation r : RELATIONS) {
                if (r.getVoucherId() != null && r.getVoucherId() == voucherId) {
                    result.add(r);
                }
            }
        }
        return result;
    }

    public static void removeVoucher(long voucherId) {
        synchronized (RELATIONS) {
            RELATIONS.removeIf(r -> r.getVoucherId() != null && r.getVoucherId() == voucherId);
        }
    }

    public static void recordWriteBack(String text) {
        WRITE_BACKS.add(text);
    }

    public static List<String> getWriteBacks() {
        synchronized (WRITE_BACKS) {
            return new ArrayList<>(WRITE_BACKS);
        }
    }
}
