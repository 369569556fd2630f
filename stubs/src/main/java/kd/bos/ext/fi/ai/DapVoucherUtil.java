// Stand-in for the platform type kd.bos.ext.fi.ai.DapVoucherUtil: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;

public class DapVoucherUtil {
    /** Bill type -> list of (bill id -> voucher) for the vouchers given as voucher id -> voucher number. */
    public static Map<String, List<Map<Long, Voucher>>> getBilltypeAndVoucher(Map<Long, String> vchIdToBillNo) {
        Map<String, List<Map<Long, Voucher>>> result = new LinkedHashMap<>();
        for (Map.Entry<Long, String> e : vchIdToBillNo.entrySet()) {
            for (BillToVchRelationDto.BillToVoucherRelation r : DapRecords.relationsOfVoucher(e.getKey())) {
                Map<Long, Voucher> m = new HashMap<>();
                m.put(r.getBillId(), new Voucher(e.getKey(), e.getValue(), r.getBillId(), r.getBillType()));
                result.computeIfAbsent(r.getBillType(), k -> new ArrayList<>()).add(m);
            }
        }
        return result;
    }

    /** Writes a voucher operation back to the source bills: on delete the bill-voucher relations go away. */
    public static void dapWriteBack(VoucherOperation operation, Map<Long, String> vchIdToBillNo) {
        for (Map.Entry<Long, String> e : vchIdToBillNo.entrySet()) {
            DapRecords.recordWriteBack(operation + ":" + e.getKey() + ":" + e.getValue());
            if (operation == VoucherOperation.Delete) {
                DapRecords.removeVoucher(e.getKey());
            }
        }
    }
}
