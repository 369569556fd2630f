package kd.fi.gl.constant;

/**
 * Base of the field-key constant classes, with the helpers that build property paths from a key.
 */
public class GLField {

    /**
     * "field_id": the key value of a referenced object, read or set without loading the object.
     */
    public static String id_(String field) {
        // "account" gives "account_id".
        return field + "_id";
    }

    /**
     * "field.id": the id property reached through the referenced object.
     */
    public static String id(String field) {
        // "account" gives "account.id".
        return join(field, "id");
    }

    public static String join(String... keys) {
        // ("entry", "account") gives "entry.account".
        return String.join(".", keys);
    }
}
