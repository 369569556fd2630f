/*
 * String keys for values shared during a general-ledger report export. A producer stores a value
 * under one of these names and the converters read it back, either through Context.query or from
 * ReportQueryParam's custom parameter map. The readers cast each value to their expected type
 * without checking it, so both sides must agree on the value type for every key.
 */
package kd.fi.gl.report.export.constant;

/**
 *
 * 导出时通用的常量字段
 *
 */
public class ContextKey {

    /**
     * Output使用：rowmeta类型
     */
    public static final String ROW_META = "rowMeta";
    /**
     * 查询条件对象
     */
    public static final String FILTER_INFO = "filterInfo";

    /**
     * Read by the converters as a List<String> of row column names; each name is looked up in the
     * row and paired with its value in the flex tuple.
     */
    public static final String FLEX_FIELD_NAMES = "flexFieldNames";
    public static final String ACCOUNT_NAME_FIELD = "accountNameField";
    /**
     * 周期维度的数据
     */
    public static final String PERIOD_MAP = "periodMap";
    /**
     * 列index集合
     */
    public static final String COLINDEX_MAP = "colIndexMap";
    /**
     * 组织科目借贷方向集合
     */
    public static final String ORG_ACCOUNTDC_MAP = "orgAccountdcMap";

    /**
     * Read as a Map<Long, String> from organization id to the name put on the row.
     */
    public static final String ORGNAME_MAP = "orgnameMap";

    /**
     * Read as a Map<Long, Long> from organization id to the base currency id; PeriodBeginConverter
     * also uses it as the currency id when the filter asks for base currency.
     */
    public static final String ORG_CURLOCAL_MAP = "orgCurLocalMap";

    public static final String ORG_BOOKSTARTPERIOD_MAP = "orgBookStartPeriodMap";

    /**
     * Read as a Tuple of two Map<Long, String> keyed by voucher type id: item1 is put in front of
     * the bill number, and item2 becomes the type number.
     */
    public static final String VOUCHERTYPE_MAP = "vouchertypeMap";
    /**
     * 异步导出URL
     */
    public static final String DOWNLOAD_URL = "downloadUrl";
    /**
     * 加载行数
     */
    public static final String TOTAL_COUNT = "totalCount";
    /**
     * 加载合计行数
     */
    public static final String TOTAL_SUBTOTAL = "totalSubtotal";
    /**
     * 查询对象
     */
    public static final String QPARAM = "qParam";
    /**
     * 名称停用日期
     */
    public static final String NAME_CTRL_DATE = "nameCtrlDate";
    /**
     * 辅助核算多列行数
     */
    public static final String COM_ASSIST_COUNT = "comAssistCount";

    /**
     * 自定义字段
     */
    public static final String CUS_VOUCHER_FIELDS = "cusVoucherFields";
    /**
     * 查询数据集，非建模对象
     */
    public static final String FINAL_DATASET_BATCH = "finalDataSetBatch";
    /**
     * 查询字段集合
     */
    public static final String FINAL_FIELDS = "finalFields";
    /**
     * 凭证查询是否绑定描述辅助项
     */
    public static final String BIND_DESCASSGRP = "bindDescAssgrp";
    /**
     * 元数据表对应的字段key
     */
    public static final String COM_ASSIST_KEYS = "comAssistKeys";

    public static final String BAL_COM_ASSIST = "balComAssist";
    /**
     * 查询辅助核算结果集
     */
    public static final String ASSIST_FILTER_ENTRIES = "assistFilterEntries";
}
