package kd.fi.gl.constant;

import java.util.HashMap;
import java.util.Map;

import kd.fi.gl.common.Tuple;

/**
 * The organization and book-type field keys of the general ledger's bills, which not all spell
 * alike: most use "org" and "booktype".
 */
public class FieldConfig {

    /**
     * Used for every entity not listed below.
     */
    private static final Tuple<String, String> DEFAULT_KEYS = Tuple.create("org", "booktype");

    private static final Map<String, Tuple<String, String>> KEYS = new HashMap<>(8);

    static {
        KEYS.put("gl_autotrans", Tuple.create("org", "bookstype"));
        KEYS.put("gl_adjustexchangerate", Tuple.create("org", "bookstype"));
        KEYS.put("gl_transplprogram", Tuple.create("org", "book"));
        KEYS.put("gl_voucheramortacheme", Tuple.create("org", "accountbooks"));
        KEYS.put("gl_templatevoucher", Tuple.create("org", "bookstype"));
    }

    /**
     * item1 the organization field key, item2 the book-type field key of the entity.
     */
    public static Tuple<String, String> getOrgAndBookTypeFieldKey(String entityId) {
        Tuple<String, String> keys = KEYS.getOrDefault(entityId, DEFAULT_KEYS);
        // A new pair each call: Tuple's items are open fields, so a caller that changes them must
        // not change the shared map entries or the defaults.
        return Tuple.create(keys.item1, keys.item2);
    }
}
