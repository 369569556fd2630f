/*
 * Lays out report columns and prepares balance data sets for general-ledger reports. An instance
 * copies its display switches (foreign currency, reporting currency, quantity, price) from a
 * MulOrgQPRpt once at construction. getReportColumn shows, hides, freezes or hyperlinks known
 * columns in place. getColumnGroup appends debit and credit columns whose keys and currency
 * bindings follow those switches. Static helpers turn flex filter items into auxiliary-dimension
 * columns, restrict balances to an account level, and build default-valued empty rows.
 * addOtherFields appends currency, account-number, name-control-date and flex-org fields, ending
 * with addPersonalizeFields.
 */
package kd.fi.gl.report;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryReportDatasetBuilder;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.SubsiDiaryHelper;
import kd.sdk.annotation.SdkDeprecated;

public class ReportHelper {

    /**
     * Currency and unit column keys that createColumn binds to amount, price and quantity columns.
     */
    private static final String CUR_FOR = "curfor";
    private static final String CUR_LOCAL = "currencylocalid";
    private static final String CUR_RPT = "currencyrptid";
    private static final String MEASURE_UNIT = "measureunit";

    /**
     * Infixes and suffixes joined as prefix + side + kind to form column keys. For example, prefix
     * "p" gives "pdebitlocal" or "pcreditfor".
     */
    private static final String DEBIT = "debit";
    private static final String CREDIT = "credit";
    private static final String FOR = "for";
    private static final String LOCAL = "local";
    private static final String RPT = "rpt";

    /**
     * Caption labels are loaded from localized resources on each call, so they follow the current
     * language.
     */
    private static String getN_AMT() {
        return ResManager.loadKDString("金额", "ReportHelper_0", "fi-gl-report", new Object[0]);
    }
    private static String getN_DEBIT() {
        return ResManager.loadKDString("借方", "ReportHelper_1", "fi-gl-report", new Object[0]);
    }

    private static String getN_CREDIT() {
        return ResManager.loadKDString("贷方", "ReportHelper_2", "fi-gl-report", new Object[0]);
    }

    private static String getN_FOR() {
        return ResManager.loadKDString("原币", "ReportHelper_3", "fi-gl-report", new Object[0]);
    }

    private static String getN_LOCAL() {
        return ResManager.loadKDString("本位币", "ReportHelper_4", "fi-gl-report", new Object[0]);
    }

    private static String getN_RPT() {
        return ResManager.loadKDString("报告币", "ReportHelper_5", "fi-gl-report", new Object[0]);
    }
    private static final String QTY = "qty";

    private static String getN_QTY() {
        return ResManager.loadKDString("数量", "ReportHelper_6", "fi-gl-report", new Object[0]);
    }

    private static final String PRICE = "price";

    private static String getN_PRICE() {
        return ResManager.loadKDString("单价", "ReportHelper_7", "fi-gl-report", new Object[0]);
    }

    private boolean showFor;
    private boolean showRpt;
    private boolean showQty;
    /**
     * Only true when showQty is also true, as set in init.
     */
    private boolean showPrice;
    protected MulOrgQPRpt qParam;

    @SdkDeprecated
    public ReportHelper(MulOrgQPRpt param) {
        // Flags are copied once by init, so later changes to the param's switches do not reach
        // showFor, showRpt, showQty or showPrice, although qParam itself is still read directly by
        // other methods.
        this.qParam = param;
        init(param);
    }

    private void init(MulOrgQPRpt param) {
        this.showFor = param.isQueryCurrency();
        this.showRpt = param.isShowRpt();
        this.showQty = param.isShowQty();
        // Price columns depend on quantity columns: with quantity off, price is suppressed
        // whatever isShowPrice returns.
        this.showPrice = showQty && param.isShowPrice();
    }


