// Stand-in for the platform type kd.fi.bd.business.vo.VoucherEditConfigDTO: not the real platform, only what the general ledger calls.
package kd.fi.bd.business.vo;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/** Which fields of a mechanism voucher may change, and whether rows may be added or deleted. */
public class VoucherEditConfigDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Set<String> modifiableFields;
    private final boolean allowAddRow;
    private final boolean allowDeleteRow;

    public VoucherEditConfigDTO(Set<String> modifiableFields, boolean allowAddRow, boolean allowDeleteRow) {
        this.modifiableFields = modifiableFields;
        this.allowAddRow = allowAddRow;
        this.allowDeleteRow = allowDeleteRow;
    }

    /** No restriction at all. */
    public static VoucherEditConfigDTO empty() {
        return new VoucherEditConfigDTO(null, true, true);
    }

    public Set<String> getModifiableFields() {
        return modifiableFields == null ? null : new LinkedHashSet<>(modifiableFields);
    }

    public boolean isAllowAddRow() {
        return allowAddRow;
    }

    public boolean isAllowDeleteRow() {
        return allowDeleteRow;
    }
}
