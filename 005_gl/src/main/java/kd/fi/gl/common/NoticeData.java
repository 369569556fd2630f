package kd.fi.gl.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Field paths of the notice check logs (gl_acnotice_relation, gl_cfnotice_relation) and the
 * base data whose values name the counterpart organization of a notice.
 */
public class NoticeData {

    /**
     * Voucher and entry ids in the log's own entries; the OP_ fields are those of the counterpart
     * in oplogentry.
     */
    public static final String VOUCHER_ID_FIELD = "logentry.vchid";

    public static final String ENTRY_ID_FIELD = "logentry.vchentryid";

    public static final String OP_VOUCHER_ID_FIELD = "oplogentry.opvchid";

    public static final String OP_ENTRY_ID_FIELD = "oplogentry.opvchentryid";

    /**
     * Unmodifiable, because getAcEntity hands this same list to every caller.
     */
    private static final List<String> AC_ENTITY = Collections.unmodifiableList(
            Arrays.asList("bos_org", "bd_customer", "bd_supplier"));

    /**
     * The organization itself, and the customers and suppliers that stand for an internal company.
     */
    public static List<String> getAcEntity() {
        return AC_ENTITY;
    }
}
