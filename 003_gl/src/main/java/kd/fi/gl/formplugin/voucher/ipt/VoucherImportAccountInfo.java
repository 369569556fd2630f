package kd.fi.gl.formplugin.voucher.ipt;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The account of an imported entry: its id, whether it is checked by due date, and which
 * accounting dimensions (flex fields) it carries, each with its must-input flag.
 */
public class VoucherImportAccountInfo {

    /** The account of an entry whose account number is unknown. */
    public static final VoucherImportAccountInfo EMPTY =
        new VoucherImportAccountInfo(0L, false, Collections.unmodifiableMap(new HashMap<>(0)));

    /**
     * An id of 0 marks an unknown account, as in EMPTY.
     */
    private final long id;
    private final boolean accheck;
    private final Map<String, Boolean> flexMustInputMap;

    public VoucherImportAccountInfo(long id, boolean accheck, Map<String, Boolean> flexMustInputMap) {
        this.id = id;
        this.accheck = accheck;
        // A null map becomes an empty, mutable one. The map of EMPTY is unmodifiable, so it must
        // not be added to.
        this.flexMustInputMap = flexMustInputMap == null ? new HashMap<>(1) : flexMustInputMap;
    }

    /**
     * From the account map of an import row ("id", "accheck", "checkitementry"); missing keys give
     * id 0, no due-date check and no dimensions.
     */
    @SuppressWarnings("unchecked")
    public VoucherImportAccountInfo(Map<String, Object> accountInfoMap) {
        Object idValue = accountInfoMap.get("id");
        // Only a Number is read. A string id gives 0.
        this.id = idValue instanceof Number ? ((Number) idValue).longValue() : 0L;
        // Only Boolean.TRUE turns the check on. A "true" string or null leaves it off.
        this.accheck = Boolean.TRUE.equals(accountInfoMap.get("accheck"));
        Object flexes = accountInfoMap.get("checkitementry");
        // The map is taken as given. Its values are not checked to be Boolean.
        this.flexMustInputMap = flexes instanceof Map ? (Map<String, Boolean>) flexes : new HashMap<>(1);
    }

    public long getId() {
        return id;
    }

    public boolean isAccheck() {
        return accheck;
    }

    public Map<String, Boolean> getFlexMustInputMap() {
        return flexMustInputMap;
    }
}
