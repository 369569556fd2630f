package kd.fi.gl.closeperiod;

/**
 * A check run before a business system's period is reopened (反结账).
 */
public interface IAntiCloseChecker {

    /**
     * Whether the check applies to the app and sub-app (book type) of the org.
     */
    boolean enable(String bizAppCode, String subBizAppCode, Long orgId);

    /**
     * A result with success false holds back the reopening, and its message gives the reason.
     */
    AnitCloseCheckResult check(String bizFormId, String bizAppId, String bookTypeField, long orgId,
            String bizBookType, long periodId);
}
