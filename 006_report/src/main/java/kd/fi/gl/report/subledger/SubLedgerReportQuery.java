/*
 * Holds the query settings for the subsidiary ledger report. From the report parameters and the
 * chosen sort entries, it builds the row layout and the grouping and summed fields for the daily,
 * period, year and opening-period subtotals. It also fixes the voucher display limit. initQueryIds
 * must run before the id getters or getAcctIdOnLevel are used, since it fills the account id to
 * master id map they read. The account level conversion and the voucher type cache are created on
 * first use and then reused.
 */
package kd.fi.gl.report.subledger;

import com.google.common.cache.LoadingCache;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.enums.SubLedgerSortFieldEnum;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.AbstractAccReportQuery;
import kd.fi.gl.report.common.DataSchema;
import kd.fi.gl.util.GLUtil;

/**
 * 明细账专用 报表查询变量类
 */
public class SubLedgerReportQuery extends AbstractAccReportQuery {

    private RowMeta rowMeta;
    private SubLedgerOutPutIndex opIndex;
    private DataSchema dailySchema;
    private DataSchema periodSchema;
    private DataSchema yearSchema;
    private List<Object> sortEntry;
    private DataSchema beginPeriodSchema;
    private DynamicObject selObj;
    /**
     * Group keys for daily subtotals. They match grp plus bookeddate, placed before rowindex.
     */
    private final String[] dailyGrp;
    private final String[] grp;
    private Boolean isSelectedAccount;

    public SubLedgerReportQuery(QueryParamRpt qpRpt, List<Object> sortEntry) {
        super(qpRpt, false);
        List<String> comAssistKeys = qpRpt.getCommonAssistsForGroup();
        // Example: with common assists a and b and assist sums shown, dailyGrp becomes org, a, b,
        // account, currency, period, bookeddatestr, rowtype, bookeddate, rowindex.
        this.dailyGrp = addComAssistFields(comAssistKeys, 1, "org", "account", "currency", "period",
                "bookeddatestr", "rowtype", "bookeddate", "rowindex");
        this.grp = addComAssistFields(comAssistKeys, 1, "org", "account", "currency", "period",
                "bookeddatestr", "rowtype", "rowindex");
        this.sortEntry = sortEntry;
        // The row layout must exist before initSumSchema, because every schema is built from
        // getRowMeta.
        this.rowMeta = initRowMeta();
        this.opIndex = new SubLedgerOutPutIndex(this);
        initSumSchema();
        // A filter value above zero is used as given; zero or a negative value falls back to
        // 100000. Without the filter property, the value comes from a bill parameter that defaults
        // to 100000.
        if (qpRpt.getFilterInfo().containProp("voucherdisplaylimit")) {
            int displayLimit = qpRpt.getFilterInfo().getInt("voucherdisplaylimit");
            this.voucherDisplayLimit = displayLimit > 0 ? displayLimit : 100000;
        } else {
            this.voucherDisplayLimit = BillParamUtil.getIntegerValue("83bfebc8000017ac",
                    "fi.gl.report.subledger.voucherdisplaylimit", 100000);
        }
    }

    /**
     * 新增核算维度字段
     *
     * @param comAssists 核算维度
     * @param comAssistAt 核算维度插入的位置
     * @param fields 基础字段
     */
    private String[] addComAssistFields(List<String> comAssists, int comAssistAt, String... fields) {
        List<String> collect = Stream.of(fields).collect(Collectors.toList());
        // Inserting at the same index in reverse keeps the assists in their own order. For a and b
        // at index 1, b goes in first and a then lands in front of it, giving org, a, b, account.
        if (qpRpt.isShowComAssistSum()) {
            // 新增核算维度分录合计，倒序添加
            for (int i = comAssists.size() - 1; i >= 0; i--) {
                collect.add(comAssistAt, comAssists.get(i));
            }
        }
        return collect.toArray(new String[0]);
    }

    private void initSumSchema() {
        // The period, year and opening-period schemas use the same grp keys, each built by its own
        // getSchema call.
        dailySchema = getSchemaDaily();
        periodSchema = getSchema();
        yearSchema = getSchema();
        beginPeriodSchema = getSchema();

    }

    private DataSchema getSchemaDaily() {
        return getDataSchema(dailyGrp, getSumBy());

    }

    /**
     * 添加计量单位参与分组排序
     *
     * @param munGrp 已有分组依据
     * @return 带计量单位的分组依据
     */
    private String[] addMeasureunit(String[] munGrp) {
        List<String> grpList = new ArrayList<>(Arrays.asList(munGrp));
        // Applies only when quantity summing is on. The unit is appended after all other keys.
        if (qpRpt.isShowSumQty()) {
            // 日期、年初、期间汇总时，添加计量单位维度进行分组
            grpList.add("measureunit");
        }
        return grpList.toArray(new String[0]);
    }

