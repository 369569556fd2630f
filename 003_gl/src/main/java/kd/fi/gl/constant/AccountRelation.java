package kd.fi.gl.constant;

/**
 * Keys of the account-related fields of a form model.
 */
public class AccountRelation {

    private AccountRelation() {
    }

    /**
     * The model key of the id of a base-data field, e.g. "createorg" gives "createorg_id".
     */
    public static String getDyo_id(String fieldKey) {
        // There is no null check: a null key gives "null_id".
        return fieldKey + "_id";
    }
}
