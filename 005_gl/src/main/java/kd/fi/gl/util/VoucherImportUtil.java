/*
 * Infers an imported entry's direction: "1" when any given field has a nonzero debit, otherwise
 * "-1" for a nonzero credit, otherwise empty.
 */
package kd.fi.gl.util;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import kd.fi.gl.business.vo.voucher.AmountField;

public class VoucherImportUtil {
    public static Optional<String> getEntryDCByAmount(Map<String, Object> importEntryData, AmountField... fields) {
        // Debit is checked first, so an entry with debit 10 and credit 5 gets "1".
        if (Arrays.stream(fields).anyMatch(x -> ImportUtil.getBigDecimal(importEntryData, x.getDebitField()).signum() != 0))
            return Optional.of("1");
        if (Arrays.stream(fields).anyMatch(x -> ImportUtil.getBigDecimal(importEntryData, x.getCreditField()).signum() != 0))
            return Optional.of("-1");
        return Optional.empty();
    }
}
