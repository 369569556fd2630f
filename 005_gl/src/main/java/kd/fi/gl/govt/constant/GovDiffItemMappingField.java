/*
 * Field and entity key names for the difference item mapping entity gl_diffitemmapping, used as
 * string constants in place of literals.
 */
package kd.fi.gl.govt.constant;

public class GovDiffItemMappingField {

    public static final String ENTITY = "gl_diffitemmapping";
    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String LONG_NUMBER = "longnumber";
    public static final String NAME = "name";
    public static final String ORG = "org";
    public static final String CREATE_ORG = "createorg";
    public static final String USE_ORG = "useorg";
    public static final String ACCOUNT_TABLE = "accounttable";
    public static final String CTRL_STRATEGY = "ctrlstrategy";
    /**
     * The difference item is stored under the key "group", not under a name that matches the
     * constant.
     */
    public static final String DIFF_ITEM = "group";
    public static final String CHECK_ACC= "checkacc";//核对科目
    public static final String DIFF_ACC= "diffacc";//差异科目
    public static final String DIFF_ITEM_TYPE = "diffitemtype";
    public static final String DIFF_DIRECTION = "diffdirection";
    /**
     * These two keys use a camel-case form, unlike the lower-case field keys above.
     */
    public static final String CK_ACCOUNT_TABLE = "ListFilterAccountTableId";
    public static final String CK_DIFF_ITEM = "ListFilterDiffItemId";
}
