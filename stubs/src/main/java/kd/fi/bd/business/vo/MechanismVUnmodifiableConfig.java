// Stand-in for the platform type kd.fi.bd.business.vo.MechanismVUnmodifiableConfig: not the real platform, only what the general ledger calls.
package kd.fi.bd.business.vo;

import java.util.LinkedHashSet;
import java.util.Set;

/** The voucher form fields to lock: on the bill head, in the entry rows, and in the right-hand tab. */
public class MechanismVUnmodifiableConfig {
    private final Set<String> controlInBillFields = new LinkedHashSet<>();
    private final Set<String> controlInRowFields = new LinkedHashSet<>();
    private final Set<String> controlInRightTabFields = new LinkedHashSet<>();

    public Set<String> getControlInBillFields() {
        return controlInBillFields;
    }

    public Set<String> getControlInRowFields() {
        return controlInRowFields;
    }

    public Set<String> getControlInRightTabFields() {
        return controlInRightTabFields;
    }
}