    private DataSchema getSchema() {
        return getDataSchema(grp, getSumBy());
    }

    /**
     * Each template field expands to the debit, credit and end fields of one kind. Example: with
     * foreign currency and report currency on and quantity off, the string holds debitfor,
     * creditfor, endfor, debitlocal, creditlocal, endlocal, debitrpt, creditrpt, endrpt before
     * count is added.
     */
    protected String[] getSumBy() {
        //初始化数量金额字段
        String sumByStr = "";
        if (qpRpt.isQueryCurrency()) {
            //外币
            sumByStr = sumByStr + "," + getAmountField().replace("#", "for");
        }
        //本位币
        sumByStr = sumByStr + "," + getAmountField().replace("#", "local");

        //报告币
        if (qpRpt.isShowRpt()) {
            sumByStr = sumByStr + "," + getAmountField().replace("#", "rpt");
        }
        //数量
        if (qpRpt.isShowSumQty()) {
            // 方案控制按数量汇总
            sumByStr = sumByStr + "," + getAmountField().replace("#", "qty");
        }

        //计数
        List<String> sumBys = Arrays.stream(sumByStr.split(",")).collect(Collectors.toList());
        sumBys.add("count");
        return sumBys.toArray(new String[0]);
    }

    private String getAmountField() {
        return "debit#,credit#,end#";
    }

    protected DataSchema getDataSchema(String[] groupBy, String[] sumBy) {

        // The measure unit is added to every group list here, so daily and other schemas all get
        // it when quantity summing is on.
        return DataSchema.getDataSchema(addMeasureunit(groupBy), sumBy, this.getRowMeta());

    }