    /**
     * Every element must be a ReportColumn because of the cast. Columns are indexed by field key,
     * keeping the first on duplicate keys, and are changed in place. The same list is returned.
     */
    public List<AbstractReportColumn> getReportColumn(List<AbstractReportColumn> columns) {
        Map<String, ReportColumn> columnMap =
                columns.stream().map(ReportColumn.class::cast).collect(Collectors.toMap(ReportColumn::getFieldKey,
                        column -> column, (original, current) -> original));
        // 处理核算维度可超链 - 科目 超链
        if (qParam.getOrgType() == OrgType.ENTITY && columnMap.containsKey("number")) {
            ReportColumn accountNumber = columnMap.get("number");
            accountNumber.setHyperlink(true);
        }


        // Both "currencyid" and "currency" keys get identical treatment, as do "orgid" and "org"
        // below.
        if (columnMap.containsKey("currencyid")) {
            setCurrencyField(columnMap, "currencyid");
        }
        if (columnMap.containsKey("currency")) {
            setCurrencyField(columnMap, "currency");
        }
        if (columnMap.containsKey("orgid")) {
            setOrgField(columnMap, "orgid");
        }
        if (columnMap.containsKey("org")) {
            setOrgField(columnMap, "org");
        }
        // The auxiliary column is shown, frozen and linked only when assist display is on;
        // otherwise it is hidden.
        if (columnMap.containsKey("assgrp")) {
            // 处理辅助
            ReportColumn assgrpField = columnMap.get("assgrp");
            if (qParam.isShowAssist()) {
                assgrpField.setHyperlink(true);
                assgrpField.setFreeze(true);
                assgrpField.setHide(false);
            } else {
                assgrpField.setHide(true);
            }
        }
        if (columnMap.containsKey("measureunit")) {
            // 处理计量单位
            ReportColumn measureField = columnMap.get("measureunit");
            // The measure unit column is visible only when quantities are shown.
            if (qParam.isShowQty()) {
                measureField.setFreeze(true);
                measureField.setHide(false);
            } else {
                measureField.setHide(true);
            }
        }
        return columns;
    }

    /**
     * The currency column is visible and frozen only when all currencies are queried; it is
     * additionally a hyperlink for the entity org type.
     */
    private void setCurrencyField(Map<String, ReportColumn> columnMap, String filedKey) {
        ReportColumn curField = columnMap.get(filedKey);
        if (qParam.isAllCurrency()) {
            if (qParam.getOrgType() == OrgType.ENTITY) {
                curField.setHyperlink(true);
            }
            curField.setFreeze(true);
            curField.setHide(false);
        } else {
            curField.setHide(true);
        }
    }

    private void setOrgField(Map<String, ReportColumn> columnMap, String filedKey) {
        ReportColumn orgField = columnMap.get(filedKey);
        // The org column is hidden for the entity org type or when org display is off; otherwise
        // it is visible, frozen and linked.
        if (qParam.getOrgType() == OrgType.ENTITY || !qParam.isShowOrg()) {
            orgField.setHide(true);
        } else {
            orgField.setHyperlink(true);
            orgField.setFreeze(true);
            orgField.setHide(false);
        }
    }


    /**
     * All debit columns are appended first, then all credit columns, to the same group, which is
     * mutated and returned.
     */
    protected ReportColumnGroup getColumnGroup(ReportColumnGroup group, String prefix) {
        // 借方/贷方
        helper(prefix, group, DEBIT);
        helper(prefix, group, CREDIT);
        return group;
    }

    /**
     * Per side the order is quantity, price, foreign, local, reporting. For example, with showQty
     * and showPrice on and showFor and showRpt off, prefix "x" yields xdebitqty, xdebitprice and
     * xdebitlocal, the last captioned with the amount label.
     */
    private void helper(String prefix, ReportColumnGroup group, String infix) {
        String localName;
        if (infix.equals(DEBIT)) {
            localName = getN_DEBIT();
        } else {
            localName = getN_CREDIT();
        }
        if (showQty) {
            ReportColumn qty =
                    createColumn(new LocaleString(localName + getN_QTY()), prefix + infix + QTY, QTY);
            group.getChildren().add(qty);
        }
        if (showPrice) {
            // The price column binds to the foreign currency when foreign amounts are shown and to
            // the local currency otherwise.
            ReportColumn price =
                    createColumn(new LocaleString(localName + getN_PRICE()), prefix + infix + PRICE, PRICE, showFor);
            group.getChildren().add(price);
        }
        if (showFor) {
            ReportColumn debitFor =
                    createColumn(new LocaleString(localName + getN_FOR()), prefix + infix + FOR,
                            "amount");
            group.getChildren().add(debitFor);
        }
        // The local column is always added. Its caption uses the plain amount label when no
        // foreign column sits beside it.
        ReportColumn debitLocal = createColumn(
                showFor ? new LocaleString(localName + getN_LOCAL()) : new LocaleString(localName + ReportHelper.getN_AMT()),
                prefix + infix + LOCAL, "amount");
        group.getChildren().add(debitLocal);
        if (showRpt) {
            ReportColumn debitRpt = createColumn(new LocaleString(localName + getN_RPT()),
                    prefix + infix + RPT, "amount");
            group.getChildren().add(debitRpt);
        }
    }

