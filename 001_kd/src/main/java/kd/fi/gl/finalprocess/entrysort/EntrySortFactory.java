/*
 * Turns the scheme's entry-sort setting into an IVoucherEntrySort. The returned sorter reorders
 * the voucher's entry list in place and then renumbers seq from 1. Any other setting returns null,
 * so callers must check for null before sorting.
 */
package kd.fi.gl.finalprocess.entrysort;

import java.util.Comparator;
import java.util.List;

import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;

/**
 * 方案“凭证分录排序”对应的排序方式：1 按科目编码；2 先借方后贷方（同方向按科目编码）；其余不排序
 */
public class EntrySortFactory {

    public static final String SORT_BY_ACCOUNT = "1";

    public static final String SORT_BY_DC = "2";

    private EntrySortFactory() {
    }

    public static IVoucherEntrySort getEntrySort(String sortType) {
        if (SORT_BY_ACCOUNT.equals(sortType)) {
            return voucherInfo -> sortAndRenumber(voucherInfo,
                    Comparator.comparing(VoucherEntryInfo::getAccNumber, Comparator.nullsLast(String::compareTo)));
        }
        if (SORT_BY_DC.equals(sortType)) {
            // Direction "1" ranks 0 and every other value ranks 1, so debits come first; ties then
            // fall back to account number, with null numbers last.
            Comparator<VoucherEntryInfo> debitFirst = Comparator.comparing(entry -> "1".equals(entry.getEntryDC()) ? 0 : 1);
            return voucherInfo -> sortAndRenumber(voucherInfo, debitFirst.thenComparing(VoucherEntryInfo::getAccNumber,
                    Comparator.nullsLast(String::compareTo)));
        }
        return null;
    }

    private static void sortAndRenumber(VoucherInfo voucherInfo, Comparator<VoucherEntryInfo> comparator) {
        List<VoucherEntryInfo> entries = voucherInfo.getEntries();
        // Renumbering must follow the sort so that seq matches the new order. List.sort is stable,
        // so entries with equal keys keep their relative order.
        entries.sort(comparator);
        int seq = 1;
        for (VoucherEntryInfo entry : entries) {
            entry.setSeq(seq++);
        }
    }
}