    private RowMeta initRowMeta() {

        // Fields keep the insertion order below. Optional fields appear only when their switch in
        // the report parameters is on.
        List<Field> fieldList = new ArrayList<>(16);
        //核算组织
        fieldList.add(new Field("org", DataType.LongType));
        // 核算维度分录合计字段，插入org之后
        qpRpt.getCommonAssists().forEach(commonAssist ->
                fieldList.add(new Field(commonAssist.key, DataType.LongType)));
        //科目
        fieldList.add(new Field("account", DataType.LongType));
        //记账日期
        fieldList.add(new Field("bookeddate", DataType.DateType));
        //记账日期字符串
        fieldList.add(new Field("bookeddatestr", DataType.StringType));
        //业务日期
        fieldList.add(new Field("bizdate", DataType.DateType));
        //凭证字号
        fieldList.add(new Field("voucherno", DataType.StringType));
        //汇率
        fieldList.add(new Field("localrate", DataType.BigDecimalType));
        //摘要
        fieldList.add(new Field("desc", DataType.StringType));
        //行类型
        fieldList.add(new Field("rowtype", DataType.StringType));
        //行索引
        fieldList.add(new Field("rowindex", DataType.StringType));
        //凭证表id
        fieldList.add(new Field("voucherid", DataType.LongType));
        //凭证分录id
        fieldList.add(new Field("fentryid", DataType.LongType));
        //方向
        fieldList.add(new Field("entrydc", DataType.StringType));

        //币别
        if (qpRpt.isQueryCurrency()) {
            fieldList.add(new Field("currency", DataType.LongType));
        }
        //辅助属性
        if (qpRpt.isShowAssist()) {
            fieldList.add(new Field("assgrp", DataType.LongType));
        }
        //计量单位
        if (qpRpt.isShowQty()) {
            fieldList.add(new Field("measureunit", DataType.LongType));
        }

        //本位币
        fieldList.add(new Field("debitlocal", DataType.BigDecimalType));
        fieldList.add(new Field("creditlocal", DataType.BigDecimalType));
        fieldList.add(new Field("endlocal", DataType.BigDecimalType));
        //外币
        if (qpRpt.isQueryCurrency()) {
            fieldList.add(new Field("debitfor", DataType.BigDecimalType));
            fieldList.add(new Field("creditfor", DataType.BigDecimalType));
            fieldList.add(new Field("endfor", DataType.BigDecimalType));
        }
        //数量
        if (qpRpt.isShowQty()) {
            fieldList.add(new Field("debitqty", DataType.BigDecimalType));
            fieldList.add(new Field("creditqty", DataType.BigDecimalType));
            fieldList.add(new Field("endqty", DataType.BigDecimalType));
        }
        //外键
        if (qpRpt.isBindDescassgrp()) {
            fieldList.add(new Field("descassgrp", DataType.LongType));
            fieldList.add(new Field("descflexes", DataType.LongType));
        }


        //分录业务日期
        if (GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled()) {
            fieldList.add(new Field("ebizdate", DataType.DateType));
        }

        //单价
        if (qpRpt.isShowPrice()) {
            fieldList.add(new Field("debitprice", DataType.BigDecimalType));
            fieldList.add(new Field("creditprice", DataType.BigDecimalType));
            fieldList.add(new Field("endprice", DataType.BigDecimalType));
        }
        //报告币
        if (qpRpt.isShowRpt()) {
            fieldList.add(new Field("debitrpt", DataType.BigDecimalType));
            fieldList.add(new Field("creditrpt", DataType.BigDecimalType));
            fieldList.add(new Field("endrpt", DataType.BigDecimalType));
        }
        //期间
        fieldList.add(new Field("period", DataType.LongType));
        //对方科目
        if (qpRpt.isShowOpAccount()) {
            fieldList.add(new Field("opaccount", DataType.LongType));
            fieldList.add(new Field("opassgrp", DataType.LongType));
        }

        fieldList.add(new Field("accountseq", DataType.IntegerType));

        fieldList.add(new Field("vtnumber", DataType.StringType));

        fieldList.add(new Field("billno", DataType.StringType));

        fieldList.add(new Field("nozero", DataType.StringType));
        fieldList.add(new Field("count", DataType.StringType));


        //根据选择的排序字段，动态添加
        MainEntityType voucherEntityType = MetadataServiceHelper.getDataEntityType("gl_voucher");
        Map<String, IDataEntityProperty> allFields = voucherEntityType.getAllFields();
        if (sortEntry != null && !sortEntry.isEmpty()) {
            for (Object obj : sortEntry) {
                DynamicObject sortentry = (DynamicObject) obj;
                String fieldName = sortentry.getString("fieldcombo");
                if (SubLedgerSortFieldEnum.isIn(fieldName)) {
                    continue;
                }

                // Cutting the first 8 characters drops "entries" and the one character after it,
                // leaving the bare entry field name.
                if (fieldName.startsWith("entries")) {
                    fieldName = fieldName.substring(8);
                }
                // Base data properties (DynamicObject) are stored as long ids. A property type not
                // listed below adds no field.
                Class<?> fieldClass = allFields.get(fieldName).getPropertyType();
                if (fieldClass == String.class) {
                    fieldList.add(new Field(fieldName, DataType.StringType));
                } else if ((fieldClass == long.class) || (fieldClass == DynamicObject.class)) {
                    fieldList.add(new Field(fieldName, DataType.LongType));
                } else if (fieldClass == Integer.class) {
                    fieldList.add(new Field(fieldName, DataType.IntegerType));
                } else if (fieldClass == BigDecimal.class) {
                    fieldList.add(new Field(fieldName, DataType.BigDecimalType));
                } else if (fieldClass == Date.class) {
                    fieldList.add(new Field(fieldName, DataType.DateType));
                } else if (fieldClass == Boolean.class) {
                    fieldList.add(new Field(fieldName, DataType.BooleanType));
                }

            }
        }
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public SubLedgerOutPutIndex getOutPutIndex() {
        return opIndex;
    }

    public DataSchema getDailySchema() {
        return dailySchema;
    }

    public DataSchema getPeriodSchema() {
        return periodSchema;
    }

    public DataSchema getYearSchema() {
        return yearSchema;
    }


    public DataSchema getBeginPeriodSchema() {
        return beginPeriodSchema;
    }

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public List<Object> getSortEntry() {
        return sortEntry;
    }

    public DynamicObject getSelObj() {
        return selObj;
    }

    public void setSelObj(DynamicObject selObj) {
        this.selObj = selObj;
    }

    public boolean isSelectedAccount() {
        // Holds the value set by the last initQueryIds call.
        return this.isSelectedAccount;
    }

    // 历史期间范围内，所有要查询的科目ID
    private Set<Long> mids = null;
    /**
     * Historical account ids, kept as the key set of acctID2MIDMap.
     */
    private Set<Long> ids = null;
    // 扣除损益时，本年首期至开始期间内所有要查询的科目ID
    private Set<Long> plAcctIds = null;
    // 历史期间范围内，所有查询的科目ID==>以及对应的科目MID
    private Map<Long, Long> acctID2MIDMap;

    // 按科目级次换算科目ID
    private IAccountLevelTransfer accountLevelTransfer;

    /**
     * Created on first use by getVchTypeCache.
     */
    private LoadingCache<Long, DynamicObject> vchTypeCache;
    /**
     * Upper limit on displayed vouchers, fixed once in the constructor.
     */
    public final int voucherDisplayLimit;


    /**
     * 初始化要查询的科目ID及其主ID
     */
    public void initQueryIds(boolean isExportAll, Object selectedObj) {
        // Each call replaces the map, so ids from an earlier call are discarded.
        acctID2MIDMap = new HashMap<>(128);

        Set<String> acctLongNums = new HashSet<>(16);
        Set<String> selectedLongNums = new HashSet<>(16);
        DynamicObjectCollection acctColl = qpRpt.getFilterInfo().getDynamicObjectCollection("account");
        if (acctColl != null) {
            acctColl.forEach(acct -> selectedLongNums.add(acct.getString("longnumber")));
        }
        // When exporting all, only the accounts selected in the filter are used. If none are
        // selected, the long number set stays empty.
        if (isExportAll) {
            acctLongNums = selectedLongNums;
        } else {
            // 按长编码前缀匹配当前科目与已选科目
            String queryAcctLongNum = ((DynamicObject) selectedObj).getString("longnumber");
            if (selectedLongNums.isEmpty()) {
                acctLongNums.add(queryAcctLongNum);
            } else {
                for (String selectedLongNum : selectedLongNums) {
                    if (selectedLongNum.startsWith(queryAcctLongNum)) {
                        acctLongNums.add(selectedLongNum);
                    }
                    if (queryAcctLongNum.startsWith(selectedLongNum)) {
                        acctLongNums.add(queryAcctLongNum);
                    }
                }
            }
        }
        // 非全部导出或已选科目时，按选定科目查询
        isSelectedAccount = !(isExportAll && CollectionUtils.isEmpty(acctColl));
        // Each returned row gives a historical account id and its master id. A repeated id keeps
        // the last master id read.
        RptAccountServiceHelper.queryHistoryAccountData(qpRpt.getAllEntityOrgs(), qpRpt.getAccountTable(),
                qpRpt.getStartPeriod(), qpRpt.getEndPeriod(), "a.fid, a.fmasterid", acctLongNums,
                null).forEach(r -> {
                    Long l = acctID2MIDMap.put(r.getLong(0), r.getLong(1));
                });
        // When profit and loss is deducted, account ids are also resolved from the first period of
        // the start period's year up to the start period.
        if (qpRpt.isSubstractPL()) {
            plAcctIds = new HashSet<>(128);
            RptAccountServiceHelper.queryHistoryAccountData(qpRpt.getAllEntityOrgs(),
                    qpRpt.getAccountTable(), PeriodUtil.getCurYearMinPeriod(qpRpt.getStartPeriod()).getLong("id"), qpRpt.getStartPeriod(),
                    "a.fid", acctLongNums, null).forEach(r -> plAcctIds.add(r.getLong(0)));
        }
        // ids is a live view of the map's keys. mids holds each distinct master id once.
        ids = acctID2MIDMap.keySet();
        mids = new HashSet<>(acctID2MIDMap.values());
    }

    public Set<Long> getAllQueryMids() {
        return mids;
    }

    public Set<Long> getAllQueryIds() {
        return ids;
    }

    public Set<Long> getAllPlAcctIds() {
        return plAcctIds;
    }

    public Long getAcctIdOnLevel(Long orgID, Long acctID) {
        // The account id is first mapped to its master id; the level transfer then receives the
        // org and that master id.
        return getAccountLevelTransfer().transfer(orgID, acctID2MIDMap.get(acctID));
    }

    public void setAccountLevelTransfer(DynamicObject selectedAcct) {
        // A null account leaves the existing transfer, or the lazy default, in place.
        if (selectedAcct != null) {
            this.accountLevelTransfer = new DefaultAccountLevelTransfer(selectedAcct.getLong("id"));
        }
    }

    public IAccountLevelTransfer getAccountLevelTransfer() {
        if (accountLevelTransfer == null) {
            // Default transfer built from the account table, end period and account level when no
            // account has been set.
            this.accountLevelTransfer = new AccountLevelTransferLazy(qpRpt.getAccountTable(), qpRpt.getEndPeriod(), qpRpt.getAccountLevel());
        }
        return this.accountLevelTransfer;
    }

    public LoadingCache<Long, DynamicObject> getVchTypeCache() {
        if (vchTypeCache == null) {
            // Loads the name and number of voucher types on demand. The base data filter limits
            // them to the report's orgs.
            this.vchTypeCache = GLUtil.getDyoLoadingCache("gl_vouchertype", "name, number", 500L,
                    // 只查询核算组织相关凭证字。
                    new QFilter[]{BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", qpRpt.getOrgs(), true)});
        }
        return vchTypeCache;
    }

    /**
     * Stays -1 until a size is set through setVchDataSetSize.
     */
    private int vchDataSetSize = -1;

    public int getVchDataSetSize() {
        return vchDataSetSize;
    }

    public void setVchDataSetSize(int vchDataSetSize) {
        this.vchDataSetSize = vchDataSetSize;
    }
}
