/*
 * Builds a multi-column ledger report from a saved scheme. Voucher, opening-balance and
 * year-to-date amounts are split into one amount column per chosen account or per chosen assist
 * value, on the debit side and the credit side. query calls init first, which loads the scheme and
 * fills the column maps held in fields. The three source data sets are then joined to
 * assist-accounting rows, spread into columns, unioned and ordered, trimmed of all-zero columns
 * and given account subtotals. getColumns reads the same maps to build the header, so the header
 * matches whatever the maps hold when it runs.
 */
package kd.fi.gl.report;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.common.MulColAccountInfo;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.GLUtil;

/**
 * Rows are told apart by the datatype column: 0 is the opening balance, 1 a voucher, 2 the period
 * total and 3 the year-to-date total. getResult orders each period's rows in that sequence.
 */
public class MultColAccountRptPlugin extends AbstractReportListDataPlugin {

    private static final Log LOG = LogFactory.getLog(MultColAccountRptPlugin.class);

    private static final String ORI                = "ori";
    private static final String ENTRYENTITY        = "entryentity";
    private static final String VALUE              = "value";
    private static final String FIELDNAME          = "fieldname";
    private static final int    _2                 = 2;
    private static final String ASSISTHG           = "assisthg";
    private static final String CREDIT             = "credit";
    private static final String DEBIT              = "debit";
    private static final String AMOUNTBAL          = "amountbal";
    private static final String EDESCRIPTION       = "edescription";
    private static final String CURRENCYID         = "currencyid";
    private static final String ASSGRP             = "assgrp";
    private static final String YEARCREDIT         = "yearcredit";
    private static final String YEARDEBIT          = "yeardebit";
    private static final String BOOKEDDATE         = "bookeddate";
    private static final String BILLNO             = "billno";
    private static final String DATATYPE           = "datatype";
    private static final String ASSVAL             = "assval";
    private static final String ACCOUNT            = "account";
    private static final String PERIOD             = "period";
    private static final String FOR                = "for";
    private static final String LOCAL              = "local";
    private static final String CREDITTOTAL        = "credittotal";
    private static final String DEBITTOTAL         = "debittotal";
    /**
     * The gl_multcol_scheme record loaded in init; its currency, type, fieldname and entryentity
     * drive every later query. In assist mode it is reloaded once, after the value property's base
     * entity has been changed.
     */
    private DynamicObject       scheme;
    /**
     * Maps each debit-side data column key to its caption; it is a LinkedHashMap, so the header
     * keeps registration order. dealWithZeroAmountColumns removes keys from it to hide columns.
     */
    private Map<String, String> debitColKeyAndNameMap;
    private Map<String, String> creditColKeyAndNameMap;
    /**
     * Every data column key of both sides, in registration order; used as sum fields, select
     * fields and in the non-zero voucher filter.
     */
    private List<String>        multColKeys;

    // 明细辅助资料|科目 和 所属列ID 映射
    private Map<Long, Long> detailIdAndColIdMap;

    /**
     * Prefixes of assist-value column keys, followed by the entry's running index, e.g. fd_0 or
     * fc_3; account columns take their keys from MulColAccountInfo instead.
     */
    private static final String COLKEY_DEBITFIELD  = "fd_";
    private static final String COLKEY_CREDITFIELD = "fc_";

    /**
     * Maps an owner id (account id or assist masterid) to its column key. There is one key per id
     * and side, so a duplicate entry adds no second column.
     */
    private Map<Long, String> debitIdAndColKeyMap;
    private Map<Long, String> creditIdAndColKeyMap;

    /**
     * Set in init; it decides which header builder, join field and subtotal step apply.
     */
    private boolean        isMultColAccount;
    /**
     * Leaf account ids that restrict both the balance query and the voucher query.
     */
    private Set<Long>      accountIds;
    private MulOrgQPRpt    qParam;

    // 科目分组集合
    private List<MulColAccountInfo> debitTreeAccountInfos;
    /**
     * Root nodes of the debit and credit account trees built by buildAccountColumnEntryMap; they
     * are only filled in account mode and are read by the header and subtotal builders.
     */
    private List<MulColAccountInfo> creditTreeAccountInfos;

    // 辅助核算过滤集合 key:flexfield value:Tuple<辅助资料类型, 过滤值>
    private Map<String, Tuple2<String, Set<Object>>> assistMap = new LinkedHashMap<>(); 
    /**
     * Cached assist-group set from queryAssistGroupSet or queryAssgrpDataSet; once it is set,
     * either method returns it without querying again.
     */
    private DataSet assgrpSet;
    // 辅助核算资料基础资料表
    private static final String ASSIST_DB = "gl_assist_bd";
    // 辅助核算资料非基础资料表
    private static final String ASSIST_TXT= "gl_assist_txt";
    
    private static final String ASSIST_TYPE = "bd_asstacttype";
    
    // 辅助核算资料类型,非基础资料
    private static final String TYPE_TXT = "type_txt";
    // 辅助核算资料类型,字符主键的基础资料
    private static final String TYPE_BASE_STRING = "type_base_str";
    
    /**
     * Assist type backed by base data with a non-string key; only this type is read from
     * gl_assist_bd, and the other two types come from gl_assist_txt.
     */
    private static final String TYPE_BASE_LONG = "type_base_long";
    
    /**
     * Scheme currency value that selects local-currency amounts (the local fields and
     * qParam.getCurLocal()) instead of a single foreign currency.
     */
    private static final String BASECURRENCY_ID = "0";

    /**
     * Suffix of subtotal column keys for parent accounts; a node with key k gets the column
     * k_subtotal.
     */
    private static final String SUBTOTALENDSWITH= "_subtotal";
    
    // 借方分组列
    private static final String DEBIT_GROUP = "debitgroup";
    
