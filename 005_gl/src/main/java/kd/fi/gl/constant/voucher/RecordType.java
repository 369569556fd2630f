package kd.fi.gl.constant.voucher;

/**
 * Kinds of user operation records (gl_user_operation_record.recordtype) about the reverse-posting
 * notice.
 */
public enum RecordType {
    /**
     * These values are stored in recordtype, so existing records keep the old codes.
     */
    SHOW_NOTICE("1"),
    SHOW_LIST_NOTICE("2"),
    SEND_NOTICE("3");

    private final String value;

    RecordType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
