/*
 * String keys for the account balance form's fields, which AccBalProcessRowDataHelper uses to fill
 * or blank columns on each report row.
 */
package kd.fi.gl.report.accbalance.v2;

/**
 *  科目余额表表单字段标识
 */
public class BalanceFormKey {

    public final static String  ACCOUNT_NUMBER = "accountnumber";
    public final static String NUMBER = "number";
    public final static String NAME = "name";
    public final static String ORG = "org";
    public final static String CUR_FOR = "curfor";
    public final static String ORG_NAME = "orgname";
    public final static String CURRENCY = "currencyid";
    public final static String LOCAL_CURR = "currencylocalid";
    public final static String ROWTYPE = "rowtype";
    public final static String FORG_NAME = "forgname";
}