    // 贷方分组列
    private static final String CREDIT_GROUP = "creditgroup";

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Appends the debit and credit groups to the framework's columns; a side whose column map
        // is empty gets no group at all.
        if (isMultColAccount) {
            addAccountColumns(columns);
        } else {
            addAssgrpColumns(columns);
        }
        // 返回定制后的动态列集合
        return columns;
    }

    /**
     * Account mode: each side gets a total column first, then one nested group per tree root,
     * recursing through parent nodes down to leaf columns.
     */
    private void addAccountColumns(List<AbstractReportColumn> columns) {
        if (debitColKeyAndNameMap.size() > 0) {
            ReportColumnGroup group = new ReportColumnGroup();
            group.setCaption(new LocaleString(ResManager.loadKDString("借方", "MultColAccountRptPlugin_0", "fi-gl-report", new Object[0])));
            group.setFieldKey(DEBIT_GROUP);
            columns.add(group);
            ReportColumn amtCol = createColumn(new LocaleString(ResManager.loadKDString("合计", "MultColAccountRptPlugin_1", "fi-gl-report", new Object[0])), DEBITTOTAL, "amount", Boolean.FALSE);
            group.getChildren().add(amtCol);

            for (MulColAccountInfo accountInfo : debitTreeAccountInfos) {
                createColumnGroupRecurrence(group, accountInfo);
            }
        }
        if (creditColKeyAndNameMap.size() > 0) {
            ReportColumnGroup group = new ReportColumnGroup();
            group.setCaption(new LocaleString(ResManager.loadKDString("贷方", "MultColAccountRptPlugin_2", "fi-gl-report", new Object[0])));
            group.setFieldKey(CREDIT_GROUP);
            columns.add(group);
            ReportColumn amtCol = createColumn(new LocaleString(ResManager.loadKDString("合计", "MultColAccountRptPlugin_1", "fi-gl-report", new Object[0])), CREDITTOTAL, "amount", Boolean.FALSE);
            group.getChildren().add(amtCol);

            for (MulColAccountInfo accountInfo : creditTreeAccountInfos) {
                createColumnGroupRecurrence(group, accountInfo);
            }
        }
    }

    /**
     * Assist mode: flat groups, each with one total column plus one column per map entry in
     * insertion order.
     */
    private void addAssgrpColumns(List<AbstractReportColumn> columns) {
        if (debitColKeyAndNameMap.size() > 0) {
            ReportColumnGroup debitGroup = createColumnGroup(debitColKeyAndNameMap, new LocaleString(ResManager.loadKDString("借方", "MultColAccountRptPlugin_0", "fi-gl-report", new Object[0])), DEBITTOTAL);
            debitGroup.setFieldKey(DEBIT_GROUP);
            columns.add(debitGroup);
        }
        if (creditColKeyAndNameMap.size() > 0) {
            ReportColumnGroup creditGroup = createColumnGroup(creditColKeyAndNameMap, new LocaleString(ResManager.loadKDString("贷方", "MultColAccountRptPlugin_2", "fi-gl-report", new Object[0])), CREDITTOTAL);
            creditGroup.setFieldKey(CREDIT_GROUP);
            columns.add(creditGroup);
        }
    }

    @Override
    public DataSet query(ReportQueryParam param, Object arg) throws Throwable {
        try {
            // Order matters: init must run first, because every later step reads the scheme, maps
            // and qParam it sets. Any exception is logged and rethrown as a system-error
            // KDBizException.
            init(param);
            // 期初余额
            DataSet beginBalSet = queryBeginBalanceSet();
            // 本年累计
            DataSet ytdSet = queryYtdBalanceSet();
            // 凭证明细
            DataSet vchSet = queryVoucher(param);
            
            // 合并辅助核算资料
            JoinAssgrpResult tplSet = joinAssgrpDataSet(vchSet,beginBalSet,ytdSet);
            
            // 合并结果集
            DataSet resultSet = getResult(tplSet);

            // 处理本期发生金额全为0的辅助资料多列
            dealWithZeroAmountColumns(resultSet);

            // Subtotals are added after the zero-column pass. That pass only edits the name maps,
            // so the subtotal expressions still find every leaf column in the data.
            DataSet dataSet = buildAccountColSubTotal(resultSet);
            // Extension processing runs on the full set before the row cap is applied.
            return topDataSet(ReportDsExtProcessHelper.doExtProcess(param, dataSet, "gl_rpt_multcolumnaccount"));
        } catch (Exception e) {// NOSONAR
            LOG.error(e.getMessage(), e);
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }
    
    private DataSet topDataSet(DataSet dataSet) {
        
        // Row cap read from a bill parameter, with 100000 passed as the default.
        int topQuerySize = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.multcolaccount.query.size", 100000);
        return dataSet.top(topQuerySize);
    }
    
    private DataSet buildAccountColSubTotal(DataSet dSet) {
        // Only account mode has subtotals. Each parent node yields one computed column whose
        // expression adds up its children's columns.
        if (!isMultColAccount) {
            return dSet;
        }
        List<Tuple<String, String>> debitSubTotalList = new ArrayList<>();
        List<Tuple<String, String>> creditSubTotalList = new ArrayList<>();
        for (MulColAccountInfo info : debitTreeAccountInfos) {
            buildAccountSubTotalExpRecurrence(info, debitSubTotalList, creditSubTotalList);
        }
        for (MulColAccountInfo info : creditTreeAccountInfos) {
            buildAccountSubTotalExpRecurrence(info, debitSubTotalList, creditSubTotalList);
        }
        // Expressions were collected parent before child, so walking backwards adds the deepest
        // subtotals first, and a parent's expression can refer to child _subtotal columns that
        // already exist. Example: A has a leaf child b and a child C, and C has a leaf d. The list
        // is [A_subtotal=b+C_subtotal, C_subtotal=d], so C_subtotal is added first, then
        // A_subtotal.
        for (int i = debitSubTotalList.size() - 1; i >= 0; i--) {
            Tuple<String, String> expression = debitSubTotalList.get(i);
            // item2 is the expression and item1 is the new column's name.
            dSet = dSet.addField(expression.item2, expression.item1);
        }
        for (int i = creditSubTotalList.size() - 1; i >= 0; i--) {
            Tuple<String, String> expression = creditSubTotalList.get(i);
            dSet = dSet.addField(expression.item2, expression.item1);
        }
        return dSet;
    }
    
    private void buildAccountSubTotalExpRecurrence(MulColAccountInfo accountInfo, List<Tuple<String, String>> debitSubTotalList, List<Tuple<String, String>> creditSubTotalList) {
        // Recursive, parent first. A parent's sum uses a child's own column when the child is a
        // leaf, and the child's _subtotal column when it has children. The target list is chosen
        // by the parent's direction, not by which tree is being walked.
        if (!accountInfo.hasChild()) {
            return;
        }
        List<String> colKeys = new ArrayList<>();
        List<MulColAccountInfo> childInfos = accountInfo.getChildAccounts();
        for (MulColAccountInfo childInfo : childInfos) {
            if (childInfo.hasChild()) {
                colKeys.add(childInfo.getColKey()+ SUBTOTALENDSWITH);
            } else {
                colKeys.add(childInfo.getColKey());
            }
        }
        if ("1".equals(accountInfo.getDC())) {
            debitSubTotalList.add(new Tuple<>(accountInfo.getColKey() + SUBTOTALENDSWITH, String.join("+", colKeys)));
        } else {
            creditSubTotalList.add(new Tuple<>(accountInfo.getColKey() + SUBTOTALENDSWITH, String.join("+", colKeys)));
        }
        for (MulColAccountInfo childInfo : childInfos) {
            buildAccountSubTotalExpRecurrence(childInfo, debitSubTotalList, creditSubTotalList);
        }
    }
    
    private void dealWithZeroAmountColumns(DataSet dSet) {
        // Runs only when zero amounts are to be hidden. Every data column starts as a candidate,
        // and any column that is non-zero on some voucher row (datatype 1) is dropped; opening,
        // period-total and year-to-date rows are not looked at.
        if (!qParam.isNoZeroAmount()) {
            return;
        }
        List<String> zeroAmountCols = new ArrayList<>();
        zeroAmountCols.addAll(multColKeys);
        // 只有本期发生额为0的需要删除,其余的保留
        try (DataSet tmpSet = dSet.copy().filter("datatype=1")) {
            while (tmpSet.hasNext()) {
                Row row = tmpSet.next();
                // Stops reading rows once every column has proved non-zero.
                if (zeroAmountCols.isEmpty()) {
                    break;
                }
                removeNoZeroColumns(zeroAmountCols, row);
            }
            // Removing the key from both maps is enough, because each key belongs to one side
            // only. The header builders then skip the column, while the data column stays in the
            // set.
            for (String zeroAmountCol : zeroAmountCols) {
                // 将本期发生额为0的列从Map中移除,等于从整个查询结果中移除这些列
                debitColKeyAndNameMap.remove(zeroAmountCol);
                creditColKeyAndNameMap.remove(zeroAmountCol);
            }
        }
    }
    
    private void removeNoZeroColumns(List<String> zeroAmountCols, Row row) {
        // Drops from the candidate list every column whose value in this row is not zero. Example:
        // candidates [fd_0, fc_1] and a row with fd_0=0 and fc_1=25 leave [fd_0].
        Iterator<String> iterator = zeroAmountCols.iterator();
        while (iterator.hasNext()) {
            String colKey = iterator.next();
            if (row.getBigDecimal(colKey).compareTo(BigDecimal.ZERO) != 0) {
                iterator.remove();
            }
        }
    }

    private DataSet queryYtdBalanceSet() {
        // Balance query with both start and end set to the start period; its yeardebit and
        // yearcredit seed the year-to-date rows.
        return queryBalDataSet(qParam.getStartPeriod(), qParam.getStartPeriod());
    }

    /**
     * @return 查询期初余额
     */
    private DataSet queryBeginBalanceSet() {
        // Balance query over the start-to-end period range; buildBeginBalMultColResult uses its
        // begin amount, split into begindebit and begincredit.
        return queryBalDataSet(qParam.getStartPeriod(), qParam.getEndPeriod());
    }

    private DataSet queryBalDataSet(Long startPeriod, Long endPeriod) {
        // Base currency reads the local amount fields; any other scheme currency reads the foreign
        // ones and limits the query to that currency id. Only accounts in accountIds are read, and
        // the orgs, book type and account table come from qParam.
        String currencyId = scheme.getString("currency");
        String endsWith = BASECURRENCY_ID.equals(currencyId) ? LOCAL : FOR;
        // With base currency this selects beginlocal begin, yeardebitlocal yeardebit and
        // yearcreditlocal yearcredit.
        String amountField = String.format("begin%s begin,yeardebit%s yeardebit,yearcredit%s yearcredit", endsWith, endsWith, endsWith);
        String selectFields = "account, account.dc dc,assgrp,currency currencyid," + amountField;
        QueryParam param = new QueryParam();
        if (!BASECURRENCY_ID.equals(currencyId)) {
            param.setCurrencyIds(new Long[] {Long.valueOf(currencyId)});
        }

        param.setAccountFilter(new QFilter("id", "in", accountIds));
        // 是否查询明细资料余额
        param.setOnlyLeafAcctBal(qParam.isShowLeafAccount());
        param.setZeroAmtNoDisplay(qParam.isNoZeroAmount());
        param.setZeroBalNoDisplay(qParam.isNoZeroBalance());
        param.setSubstractPL(qParam.isSubstractPL());
        // 是否只取末级科目的余额
        param.setOnlyLeafAcctBal(true);
        DataSet ds = BalanceQueryExecutor.getInstance().getBalance(selectFields, qParam.getFilteredChildOrg().toArray(new Long[0]), qParam.getBookType(), qParam.getAccountTable(), startPeriod, endPeriod, param);
        // Tags every row with the queried start period as a long literal, so later grouping and
        // ordering by period work even though the selected fields contain no period.
        ds = ds.addField("" + startPeriod + "L", "period");
        List<String> list = GLUtil.getDataSetCols(ds);
        list.remove("begin");
        // Splits the signed opening balance by sign: begin 250 gives begindebit 250 and
        // begincredit 0; begin -150 gives begindebit 0 and begincredit 150; begin 0 gives 0 for
        // both.
        list.add("case when begin>0 then begin else 0.0 end as begindebit");
        list.add("case when begin<0 then -1.0*begin else 0.0 end as begincredit");
        return ds.select(list.toArray(new String[0]));
    }

    private DataSet buildMultColResult(DataSet dataSet, String debitField, String creditField, List<String> groupFields, List<String> sumFields, List<String> selectRstFields) {
        // Shared spreader for all three source sets. It joins each row to its column owner (pid),
        // adds one amount column per data key, then groups, sums and keeps selectRstFields. The
        // join is INNER, so rows whose account or assist value has no entry in detailIdAndColIdMap
        // are dropped.
        List<Object[]> ids = new ArrayList<>(detailIdAndColIdMap.size());
        for (Map.Entry<Long, Long> entry : detailIdAndColIdMap.entrySet()) {
            ids.add(new Object[] {entry.getKey(), entry.getValue()});
        }
        // Rows of (detail id, owner id), built in memory from detailIdAndColIdMap.
        RowMeta meta = new RowMeta(new String[] {"id", "pid"}, new DataType[] {DataType.LongType, DataType.LongType});
        // 科目对应多列数据集
        DataSet parentIdSet = buildDataSet(ids, meta);
        // 关联列构建多列
        String joinFieldName = isMultColAccount ? ACCOUNT : ASSVAL;
        List<String> selectFields = GLUtil.getDataSetCols(dataSet);
        selectFields.add("pid");
        // The owner id is appended to the original columns as pid.
        dataSet = dataSet.join(parentIdSet, JoinType.INNER).on(joinFieldName, "id").select(selectFields.toArray(new String[0])).finish();
        dataSet = addMultColumn(dataSet, debitField, creditField);
        // 用科目分组合计计算结果
        DataSet dsTmpRst = MulOrgQPRpt.gainSumSet(dataSet, groupFields.toArray(new String[0]), sumFields.toArray(new String[0]));

        return dsTmpRst.select(selectRstFields.toArray(new String[0]));
    }
    
    /**
     * @param tplSet 三个结果集,包括期初余额,本期发生,本年累计
     */
    private DataSet getResult(JoinAssgrpResult tplSet) {

        // Year-to-date rows are derived from the per-period totals, so curPeriodSet is built first
        // and handed over as a copy; the set is used again in the union.
        DataSet vchSet      = tplSet.getVchSet();
        DataSet beginBalSet = tplSet.getBeginBalSet();
        DataSet ytdSet      = tplSet.getYtdSet();
        
        vchSet = buildVchMultColResult(vchSet);
        // 期初余额
        beginBalSet = buildBeginBalMultColResult(beginBalSet);

        List<Long> periods = GLUtil.getPeriodIds(qParam.getStartPeriod(), qParam.getEndPeriod());
        // 本期合计
        DataSet curPeriodSet = buildCurPeriodMultColResult(periods, vchSet.copy());
        // 本年累计
        ytdSet = buildYtdMultColResult(periods, ytdSet, curPeriodSet.copy());
        
        // The voucher set's column order is the template that every other part is selected into
        // before the union.
        List<String> colFields = GLUtil.getDataSetCols(vchSet);
        String[] selectFields = colFields.toArray(new String[0]);

        DataSet result = beginBalSet.select(selectFields).union(vchSet).union(curPeriodSet.select(selectFields));
        // ytdSet is null only when the period list is empty.
        if (Objects.nonNull(ytdSet)) {
            result = result.union(ytdSet.select(selectFields));
        }
        // Within one period, datatype 0 to 3 places the opening balance, vouchers, period total
        // and year-to-date in that order; vouchers are then sorted by bill number and booked date.
        result=result.orderBy(new String[] {PERIOD, DATATYPE, BILLNO, BOOKEDDATE});
        return result;
    }

    private DataSet buildCurPeriodMultColResult(List<Long> periods, DataSet vchSet) {
        // Builds one total row per period of the range from the voucher rows. Periods without
        // vouchers get a row with only period and currency filled, so each period still has a
        // total line.
        Map<Long,Object[]> map=new HashMap<>();
        Field[] fields = vchSet.getRowMeta().getFields();
        try (DataSet dsVch = vchSet.filter("datatype=1");) {
            for (Row row : dsVch) {
                sumPeriodAmount(map, fields, row);
            }
        }
 
        String currencyId = scheme.getString("currency");
        // Currency for those empty rows: the local currency from qParam when the scheme uses base
        // currency, otherwise the scheme currency id.
        Long curId = BASECURRENCY_ID.equals(currencyId) ? qParam.getCurLocal() : Long.parseLong(currencyId);
        for (Long period: periods) {
            Object[] entryObject = map.get(period);
            if (entryObject == null) {
                createNoPeriodAmountRow(map,fields, curId, period);
            }
        }
       
        DataSet curPeriodSet = buildDataSet(map.values(),vchSet.getRowMeta());
        List<String> selectFields = GLUtil.getDataSetCols(curPeriodSet);
        // Replaces the per-voucher description, datatype and bill number with datatype 2 and the
        // localized period-total text.
        selectFields.remove(EDESCRIPTION);
        selectFields.remove(DATATYPE);
        selectFields.remove(BILLNO);
        selectFields.add("2 datatype");
        selectFields.add(String.format("'%s' edescription", ResManager.loadKDString("本期合计", "MultColAccountRptPlugin_3", "fi-gl-report", new Object[0])));
        DataSet result = curPeriodSet.select(selectFields.toArray(new String[0]));
        return result.addNullField(new String[] {BOOKEDDATE, "dc", AMOUNTBAL,BILLNO});
    }

    /**
     * 为没有发生额的期间构造一行，只填期间和币别，其余字段为null
     * @param map 
     * @param fields
     * @param curId
     * @param period
     */
    private void createNoPeriodAmountRow(Map<Long, Object[]> map,Field[] fields, Long curId,Long period) {
        // Every column except period and currencyid stays null, amounts included.
        Object[] entryObject=new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getAlias().equals(PERIOD)) {
                entryObject[i]=period;
            }else if (fields[i].getAlias().equals(CURRENCYID)) {
                entryObject[i]=curId;
            }
        }
        map.put(period, entryObject);
    }

    /**
     * 根据每一期 汇总金额 
     * @param map
     * @param fields 
     * @param row
     */
    private void sumPeriodAmount(Map<Long,Object[]> map,Field[] fields,Row row) {
        Long period = row.getLong("period");
        Object[] entryObject = map.get(period);
        // The first row seen for a period is copied whole, so its non-decimal values (voucher id,
        // date, bill number) stand for the period; later rows only add into the BigDecimal
        // columns. Example: two rows of one period with debit 100 and 40 give a total row with
        // debit 140.
        if (entryObject == null) {
            entryObject = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                entryObject[i] = row.get(fields[i].getAlias());
            }
            map.put(period, entryObject);
        } else {
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].getDataType().equals(DataType.BigDecimalType)) {
                    // The stored value is parsed back from its text form before the row's amount
                    // is added.
                    BigDecimal amount = new BigDecimal(entryObject[i].toString());
                    entryObject[i] = amount.add(row.getBigDecimal(fields[i].getAlias()));
                }
            }
        }
    }

    /**
     * 本年累计 
     * @param periods 
     * @param ytdSet 
     * @param curPeriodSet 本期合计
     * @return ytdSet
     *       
     */
    private DataSet buildYtdMultColResult(List<Long> periods, DataSet ytdSet, DataSet curPeriodSet) {
        // First spreads the year-to-date balances into columns per period and currency, renaming
        // yeardebit and yearcredit to debit, credit and both totals. It then walks the periods:
        // the start period uses the balance row, and each later period adds its period-total row
        // to the previous running sum. Example: a start-period debit of 1000 and a next-period
        // total debit of 200 give 1200 on the next row.
        List<String> groupFields = new ArrayList<>();
        List<String> sumFields = new ArrayList<>();
        List<String> selectFields = new ArrayList<>();

        String debitField = YEARDEBIT;
        String creditField = YEARCREDIT;

        sumFields.add(debitField);
        sumFields.add(creditField);
        sumFields.addAll(multColKeys);

        groupFields.add(PERIOD);
        groupFields.add(CURRENCYID);

        selectFields.clear();
        selectFields.addAll(multColKeys);
        selectFields.addAll(groupFields);
        selectFields.add(String.format("'%s' edescription", ResManager.loadKDString("本年累计", "MultColAccountRptPlugin_4", "fi-gl-report", new Object[0])));
        selectFields.add(debitField + " debit");
        selectFields.add(creditField + " credit");
        selectFields.add(debitField + " debittotal");
        selectFields.add(creditField + " credittotal");
        

        ytdSet = buildMultColResult(ytdSet, debitField, creditField, groupFields, sumFields, selectFields);

        List<String> resultFields = new ArrayList<>(multColKeys.size());
        for(String key:multColKeys) {
            resultFields.add(key);
        }
        resultFields.add(String.format("'%s' edescription", ResManager.loadKDString("本年累计", "MultColAccountRptPlugin_4", "fi-gl-report", new Object[0])));
        resultFields.add(CURRENCYID);
        resultFields.add(DEBIT);
        resultFields.add(CREDIT);
        resultFields.add(DEBITTOTAL);
        resultFields.add(CREDITTOTAL);
        String[] arrResult = resultFields.toArray(new String[0]);

        // The second stage sums the renamed columns and groups by currency only; period is dropped
        // from the grouping and added back as a literal at each step.
        sumFields.clear();
        sumFields.add(DEBIT);
        sumFields.add(CREDIT);
        sumFields.add(DEBITTOTAL);
        sumFields.add(CREDITTOTAL);
        sumFields.addAll(multColKeys);
        groupFields.remove(PERIOD);

        Long startPeriodId = qParam.getStartPeriod();
        // Start-period running total, with a placeholder row when the balance query returned none
        // for that period.
        DataSet tmpYtdSet = getStartPeriodYtdSet(ytdSet, startPeriodId);
        
        DataSet resultSet = null;

        String[] ytdFields = GLUtil.getDataSetCols(ytdSet).toArray(new String[0]);
        // Year of the first period; it is 0 when there are no periods, in which case the loop does
        // nothing and null is returned.
        Long curYear = periods.isEmpty() ? 0L : GLUtil.getYear(periods.get(0));
        
        for(Long period: periods) {
            // The start period emits the balance-based row as it is and does not add curPeriodSet
            // for that period.
            if(period.equals(startPeriodId)) {
                resultSet = tmpYtdSet;
                continue;
            }
            Long periodYear = GLUtil.getYear(period);
            // On entering a new year the running set is filtered on period=-1, so accumulation
            // restarts from the new year's first period total.
            if(!periodYear.equals(curYear)) {
                tmpYtdSet = tmpYtdSet.filter("period=-1");
                curYear = periodYear;
            }
            DataSet tmpCurPSet = curPeriodSet.filter(PERIOD + "=" + period).select(ytdFields);
            // Running total plus this period's total row, summed per currency, then labelled with
            // this period.
            tmpYtdSet = tmpYtdSet.select(ytdFields).union(tmpCurPSet);
            tmpYtdSet = MulOrgQPRpt.gainSumSet(tmpYtdSet, groupFields.toArray(new String[0]), sumFields.toArray(new String[0]));
            tmpYtdSet = tmpYtdSet.select(arrResult).addField(period + "L", PERIOD);
            // Each period's row is appended to the result.
            resultSet = addCurPeriodAmountToYtd(tmpYtdSet, resultSet);           
        }
        if(resultSet != null) {
            // Marks all accumulated rows as datatype 3 and adds the voucher-only columns as nulls,
            // so the set lines up with the others in the union.
            resultSet = resultSet.addField("3", DATATYPE).addNullField(new String[] {"voucherid",BOOKEDDATE,BILLNO,"dc",AMOUNTBAL});
        }
        
        return resultSet;
    }
    
    /**
     * Returns the rows of ytdSet for the start period, or one placeholder row with that period,
     * the year-to-date text, dc "0" and the report currency, with all amounts null.
     */
    public DataSet getStartPeriodYtdSet(DataSet ytdSet, Long startPeriodId) {
        // 只有年初期间的本年累计，没有本期的。所以这里自己追加一条
        DataSet tmpYtdSet = ytdSet.filter(PERIOD + "=" + startPeriodId);
        DataSet tmpSet = tmpYtdSet.copy();

        // The count is taken on a copy, so tmpYtdSet is returned without having been read.
        if (tmpSet.count(PERIOD, true) <= 0) {
            Field[] fields = tmpSet.getRowMeta().getFields();
            List<Object[]> datas = new ArrayList<>();
            Object[] dataObject = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String field = fields[i].getAlias();
                if (PERIOD.equals(field)) {
                    dataObject[i] = startPeriodId;
                } else if (EDESCRIPTION.equals(field)) {
                    dataObject[i] = ResManager.loadKDString("本年累计", "MultColAccountRptPlugin_4", "fi-gl-report", new Object[0]);
                } else if ("dc".equals(field)) {
                    dataObject[i] = "0";
                } else if (CURRENCYID.equals(field)) {
                    String currencyId = scheme.getString("currency");
                    dataObject[i] = BASECURRENCY_ID.equals(currencyId) ? qParam.getCurLocal() : Long.parseLong(currencyId);
                }
            }
            datas.add(dataObject);
            tmpYtdSet = buildDataSet(datas, tmpSet.getRowMeta());
        }
        return tmpYtdSet;
    }
    
    public DataSet addCurPeriodAmountToYtd(DataSet tmpYtdSet, DataSet resultSet) {
        // Appends tmpYtdSet to resultSet, selected into resultSet's column order; when there is no
        // result yet, tmpYtdSet simply becomes the result.
        if (resultSet == null) {
            resultSet = tmpYtdSet;
        } else {
            List<String> rstSetFields = GLUtil.getDataSetCols(resultSet);
            resultSet = resultSet.union(tmpYtdSet.select(rstSetFields.toArray(new String[0])));
        }
        return resultSet;
    }

    /**
     * 本期发生 
     * @param vchSet 
     */
    private DataSet buildVchMultColResult(DataSet vchSet) {
        // Collapses voucher entries into one row per voucher, period, date, bill number,
        // description and currency. Two entries of one voucher with the same description become
        // one line with summed amounts and column values, and debittotal and credittotal hold that
        // summed debit and credit.
        List<String> groupFields = new ArrayList<>();
        List<String> sumFields = new ArrayList<>();
        List<String> selectFields = new ArrayList<>();

        String debitField = DEBIT;
        String creditField = CREDIT;

        sumFields.add(debitField);
        sumFields.add(creditField);
        sumFields.addAll(multColKeys);

        groupFields.add("voucherid");
        groupFields.add(PERIOD);
        groupFields.add(BOOKEDDATE);
        groupFields.add(BILLNO);
        groupFields.add(EDESCRIPTION);
        groupFields.add(CURRENCYID);

        selectFields.addAll(groupFields);
        // datatype 1 marks voucher rows.
        selectFields.add("1 datatype");
        selectFields.addAll(multColKeys);
        selectFields.add(String.format("%s debit", debitField));
        selectFields.add(String.format("%s debittotal", debitField));
        selectFields.add(String.format("%s credit", creditField));
        selectFields.add(String.format("%s credittotal", creditField));
        

        vchSet = buildMultColResult(vchSet, debitField, creditField, groupFields, sumFields, selectFields);

        // 过滤掉所有多列金额均为0的凭证行
        DataSet resultSet = vchSet.addNullField(new String[] {"dc", AMOUNTBAL});
        // With the keys fd_0 and fc_1 the filter is "fd_0<>0 or fc_1<>0", keeping rows that hit at
        // least one column; with no keys, no filter is applied.
        if (!multColKeys.isEmpty()) {
            int i = 0;
            StringBuilder sb = new StringBuilder();
            for(; i < multColKeys.size() - 1; i++) {
                sb.append(String.format("%s<>0 or ", multColKeys.get(i)));
            }
            sb.append(String.format("%s<>0", multColKeys.get(i)));
            resultSet = resultSet.filter(sb.toString());
        }
        return resultSet;
    }

    /**
     * 期初余额 
     * @param beginBalSet 
     */
    private DataSet buildBeginBalMultColResult(DataSet beginBalSet) {
        // Opening-balance rows per period and currency: debit and credit are 0, the totals hold
        // begindebit and begincredit, and dc and amountbal give the net side and size. Example:
        // 800 against 300 gives dc 1 and amountbal 500; 200 against 450 gives dc -1 and amountbal
        // 250; equal sides give dc 0 and amountbal 0.
        List<String> groupFields = new ArrayList<>();
        List<String> sumFields = new ArrayList<>();
        List<String> selectFields = new ArrayList<>();

        String debitField = "begindebit";
        String creditField = "begincredit";

        sumFields.add(debitField);
        sumFields.add(creditField);
        sumFields.addAll(multColKeys);

        groupFields.add(PERIOD);
        groupFields.add(CURRENCYID);

        selectFields.clear();
        selectFields.addAll(groupFields);
        // datatype 0 marks opening rows.
        selectFields.add("0 datatype");
        // 初始余额要命名为[期初余额]，不能用字典项名称
        selectFields.add(String.format("'%s' edescription", ResManager.loadKDString("期初余额", "MultColAccountRptPlugin_5", "fi-gl-report", new Object[0])));
        selectFields.add("0 debit");
        selectFields.add("0 credit");
        selectFields.add(debitField + " debittotal");
        selectFields.add(creditField + " credittotal");
        selectFields.add("case when begindebit-begincredit >0 then 1 when  begindebit-begincredit <0 then -1 else 0 end dc");
        selectFields.add("case when begindebit-begincredit >0 then begindebit-begincredit else begincredit-begindebit end amountbal");
        selectFields.addAll(multColKeys);
        
        beginBalSet = buildMultColResult(beginBalSet, debitField, creditField, groupFields, sumFields, selectFields);
        // Voucher-only columns are added as nulls so the set fits the union layout.
        beginBalSet = beginBalSet.addNullField(new String[] {"voucherid",BOOKEDDATE,BILLNO});
        // 期初数据集为空时补一行期初余额

        DataSet tmpSet = beginBalSet.copy();
        // When no opening row is left, one row is built with the start period, the opening-balance
        // text and dc "0", so the report still starts with an opening line; its amounts are null.
        // The count runs on a copy.
        if (tmpSet.count(DATATYPE, true) <= 0) {
            Field[] fields = tmpSet.getRowMeta().getFields();
            List<Object[]> datas = new ArrayList<>();
            Object[] dataObject = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String field = fields[i].getAlias();
                if (PERIOD.equals(field)) {
                    dataObject[i] = qParam.getStartPeriod();
                } else if (EDESCRIPTION.equals(field)) {
                    dataObject[i] = ResManager.loadKDString("期初余额", "MultColAccountRptPlugin_5", "fi-gl-report", new Object[0]);
                } else if ("dc".equals(field)) {
                    dataObject[i] = "0";
                }
            }
            datas.add(dataObject);
            beginBalSet = buildDataSet(datas, tmpSet.getRowMeta());
        }
        return beginBalSet;
    }

    private DataSet addMultColumn(DataSet dSet, String debitField, String creditField) {
        // Adds one column per data key, holding the net amount of rows owned by that key and 0
        // elsewhere. Debit columns take debit minus credit; credit columns take credit minus
        // debit. Example: a row with pid 101, debit 500 and credit 200 gives 300 in a debit column
        // keyed by 101, -300 in a credit column keyed by 101, and 0 in every other column.
        List<String> fields = GLUtil.getDataSetCols(dSet);

        for (Map.Entry<Long, String> entry : debitIdAndColKeyMap.entrySet()) {
            String debitAmtSql = String.format("case when pid= %s then %s + -1*%s else 0 end", entry.getKey(), debitField, creditField);
            fields.add(String.format("%s %s", debitAmtSql, entry.getValue()));
        }
        for (Map.Entry<Long, String> entry : creditIdAndColKeyMap.entrySet()) {
            String creditAmtSql = String.format("case when pid= %s then %s + -1*%s else 0 end ", entry.getKey(), creditField, debitField);
            fields.add(String.format("%s %s", creditAmtSql, entry.getValue()));
        }
        return dSet.select(fields.toArray(new String[0]));
    }

    private DataSet buildDataSet(Collection<Object[]> entrys, RowMeta rowMeta) {
        // Wraps in-memory rows in an Algo data set with the given row layout.
        return Algo.create(this.getClass().getName()).createDataSet(entrys.iterator(), rowMeta);
    }
    
    /**
     * @param vchSet
     * @param beginBalSet
     * @param ytdSet
     * @return 合并辅助资料,按辅助资料分列时附加辅助资料值字段assval作为映射的key
     */
    private JoinAssgrpResult joinAssgrpDataSet(DataSet vchSet,DataSet beginBalSet,DataSet ytdSet) {
        // Account mode only filters by the form's assist filters and keeps the original columns.
        // Assist mode also carries assval, so buildMultColResult can match rows to columns. Both
        // use INNER joins on assgrp = assisthg, so rows without a matching assist group are
        // dropped; when no assist set comes back, the three sets pass through unchanged.
        if (isMultColAccount) {
            // 按科目分列时，只用辅助核算过滤
            DataSet tmpAssgrpSet = queryAssistGroupSet();
            if (tmpAssgrpSet != null) {
                List<String> vchFields = GLUtil.getDataSetCols(vchSet);
                vchSet = vchSet.join(tmpAssgrpSet, JoinType.INNER).on(ASSGRP, ASSISTHG).select(vchFields.toArray(new String[0])).finish();
                
                List<String> balFields = GLUtil.getDataSetCols(beginBalSet);
                beginBalSet = beginBalSet.join(tmpAssgrpSet, JoinType.INNER).on(ASSGRP, ASSISTHG).select(balFields.toArray(new String[0])).finish();

                List<String> ytdFields = GLUtil.getDataSetCols(ytdSet);
                ytdSet = ytdSet.join(tmpAssgrpSet, JoinType.INNER).on(ASSGRP, ASSISTHG).select(ytdFields.toArray(new String[0])).finish();
            }
        } else {
            DataSet tmpAssgrpSet = queryAssgrpDataSet();
            if (tmpAssgrpSet != null) {
                // 关联辅助资料的时候需要加上值用于作为映射的key(科目,期间数据集原来没有)
                List<String> vchFields = GLUtil.getDataSetCols(vchSet);
                vchFields.add(ASSVAL);
                vchSet = vchSet.join(tmpAssgrpSet, JoinType.INNER).on(ASSGRP, ASSISTHG).select(vchFields.toArray(new String[0])).finish();
                
                List<String> balFields = GLUtil.getDataSetCols(beginBalSet);
                balFields.add(ASSVAL);
                beginBalSet = beginBalSet.join(tmpAssgrpSet, JoinType.INNER).on(ASSGRP, ASSISTHG).select(balFields.toArray(new String[0])).finish();

                List<String> ytdFields = GLUtil.getDataSetCols(ytdSet);
                ytdFields.add(ASSVAL);
                ytdSet = ytdSet.join(tmpAssgrpSet, JoinType.INNER).on(ASSGRP, ASSISTHG).select(ytdFields.toArray(new String[0])).finish();
            }
        }
        
        return new JoinAssgrpResult(vchSet,beginBalSet,ytdSet);
    }
    
    /**
     * @return 查询所有辅助核算
     */
    private DataSet queryAssistGroupSet() {
        // Returns null when the form has no assist filters, so no join happens.
        if (assistMap.isEmpty()) {
            return null;
        }
        if (assgrpSet != null) {
            return assgrpSet;
        }
        List<DataSet> dsList = new ArrayList<>(assistMap.size());
        for (Map.Entry<String, Tuple2<String, Set<Object>>> entry : assistMap.entrySet()) {
            DataSet ds;
            String flexfield = entry.getKey();
            Tuple2<String, Set<Object>> tuple2 = entry.getValue();
            // Only long-key base data is read from gl_assist_bd; text and string-key types come
            // from gl_assist_txt.
            if (TYPE_BASE_LONG.equals(tuple2.t1)) {
                ds = queryAssistSet(flexfield, tuple2.t2, ASSIST_DB);
            } else {
                ds = queryAssistSet(flexfield, tuple2.t2, ASSIST_TXT);
            }
            dsList.add(ds);
        }
        DataSet ds = dsList.get(0);
        List<String> fieldList = new ArrayList<>();
        fieldList.add(ASSISTHG);
        fieldList.add(ASSVAL);
        // Each further filter is INNER-joined on the assist group, so only groups that meet every
        // filter remain; each filter's value is kept as assval1, assval2 and so on. Example:
        // filters on two types keep the groups holding a matching value of both, with the columns
        // assisthg, assval and assval1.
        if (dsList.size() >= 2) {
            List<String> list = new ArrayList<>(dsList.size());
            for (int i = 1; i < dsList.size(); i++) {
                list.clear();
                list.add("assval assval" + i);
                ds = ds.join(dsList.get(i), JoinType.INNER).on(ASSISTHG, ASSISTHG).select(fieldList.toArray(new String[0]), list.toArray(new String[0])).finish();
                fieldList.add(ASSVAL + i);
            }
        }
        assgrpSet = ds;
        return ds;
    }

    /**
     * @param parentGroup
     * @param accountInfo 递归科目信息 构建多列分组
     */
    private void createColumnGroupRecurrence(ReportColumnGroup parentGroup, MulColAccountInfo accountInfo) {
        // Parent nodes become a group headed by a "<name> subtotal" column keyed colKey_subtotal,
        // followed by their children. Leaves become a column only while their key is still in
        // their side's name map, so columns removed by dealWithZeroAmountColumns disappear here. A
        // parent group is kept even when all of its leaves are gone.
        if (accountInfo.hasChild()) {
            ReportColumnGroup group = new ReportColumnGroup();
            group.setCaption(new LocaleString(accountInfo.getName()));
            group.setFieldKey(accountInfo.getColKey());
            parentGroup.getChildren().add(group);
            ReportColumn amtCol = createColumn(new LocaleString(String.format(ResManager.loadKDString("%s小计", "MultColAccountRptPlugin_6", "fi-gl-report", new Object[0]), group.getCaption()+" ")), group.getFieldKey()+SUBTOTALENDSWITH, "amount", Boolean.FALSE);

            group.getChildren().add(amtCol);
            for (MulColAccountInfo childInfo : accountInfo.getChildAccounts()) {
                createColumnGroupRecurrence(group, childInfo);
            }
        } else {
            String dc = accountInfo.getDC();
            Map<String, String> map = "1".equals(dc) ? debitColKeyAndNameMap : creditColKeyAndNameMap;
            String name = map.get(accountInfo.getColKey());
            if (name != null) {
                ReportColumn column = createColumn(new LocaleString(accountInfo.getName()), accountInfo.getColKey(), "amount", Boolean.FALSE);
                parentGroup.getChildren().add(column);
            }
        }
    }

    private ReportColumnGroup createColumnGroup(Map<String, String> map, LocaleString groupCaption, String totalFieldKey) {
        // The total column comes first, then one column per map entry in map order.
        ReportColumnGroup group = new ReportColumnGroup();
        group.setCaption(groupCaption);
        ReportColumn amtCol = createColumn(new LocaleString(ResManager.loadKDString("合计", "MultColAccountRptPlugin_1", "fi-gl-report", new Object[0])), totalFieldKey, "amount", Boolean.FALSE);
        group.getChildren().add(amtCol);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String colName = entry.getValue();
            String colKey = entry.getKey();
            amtCol = createColumn(new LocaleString(colName), colKey, "amount", Boolean.FALSE);
            group.getChildren().add(amtCol);
        }
        return group;
    }

    private ReportColumn createColumn(LocaleString caption, String fieldKey, String fieldType, Boolean hyperLink) {
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        // Amount columns show their values in the currency given by each row's currencyid.
        if ("amount".equals(fieldType)) {
            column.setCurrencyField(CURRENCYID);
        }
        column.setHyperlink(hyperLink);
        return column;
    }

    private void init(ReportQueryParam param) {
        // Builds all per-query state: qParam, scheme, assist filters, mode, column maps, the
        // detail-to-owner map and accountIds. Throws when the scheme id no longer loads.
        FilterInfo filter = param.getFilter();

        // 初始化查询参数
        qParam = new MulOrgQPRpt(filter, "gl_rpt_multcolumnaccount");

        Long schemeId = filter.getLong("scheme");
        scheme = BusinessDataServiceHelper.loadSingle(schemeId, "gl_multcol_scheme");
        if (scheme == null) {
            throw new KDBizException(ResManager.loadKDString("当前方案不存在，可能已被删除。", "MultColAccountRptPlugin_7", "fi-gl-report", new Object[0]));
        }
        String multColType = scheme.getString("type");
        // 构造辅助核算过滤集合
        List<FilterItemInfo> items = filter.getFlexFilterItems();
        // Each form assist filter is classed by its value type: no resolvable entity means text
        // values, a string primary key means string-key base data, and any other key means
        // long-key base data.
        for (FilterItemInfo filterItemInfo : items) {
            String propName = filterItemInfo.getPropName();
            String entityId = RptUtil.fillAssistTypeName(propName);
            @SuppressWarnings("unchecked")
            Set<Object> value = (Set<Object>) filterItemInfo.getValue();
            if (entityId == null) {
                assistMap.put(propName, new Tuple2<>(TYPE_TXT, value));
                continue;
            }
            IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
            if (dataEntityType.getPrimaryKey() instanceof VarcharProp) {
                assistMap.put(propName, new Tuple2<>(TYPE_BASE_STRING, value));
            } else {
                assistMap.put(propName, new Tuple2<>(TYPE_BASE_LONG, value));
            }
        }
        // 多列分组类型为0时按科目分列
        isMultColAccount = "0".equals(multColType);
        // 判断是否是辅助核算资料，是的话需要进行特殊处理
        if (!isMultColAccount) {
            // Assist mode: the entry value property on the cached metadata is pointed at the
            // entity behind the chosen assist type. That is its value source when valuetype is 1,
            // and assistant data detail when it is 2. The scheme is then reloaded so entry values
            // load as that entity; other valuetypes leave the property unchanged.
            DynamicObject assgrpType = scheme.getDynamicObject(FIELDNAME);
            if (assgrpType != null) {

                // 如果为基础资料数据，需要动态设置VALUE属性的基类
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("gl_multcol_scheme");
                EntryProp entry = (EntryProp) entityType.getProperty(ENTRYENTITY);
                BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty(VALUE);
                
                DynamicObject valueSource = null;
                String entityId = null;
                String valuetype = assgrpType.getString("valuetype");
                if ("1".equals(valuetype)) {
                    valueSource = assgrpType.getDynamicObject("valuesource");
                    entityId = valueSource.getString("id");
                }else if("2".equals(valuetype)) {
                    valueSource = assgrpType.getDynamicObject("assistanttype");
                    entityId = "bos_assistantdata_detail";
                }
                if(valueSource!=null) {
                    prop.setBaseEntityId(entityId);
                    prop.setComplexType(EntityMetadataCache.getDataEntityType(entityId));
                }
                // 重新加载
                scheme = BusinessDataServiceHelper.loadSingle(schemeId, "gl_multcol_scheme");
            }

        }
        DynamicObjectCollection entrys = scheme.getDynamicObjectCollection(ENTRYENTITY);
        // 初始化成员变量
        detailIdAndColIdMap = new HashMap<>();
        debitColKeyAndNameMap = new LinkedHashMap<>();
        creditColKeyAndNameMap = new LinkedHashMap<>();
        multColKeys = new ArrayList<>();
        debitIdAndColKeyMap = new HashMap<>();
        creditIdAndColKeyMap = new HashMap<>();
        // Org-scoped account filter, used by getAllLeafAccount in assist mode.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", Long.valueOf(filter.getLong("org")));
        
        if (isMultColAccount) {
            // 当类型为科目时，动态列数据获取方式不一样
            buildAccountColumnEntryMap(entrys);
            buildAccountLevel(entrys, orgFilter, filter.getLong("org"));
        } else {
            DynamicObject assgrpType = scheme.getDynamicObject(FIELDNAME);
            Set<Object> selectedAssistValues = null;
            if (assgrpType != null) {
                // Only the values selected in the form filter for the scheme's own assist type
                // narrow the columns; null means no narrowing.
                selectedAssistValues = Optional.ofNullable(assistMap.get(assgrpType.getString("flexfield"))).map(x->x.t2).orElse(null);
            }
            buildAssgrpColumnEntryMap(entrys,selectedAssistValues);
            // Assist mode covers every leaf account under the scheme's account, matched by
            // long-number prefix.
            accountIds = getAllLeafAccount(scheme.getString("account.longnumber"), orgFilter);
            if (assgrpType != null) {
                String entityName = assgrpType.getString("valuesource.number");
                buildAssgrpLevel(entityName, entrys);
            }
        }

    }

    /**
     * 重新构建科目列集合，需要按照科目层次结构重新构造
     * 
     * @param entrys
     */
    private void buildAccountColumnEntryMap(DynamicObjectCollection entrys) {
        // Weighted comparator, so direction outweighs level and level outweighs seq (5 > 3 + 1);
        // all three are compared as strings. Larger dc strings sort first, then lower level, then
        // lower seq. Example: if o1 has the greater dc but the larger level, the result is -5 + 3
        // = -2, so o1 still sorts first.
        entrys.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                int compartor = 0;
                // 先按科目方向排序，借方在前，贷方在后
                int result = o1.getString("dc").compareTo(o2.getString("dc"));
                if (result < 0) {
                    compartor += 5;
                } else if (result > 0) {
                    compartor -= 5;
                }
                // 再比较科目级次，小的级次在前，依次往后
                result = o1.getString("accountnum.level").compareTo(o2.getString("accountnum.level"));
                if (result > 0) {
                    compartor += 3;
                } else if (result < 0) {
                    compartor -= 3;
                }
                // 最后按序号，小的在前
                result = o1.getString("seq").compareTo(o2.getString("seq"));
                if (result > 0) {
                    compartor += 1;
                } else if (result < 0) {
                    compartor -= 1;
                }
                return compartor;
            }
        });

        // 先整理成科目树数据
        debitTreeAccountInfos = new ArrayList<>();
        creditTreeAccountInfos = new ArrayList<>();
        // idx counts the sorted entries and is handed to each node.
        int idx = 0;
        for (DynamicObject entry : entrys) {
            MulColAccountInfo accountInfo = new MulColAccountInfo(entry, idx);
            List<MulColAccountInfo> list = "1".equals(accountInfo.getDC()) ? debitTreeAccountInfos : creditTreeAccountInfos;
            boolean hasParent = false;
            // 最后一个肯定是亲父节点
            for (int i = list.size() - 1; i >= 0; i--) {
                MulColAccountInfo parentInfo = list.get(i);
                //兼容编码长度不一样的情况
                if (accountInfo.getNumber().startsWith(parentInfo.getNumber())) {
                    addChildAccountInfoRecurrence(parentInfo, accountInfo);
                    //只添加一次
                    hasParent = true;
                    break;
                }
            }
            //不存在父，自己就是根
            if(!hasParent) {
                list.add(accountInfo);
            }
            idx = idx + 1;
        }
        //递归处理扁平化Map集合
        for (MulColAccountInfo accountInfo : debitTreeAccountInfos) {
            addColRecurrence(accountInfo);
        }
        for (MulColAccountInfo accountInfo : creditTreeAccountInfos) {
            addColRecurrence(accountInfo);
        }
    }
    
    private Boolean addChildAccountInfoRecurrence(MulColAccountInfo parentInfo, MulColAccountInfo accountInfo) {
        //兼容编码长度不一样的情况
        if (!accountInfo.getNumber().startsWith(parentInfo.getNumber())) {
            return false;
        }
        // 存在子节点，继续找新孩子的父亲节点
        if (parentInfo.hasChild()) {
            Boolean hasParent = false;
            for (MulColAccountInfo childInfo : parentInfo.getChildAccounts()) {
                hasParent = addChildAccountInfoRecurrence(childInfo, accountInfo);
                //前一个已经成功添加，则不必添加
                if(hasParent) {
                    break;
                }
            }
            //可能是父的兄弟节点
            if(!hasParent) {
                parentInfo.addChildAccount(accountInfo);
            }
            return true;
        } else {
            // 不存在子节点，则直接添加
            parentInfo.addChildAccount(accountInfo);
            return true;
        }
    }
    
    /**
     * @param accountInfo
     */
    private void addColRecurrence(MulColAccountInfo accountInfo) {
        // Only leaves register a column, once per account id and side. The key is put into the
        // name map, the id map and multColKeys together, keeping the three in step.
        if (accountInfo.hasChild()) {
            for (MulColAccountInfo childInfo : accountInfo.getChildAccounts()) {
                addColRecurrence(childInfo);
            }
        } else {
            String dc = accountInfo.getDC();
            Long id = accountInfo.getID();
            String colName = accountInfo.getName();
            String colKey = accountInfo.getColKey();
            if ("1".equals(dc)) {
                if (!debitIdAndColKeyMap.containsKey(id)) {
                    debitColKeyAndNameMap.put(colKey, colName);
                    debitIdAndColKeyMap.put(id, colKey);
                    multColKeys.add(colKey);
                }
            } else {
                if (!creditIdAndColKeyMap.containsKey(id)) {
                    creditColKeyAndNameMap.put(colKey, colName);
                    creditIdAndColKeyMap.put(id, colKey);
                    multColKeys.add(colKey);
                }
            }
        }
    }

    /**
     * 构建辅助资料列集合
     * 
     * @param entrys
     * @param selectedAssistValues
     */
    private void buildAssgrpColumnEntryMap(DynamicObjectCollection entrys,Set<Object> selectedAssistValues) {
        // Entries without a value are skipped. The name and number properties and the key field of
        // each value entity are looked up once and cached by entity name; the key field is the
        // masterid property when the entity has one, otherwise id.
        String itemFieldName = "value";
        int idx = 0;
        Map<String, Tuple<String, String>> flexFieldPropMap = new HashMap<>(16);
        Map<String, String> pkFieldMap = new HashMap<>(16);
        for (DynamicObject entry : entrys) {
            String dc = entry.getString("dc");
            DynamicObject item = entry.getDynamicObject(itemFieldName);
            if (item == null) {
                continue;
            }
            //基础资料字段
            String pkField = "id";
            String valueSource = item.getDataEntityType().getName();
            Tuple<String, String> flexTupe = flexFieldPropMap.get(valueSource);
            if (Objects.isNull(flexTupe)) {
                BasedataEntityType entity = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(valueSource);
                flexTupe = Tuple.create(entity.getNameProperty(), entity.getNumberProperty());
                flexFieldPropMap.put(valueSource, flexTupe);
                if (StringUtils.isNotEmpty(entity.getMasteridPropName())) {
                    pkField = entity.getMasteridPropName();
                }
                pkFieldMap.put(valueSource, pkField);
            } else {
                pkField = pkFieldMap.get(valueSource);
            }
            
            Long masterid = item.getLong(pkField);
            // 过滤只有选中的辅助核算值
            if (CollectionUtils.isNotEmpty(selectedAssistValues) && !selectedAssistValues.contains(masterid)) {
                continue;
            }

            //基础资料名称
            String colName = item.getString(flexTupe.item1);
            DynamicObject assgrpType = scheme.getDynamicObject(FIELDNAME);
            String disprops = assgrpType.getString("disprops");
            String dispProp = "";
            if (StringUtils.isNotEmpty(disprops)) {
                // The scheme's display setting chooses the caption: "1" shows the number, "3"
                // shows number and name joined by a comma, and anything else shows the name.
                dispProp = JSONObject.parseObject(disprops).getJSONObject("disp").getString("dispprop");
            }
            if ("1".equals(dispProp)) {
                colName = item.getString(flexTupe.item2);
            } else if ("3".equals(dispProp)) {
                colName = item.getString(flexTupe.item2) + "," + colName;
            }
            
            // dc "1" is the debit side. Keys use the running idx: a debit entry at idx 0 gets fd_0
            // and a credit entry at idx 1 gets fc_1. A repeated value on the same side adds no
            // column but still advances idx.
            if ("1".equals(dc)) {
                if (!debitIdAndColKeyMap.containsKey(masterid)) {
                    String colKey = COLKEY_DEBITFIELD + idx;
                    debitColKeyAndNameMap.put(colKey, colName);
                    debitIdAndColKeyMap.put(masterid, colKey);
                    multColKeys.add(colKey);
                }
            } else {
                if (!creditIdAndColKeyMap.containsKey(masterid)) {
                    String colKey = COLKEY_CREDITFIELD + idx;
                    creditColKeyAndNameMap.put(colKey, colName);
                    creditIdAndColKeyMap.put(masterid, colKey);
                    multColKeys.add(colKey);
                }
            }

            idx = idx + 1;
        }
    }

    private DataSet queryVoucher(ReportQueryParam param) {
        // Reads voucher entries limited by getVoucherFilter; base currency reads the local amounts
        // (e.g. entries.debitlocal debit), and any other currency reads the original-currency
        // amounts.
        String currencyId = scheme.getString("currency");
        String endsWith = BASECURRENCY_ID.equals(currencyId) ? LOCAL : ORI;
        List<QFilter> filters = getVoucherFilter(param);
        String selectFields = "id voucherid, period, bookeddate, vouchertype.name vtypename, billno billnum,"
                + "entries.entrydc dc, entries.edescription edescription,entries.currency currencyid, entries.account account, entries.assgrp assgrp,"
                + String.format("entries.debit%s debit, entries.credit%s credit", endsWith, endsWith);
        DataSet dataSet = VoucherQueryUtils.queryDataSet(selectFields, filters.toArray(new QFilter[0]), null, -1);
        // The bill number shown is the voucher type name followed by the voucher number; the two
        // source columns are then dropped.
        dataSet = dataSet.addField("concat(vtypename,billnum)", "billno");
        dataSet = dataSet.removeFields(new String[] {"vtypename", "billnum"});
        return dataSet;
    }

    /**
     * @param param
     * @return 构造凭证查询条件
     */
    private List<QFilter> getVoucherFilter(ReportQueryParam param) {
        // Org and book type come from the scheme and the period range from the form filter, and
        // only vouchers with billstatus B or C are read. A non-base scheme currency limits entries
        // to that currency, and entries must post to an account in accountIds.
        FilterInfo filter = param.getFilter();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", scheme.getLong("org.id")));
        filters.add(new QFilter("booktype", "=", scheme.getLong("booktype.id")));
        filters.add(new QFilter(PERIOD, ">=", filter.getLong("startperiod")));
        filters.add(new QFilter(PERIOD, "<=", filter.getLong("endperiod")));
        filters.add(new QFilter("billstatus", "in", new String[] {"B", "C"}));
        String currencyId = scheme.getString("currency");
        if (!BASECURRENCY_ID.equals(currencyId)) {
            filters.add(new QFilter("entries.currency", "=", Long.parseLong(currencyId)));
        }
        filters.add(new QFilter("entries.account", "in", accountIds));
        // 扣除损益时排除来源类型为1的凭证
        if(qParam.isSubstractPL()) {
            filters.add(new QFilter("sourcetype", "!=", "1"));
        }
        return filters;
    }

    private DataSet queryAssgrpDataSet() {
        
        // Assist mode: returns null without an assist type. Otherwise it collects each entry
        // value's masterid (or its id when it has none) and passes them, with the scheme's
        // flexfield and the form's assist filters, to RptAssgrpFilter; the result is cached in
        // assgrpSet.
        DynamicObject assgrpType = scheme.getDynamicObject(FIELDNAME);
        if (assgrpType == null) {
            return null;
        }
        if (assgrpSet != null) {
            return assgrpSet;
        }
        String ffield = assgrpType.getString("flexfield");
        // 获取辅助资料值用于过滤
        Set<Long> assgrpIds = new HashSet<>();
        DynamicObjectCollection entrys = scheme.getDynamicObjectCollection(ENTRYENTITY);
        for (DynamicObject entry : entrys) {
            Optional.ofNullable(entry.getDynamicObject(VALUE))
                    .map(dyo -> dyo.getLong(dyo.containsProperty("masterid") ? "masterid" : "id"))
                    .ifPresent(assgrpIds::add);
        }
        assgrpSet = RptAssgrpFilter.queryAssistSet(ffield, assgrpIds, assistMap);
        return assgrpSet;
    }

    /**
     * @param entrys 构建明细科目与所属列的映射
     */
    private void buildAccountLevel(DynamicObjectCollection entrys, QFilter orgFilter, Long orgID) {
        // For each entry account, finds its leaf accounts by number for this org, then turns them
        // into detail ids by querying bd_accountview on masterid. Each detail id is mapped to the
        // entry's account id, and accountIds becomes the union of all detail ids.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject entry : entrys) {
            DynamicObject account = entry.getDynamicObject("accountnum");
            if (account != null) {
            	// 查出所有下级的id
                Collection<Long> mids = RptUtil.getAllLeafAccountByNums(Collections.singleton(account.getString("number")), qParam.getAccountTable(), Collections.singletonList(orgID), null).values();
                Set<Long> detailIds = QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter("masterid", "in", mids).toArray(), null, -1).stream().mapToLong(Long.class::cast).boxed().collect(Collectors.toSet());
                ids.addAll(detailIds);
                detailIds.forEach(p -> {
                    // 查询获取的Id已经是明细ID，直接塞进去即可
                    Long l = detailIdAndColIdMap.put(p, account.getLong("id"));
                });
            }
        }
        accountIds = ids;
    }

    /**
     * @param entrys 构建辅助核算资料有效值 
     */
    private void buildAssgrpLevel(String entityName, DynamicObjectCollection entrys) {
        // Every selected value maps to itself by masterid. For a non-leaf value of a tree-shaped
        // entity, all leaf descendants are also mapped to it, so their amounts land in the
        // parent's column. Example: a parent P with leaves L1 and L2 gives L1 to P, L2 to P and P
        // to P.
        boolean hasParent = hasParent(entityName);
        for (DynamicObject entry : entrys) {

            DynamicObject item = entry.getDynamicObject("value");
            if (item != null) {
                Long id = item.getLong("id");
                long masterId = item.containsProperty("masterid") ? item.getLong("masterid") : id;
                // 判断是不是父级资料，如果是父级资料，则将所有子级也加入
                if (hasParent && !item.getBoolean("isleaf")) {
                    Set<Long> temIds = new HashSet<>();
                    temIds.add(id);
                    Set<Long> detailIds = getAllLeafBaseData(entityName, temIds);
                    detailIds.forEach(p -> {
                        Long l = detailIdAndColIdMap.put(p, masterId);
                    });
                }
                detailIdAndColIdMap.put(masterId, masterId);
            }
        }
    }

    /**
     * 
     * 判断是不是树形结构
     * 
     * @param entityId
     * @return 是返回true，否则返回false
     */
    private boolean hasParent(String entityId) {
        // An entity counts as tree-shaped when it defines parent, isleaf and level with non-blank
        // aliases; lacking any one of them makes it flat.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        DynamicProperty parent = mainEntityType.getProperty("parent");
        DynamicProperty isleaf = mainEntityType.getProperty("isleaf");
        DynamicProperty level = mainEntityType.getProperty("level");

        if (hasProperty(parent) && hasProperty(isleaf) && hasProperty(level)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * @param property
     * @return 是否包含指定属性
     */
    private boolean hasProperty(DynamicProperty property) {
        // A property counts only when it is present and mapped to a non-blank alias.
        return property != null && !StringUtils.isBlank(property.getAlias());
    }

    /**
     * @param entityName
     * @param accountId
     * @return 查询指定上级资料下所有末级资料的masterid
     */
    private Set<Long> getAllLeafBaseData(String entityName, Set<Long> accountId) {
        // Walks one level per call: leaf children of the given ids add their masterid, and
        // non-leaf children are queried again by id, until a level has no non-leaf rows.
        Set<Long> ids = new HashSet<>();
        Set<Long> pIds = new HashSet<>();
        try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getAllLeafBaseData", entityName, "id, masterid, isleaf", new QFilter[] {new QFilter("parent.id", "in", accountId)}, null)) {
            for (Row row : dSet) {
                Long id = row.getLong("id");
                Long masterid = row.getLong("masterid");
                Boolean isLeaf = row.getBoolean("isleaf");
                if (isLeaf) {
                    ids.add(masterid);
                } else {
                    pIds.add(id);
                }

            }

        }
        if (!pIds.isEmpty()) {
            ids.addAll(getAllLeafBaseData(entityName, pIds));
        }
        return ids;
    }

    private Set<Long> getAllLeafAccount(String longNumber, QFilter orgFilter) {
        Set<Long> actIds = new HashSet<>();
        // Leaf accounts whose long number starts with longNumber, in the report's account table
        // and passing the org filter.
        try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getAllLeafAccount", "bd_accountview", "id", new QFilter[] {new QFilter("longnumber", "like", longNumber + "%"), new QFilter("isleaf", "=", "1"), new QFilter("accounttable", "=", qParam.getAccountTable()), orgFilter}, null)) {
            while (dSet.hasNext()) {
                Row row = dSet.next();
                Long id = row.getLong("id");
                actIds.add(id);
            }
        }
        return actIds;
    }

    /**
     * @param ffield
     * @param assval
     * @param entityname
     * @return 查询指定辅助核算下所有辅助核算资料明细
     */
    private DataSet queryAssistSet(String ffield, Set<Object> assval, String entityname) {
        // Rows of one assist type from the given table, returning the assist group id as assisthg
        // together with its value. A non-empty value set narrows assval. Rows whose assval is zero
        // are excluded, compared as the character '0' in the text table and as 0 in the base-data
        // table.
        String fields = "hg assisthg,asstype,assval";
        ArrayList<QFilter> qfList = new ArrayList<>();
        QFilter qFilter = new QFilter("asstype", "=", ffield);
        qfList.add(qFilter);
        if (assval != null && !assval.isEmpty()) {
            qFilter = new QFilter(ASSVAL, "in", assval);
            qfList.add(qFilter);
            
        }
        if (ASSIST_TXT.equals(entityname)) {
            qFilter = new QFilter(ASSVAL, "!=", Character.valueOf('0'));
        } else {
            qFilter = new QFilter(ASSVAL, "!=", Integer.valueOf(0));
        }
        qfList.add(qFilter);
        return QueryServiceHelper.queryDataSet(this.getClass().getName() + entityname, entityname, fields, qfList.toArray(new QFilter[0]), null);
    }

}