    /**
     * For amount columns the currency field is picked by key suffix, checking local, then rpt,
     * then for; a key matching none gets no currency field. Quantity columns bind the measure
     * unit. Price columns bind curfor or currencylocalid per showFor, and any other type gets no
     * binding.
     */
    public static ReportColumn createColumn(LocaleString caption, String fieldKey, String fieldType,
            boolean showFor) {
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        if ("amount".equals(fieldType)) {
            if (fieldKey.endsWith(LOCAL)) {
                column.setCurrencyField(CUR_LOCAL);
            } else if (fieldKey.endsWith(RPT)) {
                column.setCurrencyField(CUR_RPT);
            } else if (fieldKey.endsWith(FOR)) {
                column.setCurrencyField(CUR_FOR);
            }
        } else if (QTY.equals(fieldType)) {
            column.setMeasureUnitField(MEASURE_UNIT);
        } else if (PRICE.equals(fieldType)) {
            if (showFor) {
                column.setCurrencyField(CUR_FOR);
            } else {
                column.setCurrencyField(CUR_LOCAL);
            }
        }
        return column;
    }

    /**
     * Defaults showFor to true, so a price column built through this overload binds to curfor.
     */
    public static ReportColumn createColumn(LocaleString caption, String fieldKey, String fieldType) {
        return createColumn(caption, fieldKey, fieldType, true);
    }

    @SdkDeprecated
    public static List<Tuple<String, String>> buildAssTypenameList(ReportQueryParam reportQueryParam) {
        FilterInfo reportFilter = reportQueryParam.getFilter();
        List<String> flexFields =
                reportFilter.getFlexFilterItems().stream().map(FilterItemInfo::getPropName).collect(Collectors.toList());
        Map<String, FlexProperty> flexPropertyMap = FlexUtils.batchGetFlexProperty(flexFields.toArray(new String[0]));
        // 核算维度的 Column
        return flexFields.stream().map(flexField -> {
            String assistEntityId = "";
            FlexProperty flexProperty = flexPropertyMap.get(flexField);
            switch (AssistValueType.getTypeEnum(flexProperty.getValueType())) {
                case baseData:
                    assistEntityId = flexProperty.getValueSource();
                    break;
                case assistData:
                    assistEntityId = "bos_assistantdata_detail";
                    break;
                default:
                    break;
            }
            String name = flexProperty.getName().getLocaleValue();
            // Without a display property the name is shown.
            if (!StringUtils.isNotEmpty(flexProperty.getDisplayProp())) {
                return (new Tuple<>(name, assistEntityId + ",name"));
            }
            // dispprop is read from the "disp" object of the JSON display property. Code "3"
            // yields two display props, which buildAssColumn splits into a number and a name
            // column.
            String dispProp = JSONObject.parseObject(flexProperty.getDisplayProp())
                    .getJSONObject("disp").getString("dispprop");
            switch (dispProp) {
                case "1":
                    return new Tuple<>(name, assistEntityId + ",number");
                case "3":
                    return new Tuple<>(name, assistEntityId + ",name,number");
                case "4":
                    return new Tuple<>(name, assistEntityId + ",longnumber");
                case "5":
                    return new Tuple<>(name, assistEntityId + ",fullname");
                default:
                    return new Tuple<>(name, assistEntityId + ",name");
            }
        }).collect(Collectors.toList());
    }

