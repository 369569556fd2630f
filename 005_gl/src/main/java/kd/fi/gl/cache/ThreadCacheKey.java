/*
 * Builds the string keys under which values are kept in the thread cache. Every builder hands a
 * fixed name and its parameters to key, which joins them with underscores behind "gl_thread_".
 * Parameters are joined in the order given, so two calls match only when they pass equal values in
 * the same order.
 */
package kd.fi.gl.cache;

import java.util.Date;

/**
 * Keys of the values the general ledger keeps in the thread cache for the length of one request.
 */
public class ThreadCacheKey {

    /**
     * Dates go in as epoch milliseconds, so the key does not hang on the locale or time zone of
     * Date.toString; any other parameter goes in as its String.valueOf text, and null as "null".
     * Example: key("bookId", 1L, 2L) gives "gl_thread_bookId_1_2".
     */
    private static String key(String name, Object... params) {
        StringBuilder sb = new StringBuilder("gl_thread_").append(name);
        for (Object param : params) {
            sb.append('_').append(param instanceof Date ? ((Date) param).getTime() : param);
        }
        return sb.toString();
    }

    public static String buildAccAccountKey() {
        return key("accAccount");
    }

    public static String buildBizDateChangeKey() {
        return key("bizDateChange");
    }

    public static String buildAcctAssgrpToAccAssgrpKey() {
        return key("acctAssgrpToAccAssgrp");
    }

    public static String buildAssgrpIdKey(String flexValue) {
        return key("assgrpId", flexValue);
    }

    public static String buildDisplayNameCacheKey(String entity, String prop) {
        return key("displayName", entity, prop);
    }

    public static String buildGetCurPeriodAccountTableIdKey(long orgId, long bookTypeId, long periodId) {
        return key("curPeriodAccountTableId", orgId, bookTypeId, periodId);
    }

    public static String buildVchAgainstPeriodKey() {
        return key("vchAgainstPeriod");
    }

    public static String buildVchAginstSourceBalKey() {
        return key("vchAgainstSourceBal");
    }

    public static String buildVoucherCodeRuleConditionParseKey(String codeRuleId) {
        return key("voucherCodeRuleConditionParse", codeRuleId);
    }

    /**
     * A null orgId does not fail; it enters the key as "null".
     */
    public static String buildVoucherCodeRuleFindKey(Long orgId, String voucherStatus) {
        return key("voucherCodeRuleFind", orgId, voucherStatus);
    }

    public static String buildVoucherCodeRuleLegalityKey(Object codeRuleId) {
        return key("voucherCodeRuleLegality", codeRuleId);
    }

    public static String buildVoucherCodeRuleOnlyForSubmitKey(Object codeRuleId) {
        return key("voucherCodeRuleOnlyForSubmit", codeRuleId);
    }

    public static String buildVoucherOptionKey(String optionType, long orgId, long userId) {
        return key("voucherOption", optionType, orgId, userId);
    }

    /**
     * The id and number overloads use different names, so getAccountBookKey(1, 2) gives
     * "gl_thread_accountBook_1_2" while getAccountBookKey("1", "2") gives
     * "gl_thread_accountBookByNumber_1_2"; the two never share a value.
     */
    public static String getAccountBookKey(long orgId, long bookTypeId) {
        return key("accountBook", orgId, bookTypeId);
    }

    public static String getAccountBookKey(String orgNumber, String bookTypeNumber) {
        return key("accountBookByNumber", orgNumber, bookTypeNumber);
    }

    public static String getAllBookIdKey(long orgId) {
        return key("allBookId", orgId);
    }

    public static String getAllBookTypeIdKey(long orgId) {
        return key("allBookTypeId", orgId);
    }

    public static String getAllSuperiorOrgIdsOrderByLevelKey(long orgId) {
        return key("allSuperiorOrgIdsOrderByLevel", orgId);
    }

    public static String getAssgrRelaPKByOrgKey(Long orgId) {
        return key("assgrpRelaPKByOrg", orgId);
    }

    public static String getBookIdKey(long orgId, long bookTypeId) {
        return key("bookId", orgId, bookTypeId);
    }

    /**
     * Named "bookIdByNumber" for the same reason, apart from the id-based getBookIdKey.
     */
    public static String getBookIdKey(String orgNumber, String bookTypeNumber) {
        return key("bookIdByNumber", orgNumber, bookTypeNumber);
    }

    /**
     * The amount precision key of a currency.
     */
    public static String getCurrencyPrecisionKey(Long currencyId) {
        // Equal to the two-argument form with "amt": currency 7 gives
        // "gl_thread_currencyPrecision_7_amt".
        return getCurrencyPrecisionKey(currencyId, "amt");
    }

    /**
     * type "amt" for the amount precision, "pri" for the price precision.
     */
    public static String getCurrencyPrecisionKey(Long currencyId, String type) {
        return key("currencyPrecision", currencyId, type);
    }

    public static String getDefAccountBookIdKey(Long orgId) {
        return key("defAccountBookId", orgId);
    }

    public static String getDefBookIdKey(Long orgId) {
        return key("defBookId", orgId);
    }

    /**
     * The enable date enters in milliseconds, so two dates that differ by even one millisecond
     * give different keys.
     */
    public static String getEnableableAccountBookKey(long orgId, Date enableDate, long oldAccountTableId) {
        return key("enableableAccountBook", orgId, enableDate, oldAccountTableId);
    }

    /**
     * A separate name from the enableable key, so the same arguments never share one cached value.
     */
    public static String getDisableableAccountBookKey(long orgId, Date enableDate, long oldAccountTableId) {
        return key("disableableAccountBook", orgId, enableDate, oldAccountTableId);
    }
}
