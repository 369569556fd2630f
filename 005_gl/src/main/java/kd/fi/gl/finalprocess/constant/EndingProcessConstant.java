package kd.fi.gl.finalprocess.constant;

import java.util.Collections;
import java.util.Set;

import kd.fi.gl.constant.Constant;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * Base of the constants of the ending-process schemes (auto transfer, exchange-rate adjustment,
 * amortization …): the fields every scheme and its entry rows have besides org and book type.
 */
public abstract class EndingProcessConstant extends Constant {

    /**
     * Empty entity, as for org and book type, so every scheme shares these properties.
     */
    public static final PropertyKey Entity_VoucherType = new PropertyKey("", "vouchertype");

    public static final PropertyKey Entity_Account = new PropertyKey("", "account");

    public static final PropertyKey Entity_Seq = new PropertyKey("", "seq");

    /**
     * The entries of the scheme whose rows carry an account; none unless the scheme says so.
     */
    public Set<String> getAccountEntryKeySet() {
        // A subclass with account entries overrides this together with getAccountColumnKey.
        return Collections.emptySet();
    }

    /**
     * The account column of an entry of the scheme; null when the entry has none.
     */
    public String getAccountColumnKey(String entryKey) {
        // Also null for any entry outside getAccountEntryKeySet.
        return null;
    }
}
