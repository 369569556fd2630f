package kd.fi.gl.formplugin.voucher.list.enums;

/**
 * Why the voucher list is queried; decides which context enhancers run.
 */
public enum QueryType {
    /**
     * VoucherQueryFactory treats a null query type like SEARCH.
     */
    SEARCH,
    EXPORT,
    SELECT_ALL,
    GET_REAL_COUNT,
    GET_BILL_DATA_COUNT,
    GET_SUMMARY_RESULTS
}