    @SdkDeprecated
    public static List<AbstractReportColumn> buildAssColumn(List<Tuple<String, String>> assTypeNames,
            String treeAlias) {
        List<AbstractReportColumn> list = new ArrayList<>(16);
        for (int i = 0; i < assTypeNames.size(); i++) {
            // The first dimension uses "assval" and "assvalname", and later ones append their
            // index, e.g. "assval1" and "assvalname1".
            String assVal = i == 0 ? "assval" : "assval" + i;
            String assValName = i == 0 ? "assvalname" : "assvalname" + i;
            String entityId = assTypeNames.get(i).item2;
            String columnCaption = assTypeNames.get(i).item1;
            // An empty part before the first comma (no entity) produces a plain text column in the
            // else branch.
            String[] splitArray = entityId.split(",");
            ReportColumn column;
            if (StringUtils.isNotEmpty(splitArray[0])) {
                String columnType =
                        "bos_assistantdata_detail".equals(splitArray[0]) ? "assistant"
                                : "basedata";
                // Two parts give one column with the listed display prop. Three parts give a
                // frozen number column plus a name column bound to the same assval key. Any other
                // count shows the name.
                switch (splitArray.length) {
                    case 2:
                        // 核算项体系、新旧类似枚举类型
                        column = createColumn(new LocaleString(columnCaption), assVal, columnType);
                        column.setEntityId(splitArray[0]);
                        column.setDisplayProp(splitArray[1]);
                        SubsiDiaryHelper.initFieldProperty(column);
                        break;
                    // 基础资料处理多字段问题
                    case 3:
                        column = createColumn(
                                new LocaleString(
                                        String.format(ResManager.loadKDString("%s编码", "AssistBalHelper_11", "fi-gl-report"),
                                                columnCaption)), assVal, columnType);
                        column.setEntityId(splitArray[0]);
                        column.setDisplayProp("number");
                        column.setFreeze(true);
                        // The number column is hidden when its key matches treeAlias.
                        if (assVal.equals(treeAlias) && treeAlias != null) {
                            column.setHide(true);
                        }
                        SubsiDiaryHelper.initFieldProperty(column);
                        list.add(column);
                        column = ReportColumn.createBaseDataPropColumn(assValName, assVal, "name");
                        column.setCaption(new LocaleString(assTypeNames.get(i).item1));
                        break;
                    default:
                        column = createColumn(new LocaleString(columnCaption), assVal, columnType);
                        column.setEntityId(splitArray[0]);
                        column.setDisplayProp("name");
                        SubsiDiaryHelper.initFieldProperty(column);
                }
                // In the three-part case this applies to the name column, which is hidden when
                // assVal, not its own key, matches treeAlias.
                column.setFreeze(true);
                if (assVal.equals(treeAlias)) {
                    column.setHide(true);
                }
                list.add(column);
            } else {
                column = createColumn(new LocaleString(columnCaption), assVal, "text");
                column.setFreeze(true);
                list.add(column);
            }
        }
        return list;
    }

    /**
     * Hidden base-data column keyed flexorgid, matching the flexorgid field that
     * addPersonalizeFields adds to the data set.
     */
    public static ReportColumn createFlexOrgidColumn() {
        ReportColumn flexorgidColumn;
        flexorgidColumn = new ReportColumn();
        flexorgidColumn.setHide(true);
        flexorgidColumn.setFieldKey("flexorgid");
        flexorgidColumn.setEntityId("bos_org");
        flexorgidColumn.setCaption(new LocaleString(ResManager.loadKDString("核算组织", "ReportHelper_8", "fi-gl-report")));
        flexorgidColumn.setFieldType("basedata");
        return flexorgidColumn;
    }

    public static boolean getLevelFilter() {
        // Reads a boolean system parameter, defaulting to true when unset.
        return BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.report.account.level.filter", true);
    }

    /**
     * 按照科目级次过滤数据
     */
    public static DataSet filterLevel(DataSet balanceDataSet, FilterInfo filterInfo, Tuple<String, String> joinField,
            Long orgId) {
        // The data set is returned unchanged when there is no account filter, the level parameter
        // is off, or leaf accounts are requested. Otherwise the selected account numbers are used
        // to fetch accounts for the end period, org and account table. Accounts are kept at level
        // at most accountlevel, and an inner join on joinField (balance column item1, account
        // column item2) drops balances of other accounts while keeping only the balance columns.
        boolean showLeafAccount = filterInfo.getBoolean("showleafaccount");
        FilterItemInfo itemInfo = filterInfo.getFilterItem("account");
        if (itemInfo == null || itemInfo.getValue() == null || !ReportHelper.getLevelFilter() || showLeafAccount) {
            return balanceDataSet;
        } else {
            List<DynamicObject> value = (List<DynamicObject>) itemInfo.getValue();
            if (value != null) {
                Set<String> numberSet = new HashSet<>(value.size());
                for (DynamicObject dyn : value) {
                    numberSet.add(dyn.getString("number"));
                }
                DataSet accountDataSet = AccountUtils.getAllLeafAcct(numberSet, filterInfo.getLong("endperiod"), orgId,
                        filterInfo.getLong("accounttable"));
                // accountlevel must parse as an integer, or Integer.valueOf throws.
                accountDataSet = accountDataSet.filter("level <=" + Integer.valueOf(filterInfo.getString("accountlevel")));
                balanceDataSet = balanceDataSet.join(accountDataSet, JoinType.INNER).on(joinField.item1, joinField.item2)
                        .select(ReportUtils.getDataSetCols(balanceDataSet).toArray(new String[0]), null).finish();
            }
        }
        return balanceDataSet;
    }

