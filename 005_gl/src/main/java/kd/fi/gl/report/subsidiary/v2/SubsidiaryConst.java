/*
 * Holds the property names that the subsidiary ledger row handlers read from and write to on each
 * report row.
 */
package kd.fi.gl.report.subsidiary.v2;

/**
 * These values are used directly as DynamicObject property keys. Some are also joined with a
 * dotted suffix, as in BASE_CURRENCY + ".priceprecision" or PERIOD + ".enddate". Changing a value
 * therefore changes which row property every handler touches. ENDQTY and ENDPRICE serve both
 * opening and closing rows.
 */
public class SubsidiaryConst {

    /**
     * 报价币
     */
    public static final String PRICE_CURRENCY = "pricecurrency";

    /**
     * 币别
     */
    public static final String CURRENCYCOLUMN = "currencycolumn";

    /**
     * 本位币
     */
    public static final String BASE_CURRENCY = "basecurrency";

    /**
     * 汇率
     */
    public static final String LOCALRATE = "localrate";

    /**
     * 计量单位
     */
    public static final String MEASUREUNIT = "measureunit";

    /**
     * 方向
     */
    public static final String DC = "dc";

    /**
     * 凭证ID
     */
    public static final String VOUCHERID = "voucherid";

    /**
     * 分录ID
     */
    public static final String FENTRYID = "fentryid";

    /**
     * 科目编码
     */
    public static final String ACCOUNTNUMBER = "accountnumber";

    /**
     * 科目名称
     */
    public static final String ACCOUNTNAME = "accountname";

    /**
     * 科目ID
     */
    public static final String ACCOUNT_ID = "accountid";

    /**
     * 会计期间
     */
    public static final String PERIOD = "period";

    /**
     * 日期 用于排序
     */
    public static final String DATEFIELD = "datefield";

    /**
     * 业务日期
     */
    public static final String BIZDATE = "bizdate";

    /**
     * 凭证字号
     */
    public static final String VOUCHERNUMBER = "vouchernumber";

    /**
     * 摘要
     */
    public static final String DESC = "desc";

    /**
     * 借方发生额
     */
    public static final String DEBITFOR = "debitfor";

    /**
     * 贷方发生额
     */
    public static final String CREDITFOR = "creditfor";

    /**
     * 余额
     */
    public static final String ENDFOR = "endfor";

    /**
     * 本位币借方金额
     */
    public static final String DEBITLOCAL = "debitlocal";

    /**
     * 本位币贷方金额
     */
    public static final String CREDITLOCAL = "creditlocal";

    /**
     * 本位币期末余额
     */
    public static final String ENDLOCAL = "endlocal";

    /**
     * 借方数量
     */
    public static final String DEBITQTY = "debitqty";

    /**
     * 贷方数量
     */
    public static final String CREDITQTY = "creditqty";

    /**
     * 期初期末数量
     */
    public static final String ENDQTY = "endqty";

    /**
     * 行类型
     */
    public static final String ROWTYPE = "rowtype";

    /**
     * 借方单价
     */
    public static final String DEBITPRICE = "debitprice";

    /**
     * 贷方单价
     */
    public static final String CREDITPRICE = "creditprice";

    /**
     * 期初期末单价
     */
    public static final String ENDPRICE = "endprice";
}
