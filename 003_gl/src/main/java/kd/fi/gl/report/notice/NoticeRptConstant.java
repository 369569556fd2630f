package kd.fi.gl.report.notice;

/**
 * Field keys of the notice check report form.
 */
public class NoticeRptConstant {
    /** total of the selected rows of the receive list */
    public static final String RECEIVE_TOTAL = "receivetotal";
    /** total of the selected rows of the send list */
    public static final String SEND_TOTAL = "sendtotal";
    /** total of all rows of the receive list */
    public static final String RECEIVE_ALL_TOTAL = "receivealltotal";
    /** total of all rows of the send list */
    public static final String SEND_ALL_TOTAL = "sendalltotal";

    /**
     * Holds constants only; never instantiated.
     */
    private NoticeRptConstant() {
    }
}
