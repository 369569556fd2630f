package kd.fi.gl.report.accbalance.v2.model;

/**
 * Kind of a row in the account balance report.
 */
public enum RowType {
    /** a balance row as queried */
    DEFAULT,
    /** sum of the detail (assist or sub-org) rows of one group */
    DETAIL_SUMMARY,
    /** sum of one account */
    ACCT_SUMMARY,
    /** sum of one currency */
    CURR_SUMMARY,
    /** sum of one org */
    ORG_SUMMARY,
    /** grand total */
    TOTAL;
}