    public static BigDecimal adapterNonBigDecimal(Object value) {
        // Null becomes zero. Other non-BigDecimal values are parsed from toString, e.g. Integer 5
        // gives 5 and "1.50" gives 1.50; non-numeric text throws NumberFormatException.
        if (null == value) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /**
     * The period map is built for the end period only, and the end date of that period becomes the
     * constant namectrldate column.
     */
    public DataSet addPersonalizeFields(DataSet rawDs) {
        //增加命名辅助属性维度控制日期
        Map<Long, SubsidiaryPeriod> periodMap =
                SubsidiaryReportDatasetBuilder.initPeriodMap(Long.valueOf(qParam.getEndPeriod()), Long.valueOf(qParam.getEndPeriod()));
        // Requires the map to contain the end period, or getEnddate is called on null.
        Date nameCtrlDate = periodMap.get(qParam.getEndPeriod()).getEnddate();
        rawDs = rawDs.addField(DateUtils.getYearMonthDayFuncStr(nameCtrlDate), "namectrldate");
        Field[] fields = rawDs.getRowMeta().getFields();
        boolean isShowOrgField = Arrays.stream(fields).anyMatch(x -> x.getAlias().equals("org"));
        // flexorgid copies the org column only when the data set has it and org display is on;
        // otherwise every row gets the first selected org id as a constant, so getOrgs must not be
        // empty.
        if (!isShowOrgField || !qParam.isShowOrg()) {
            rawDs = rawDs.addField(String.valueOf(qParam.getOrgs().get(0)), "flexorgid");
        }else {
            rawDs = rawDs.addField("org", "flexorgid");
        }
        return rawDs;
    }

    public DataSet addOtherFields(DataSet balanceDataSet) {
        // 增加本位币字段
        balanceDataSet = qParam.addCurLocal("org", balanceDataSet);

        if (qParam.isShowRpt()) {
            // Concatenating with "" turns the reporting currency id into a constant expression
            // shared by every row.
            balanceDataSet = balanceDataSet.addField(qParam.getCurRpt() + "", "currencyrptid");
        }
        // 科目处理
        balanceDataSet = balanceDataSet.addField("account", "accountnumber");

        // 增加命名辅助属性维度字段
        balanceDataSet = addPersonalizeFields(balanceDataSet);
        return balanceDataSet;
    }

    /**
     * Defaults are looked up by lowercased field name, so keys in defaultValue must be lowercase.
     * Fields with no default and a type not listed (e.g. dates) stay null. For fields Org(Long),
     * Name(String), Amt(BigDecimal) and defaults {"org": 100L}, the row is [100L, "", 0].
     */
    public static Object[] gainEmptyRow(RowMeta rowMeta, Map<String, Object> defaultValue) {
        Object[] value = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < rowMeta.getFields().length; i++) {
            Field field = rowMeta.getFields()[i];
            final String name = field.getName().toLowerCase();
            if (defaultValue.containsKey(name)) {
                value[i] = defaultValue.get(name);
            } else {
                DataType dataType = field.getDataType();
                if (dataType instanceof LongType) {
                    value[i] = 0L;
                } else if (dataType instanceof IntegerType) {
                    value[i] = 0;
                } else if (dataType instanceof BigDecimalType) {
                    value[i] = BigDecimal.ZERO;
                } else if (dataType instanceof StringType) {
                    value[i] = "";
                } else if (dataType instanceof BooleanType) {
                    value[i] = false;
                }
            }
        }

        return value;
    }

}
