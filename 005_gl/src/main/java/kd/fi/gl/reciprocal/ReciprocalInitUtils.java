/*
 * Builds the data that reciprocal initialization compares and writes. It produces single-account
 * opening balances with current-period reclassification vouchers netted out, aggregated rows from
 * gl_initacccurrent, and gl_acccurrent records created or refreshed from gl_initacccurrent rows.
 * getDynamicOrmDataSet chooses the balance path or the init-table path by entity name, then
 * groups, sorts and projects either result into one column layout. Both balance paths union the
 * balance query with getCurPeriodReClassAgainstVch, whose amounts are negated, so summing removes
 * the voucher effect. The remaining helpers resolve assist-group and currency names and report
 * which reciprocal accounts have ended initialization.
 */
package kd.fi.gl.reciprocal;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.BasedataEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.ReciprocalInitField;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.voucher.util.VoucherUtils;

/**
 * Stateless holder of static helpers; the only shared state is the logger and the row cap below.
 */
public class ReciprocalInitUtils {

    /**
     * Passed as the row limit when buildReciprocalRecordFromInit loads unlinked init rows. Rows
     * beyond the cap keep reciprocalrecord 0, so the filter in that method picks them up on a
     * later call.
     */
    private final static int MAXDATA = 5000;
    private static final Log logger = LogFactory.getLog(ReciprocalInitUtils.class);

    /**
     * 获取当前期间需要进行来往初始化的动态实体数据，即相关科目对应的期初余额，字段包含key和for、local
     * 由于往来余额可能是动态实体ORM表，上下游表字段可能不一致，需先将各表合并为期初余额的字段格式，再进行聚合
     *
     * @param accountBookInfo
     * @param account
     * @param assistFilterEntries
     * @param periodId
     * @param currencyIds
     * @return
     */
    public static DataSet getBalanceNoAccheck(AccountBookInfo accountBookInfo, DynamicObject account,
                                              List<AssistFilterEntry> assistFilterEntries, Long periodId, Long[] currencyIds) {
        // A book that has not ended initialization gets an empty DataSet with only the five basic
        // balance columns, with no common-assist or flex columns, instead of a balance query.
        if (!accountBookInfo.isIsendinit()) {
            // 未初始化，期初余额为0
            return genNullBalance();
        }
        // Unlike the four-argument overload, assgrp is selected here, so it becomes a grouping key
        // at the end of this method.
        String selector = "account,currency,assgrp,beginfor,beginlocal";  // 科目、币别、辅助、期初
        long accountTableId = account.getLong("accounttable.id");

        // 查找期初余额核算维
        String balanceComassistFieldStr = CommonAssistUtil.getAccheckKeys("gl_balance", accountTableId);
        // getAccheckKeys returns a comma-separated list of the account table's accheck
        // common-assist keys for gl_balance; it is empty when there are none, and then nothing is
        // appended.
        if (StringUtils.isNotEmpty(balanceComassistFieldStr)) {
            selector = selector + "," + balanceComassistFieldStr;
        }

        QueryParam balParam = new QueryParam();
        balParam.setAssGrpIds(null);
        balParam.setSumAssgrp(true);  // 汇总核算维度
        balParam.setOnlyLeafAcctBal(true);  // 仅末级科目
        // The currency array is passed through unchanged and may be null.
        balParam.setCurrencyIds(currencyIds);

        DynamicObject periodDy = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter("id", "=", periodId).toArray());
        Date periodEndDate = periodDy.getDate("enddate");
        Date startDate = account.getDate("startdate");
        Date endDate = account.getDate("enddate");


        long accountId;
        // Uses the given account version only when the period end falls strictly after the
        // version's start date and on or before its end date. Example: version valid from 1 Jan to
        // 31 Dec; period ending 31 Mar or 31 Dec keeps this id, while a period ending exactly on 1
        // Jan or after 31 Dec goes to the else branch.
        if (periodEndDate.compareTo(startDate) > 0 && periodEndDate.compareTo(endDate) <= 0) {
            // 期初科目在科目启用期间，用科目取查查余额
            accountId = account.getLong("id");
        } else {
            // 期初科目没在科目启用期间，需用启用期间的科目编号，取启用期间内最新的有效科目。因为余额是按新科目进行汇总的
            long orgID = accountBookInfo.getOrgId();
            long bookTypeID = accountBookInfo.getBookTypeId();
            // The account table in force for the period is passed as both source and target table,
            // so the version lookup stays within that one table.
            long acctTableID = AccSysUtil.getCurPeriodAccountTableId(orgID, bookTypeID, periodId);

            AccountVersionReplaceParam accountVersionParam =
                    new AccountVersionReplaceParam(orgID, account.getLong("masterid"), acctTableID,
                            acctTableID, account.getString("number"), periodDy,
                            bookTypeID, account, 0L);
            // The replacement account is found from the master id and number, and its id is what
            // the balance filter and the reclassification rows are aligned to below.
            DynamicObject currVersionProfitAccount = AccountRefUtils.getCurVersionAccount(accountVersionParam);
            accountId = currVersionProfitAccount.getLong("id");
        }

        // 指定科目进行查询
        QFilter accountFilter = new QFilter("id", "=", accountId);
        // Restricts the balance query to the one resolved leaf account id.
        balParam.setAccountFilter(accountFilter);

        // Filled with the flex select fields from the helper. It is reused as the reclassification
        // query's flex list and ends up as grouping columns in the final groupBy.
        List<String> accheckFlexField = new ArrayList<>(8);  // 需参与核对的动态属性字段
        // With null filter entries, no flex columns are added and the reclassification query
        // receives an empty flex list.
        if (assistFilterEntries != null) {
            // 加上核算维度的过滤条件
            FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance", assistFilterEntries,
                    OrmJoinType.FORCE_INNER, true);
            balParam.setBalEntityType(flexDynamicOrmVO.getMainEntityType());

            // Keeps any custom filter already on the parameter and appends the flex-dimension
            // filters to it.
            List<QFilter> customF = balParam.getCustomFilter();
            if (customF == null) {
                customF = new ArrayList<>(4);
            }
            customF.addAll(flexDynamicOrmVO.getFilters());

            accheckFlexField.addAll(flexDynamicOrmVO.getSelectFields());
            selector = selector + "," + String.join(",", accheckFlexField);
            balParam.setCustomFilter(customF);
        }

        long curPeriodAccountTableId = AccountRefUtils.getCurPeriodAccountTableId(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(), periodId);
        // The same period id is given as start and end, so the query returns the balance of that
        // single period.
        DataSet balanceDs = BalanceQueryExecutor.getInstance().getBalance(
                selector,
                new Long[]{accountBookInfo.getOrgId()},
                accountBookInfo.getBookTypeId(),
                curPeriodAccountTableId,
                periodId,
                periodId,
                balParam);

        // 1.取当期重分类凭证的金额
        DataSet curPeriodReClassAgainstVch = getCurPeriodReClassAgainstVch(accountBookInfo, account, periodId, accheckFlexField, Objects.isNull(currencyIds) ? null : new HashSet<>(Arrays.asList(currencyIds)));
        // The balance DataSet's columns define the layout that the voucher rows must match for the
        // union.
        List<String> dataSetFields = DataSetHelper.getDataSetCols(balanceDs);
        List<String> reClassFields = new ArrayList<>(dataSetFields);
        // Voucher rows carry the passed account's own id, but the balance was queried with
        // accountId, which may be a newer version. Rewriting the column as a constant keeps them
        // in one group. Example: passed version 100, current version 200, so the expression "200L
        // account" replaces the voucher rows' 100.
        reClassFields.replaceAll(f -> "account".equals(f) ? accountId + "L account" : f);
        // Projecting the voucher rows onto the balance columns gives both inputs the same names
        // and order, which the union needs.
        DataSet unionDataSet = balanceDs.union(curPeriodReClassAgainstVch.select(reClassFields.toArray(new String[0])));

        // 2.排除重分类金额对期初的影响
        dataSetFields.removeAll(Arrays.asList("beginfor", "beginlocal"));
        // Sums the opening balance and the negated voucher amounts per key. Example: balance
        // beginfor 1000, and a voucher debiting 300 yields 0-(300-0) = -300, so the result is 700.
        return unionDataSet.groupBy(dataSetFields.toArray(new String[0])).sum("beginfor").sum("beginlocal").finish();

    }

    /**
     * 获取往来初始化的动态实体数据，字段包含key和amountfor、amountlocal
     *
     * @param accountBookInfo
     * @param account
     * @param periodId
     * @param accheckFlexField
     * @param entityName
     * @return
     */
    public static DataSet getDynamicOrmDataSet(AccountBookInfo accountBookInfo, DynamicObject account, Long periodId, List<String> accheckFlexField, String entityName) {
        // Start time for the duration logged at the end.
        long tick = System.currentTimeMillis();
        String forField = "amountfor";
        String localField = "amountlocal";

        DataSet dataSet;
        // Any entity name other than gl_balance reads gl_initacccurrent; only the amount column
        // names differ between the two paths.
        if ("gl_balance".equals(entityName)) {
            forField = "beginfor";
            localField = "beginlocal";
            // The four-argument overload is used here: it does not check isendinit or swap account
            // versions, and it applies no currency filter.
            dataSet = getBalanceNoAccheck(accountBookInfo, account, periodId, accheckFlexField);
        } else {
            dataSet = queryReciprocalInitDataSet(accountBookInfo, account, accheckFlexField);
        }

        // 获取需要汇总的核算项
        List<String> comAssistFields = null;
        // 科目是否含核算项
        if (CommonAssistUtil.existCommonAssist(accountBookInfo.getAccountTableId())) {
            ComAssistTable comAssistTable = ComAssistTable.get(accountBookInfo.getAccountTableId());
            comAssistFields = comAssistTable.getCommonAssists().stream().filter(CommonAssist::isAccheck).map(CommonAssist::getKey).collect(Collectors.toList());
        }

        // group by字段
        List<String> groupByField = new ArrayList<>(12);
        groupByField.add("account");//科目
        addComAssistFields(groupByField, comAssistFields);
        groupByField.add("currency");//币别
        groupByField.addAll(accheckFlexField);

        // Account is left out of the sort. Each source here is filtered to one account, so every
        // row carries the same account value.
        List<String> orderByField = new ArrayList<>(12);
        addComAssistFields(orderByField, comAssistFields);
        orderByField.add("currency");//币别
        orderByField.addAll(accheckFlexField);

        // Fixes the column order so results from both entities line up by position, even though
        // their amount columns are named differently.
        List<String> selectField = new ArrayList<>(12);
        selectField.add("account");//科目
        addComAssistFields(selectField, comAssistFields);
        selectField.add("currency");//币别
        selectField.add(forField);
        selectField.add(localField);
        selectField.addAll(accheckFlexField);

        // Collapses duplicate key rows, for example a balance row and its voucher adjustment, into
        // one summed row, then sorts and projects.
        dataSet = dataSet.groupBy(groupByField.toArray(new String[0])).sum(forField).sum(localField).finish();
        dataSet = dataSet.orderBy(orderByField.toArray(new String[0]));
        dataSet = dataSet.select(selectField.toArray(new String[0]));
        logger.info("endreciprocalinit getDynamicOrmDataSet of {} cost:{}ms", entityName, System.currentTimeMillis() - tick);
        return dataSet;
    }


    /**
     * 获取科目对应的期初余额，字段包含key和for、local
     *
     * @param accountBookInfo
     * @param account
     * @param periodId
     * @param accheckFlexField
     * @return
     */
    public static DataSet getBalanceNoAccheck(AccountBookInfo accountBookInfo, DynamicObject account, Long periodId, List<String> accheckFlexField) {
        // The selector omits assgrp, so the result carries only account, currency, amounts,
        // common-assist keys and flex fields.
        String selector = "account,currency,beginfor,beginlocal";  // 科目、币别、期初
        // 查找期初余额核算维
        String balanceComassistFieldStr = CommonAssistUtil.getAccheckKeys("gl_balance", accountBookInfo.getAccountTableId());
        if (StringUtils.isNotEmpty(balanceComassistFieldStr)) {
            selector = selector + "," + balanceComassistFieldStr;
        }

        QueryParam balParam = new QueryParam();
        balParam.setAssGrpIds(null);
        balParam.setSumAssgrp(true);  // 汇总核算维度
        balParam.setOnlyLeafAcctBal(true);  // 仅末级科目
        balParam.setCurrencyIds(null);
        // 指定科目进行查询
        QFilter accountFilter = new QFilter("id", "=", account.get("id"));
        balParam.setAccountFilter(accountFilter);

        // 加上核算维度的过滤条件
        Map<String, Set<Object>> flexValueMap = accheckFlexField.stream().collect(Collectors.toMap(x -> x, x -> Collections.emptySet()));
        FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance", flexValueMap,
                OrmJoinType.AUTO, true);
        balParam.setBalEntityType(flexDynamicOrmVO.getMainEntityType());
        // The size given is only an initial capacity; the list holds whatever filters the helper
        // produced.
        List<QFilter> customFiter = new ArrayList<>(accheckFlexField.size());
        customFiter.addAll(flexDynamicOrmVO.getFilters());
        balParam.setCustomFilter(customFiter);

        // The flex select fields are appended so that the flex columns appear in the balance
        // result and can be used as keys by the caller.
        DataSet balDs = BalanceQueryExecutor.getInstance().getBalance(
                selector + "," + Joiner.on(",").join(flexDynamicOrmVO.getSelectFields()),
                new Long[]{accountBookInfo.getOrgId()},
                accountBookInfo.getBookTypeId(),
                accountBookInfo.getAccountTableId(),
                periodId,
                periodId,
                balParam);

        // Null currencies means the voucher query is not filtered by currency.
        DataSet reClassAgainstVchDs = getCurPeriodReClassAgainstVch(accountBookInfo, account, periodId, accheckFlexField, null);

        // Voucher rows are projected onto the balance columns before the union. The rows are not
        // summed here; getDynamicOrmDataSet groups them afterwards.
        return balDs.union(reClassAgainstVchDs.select(DataSetHelper.getDataSetCols(balDs).toArray(new String[0])));
    }


    /**
     * 查询gl_initacccurrent数据
     *
     * @param accountBookInfo
     * @param account
     * @param accheckFlexField
     * @return
     */
    public static DataSet queryReciprocalInitDataSet(AccountBookInfo accountBookInfo, DynamicObject account, List<String> accheckFlexField) {
        //获取来往初始化数据
        ORM orm = ORM.create();
        // Same empty-set mapping as in the balance path; a duplicate flex field makes toMap throw.
        Map<String, Set<Object>> flexValueMap = accheckFlexField.stream().collect(Collectors.toMap(x -> x, x -> Collections.emptySet()));
        FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_initacccurrent", flexValueMap,
                OrmJoinType.FORCE_INNER, true);
        // Registers the flex-extended entity type under the entity name so that the query below
        // can resolve the flex fields.
        orm.setDataEntityType("gl_initacccurrent", flexDynamicOrmVO.getMainEntityType());

        // 组织、账簿类型、科目及核算维度的过滤条件
        QFilter orgFilter = new QFilter("org", "=", accountBookInfo.getOrgId());
        QFilter bookTypeFilter = new QFilter("booktype", "=", accountBookInfo.getBookTypeId());
        // Matching on master id picks up init rows saved against any version of the account.
        QFilter acctFilter = new QFilter("account.masterid", "=", account.getLong("masterid"));
        List<QFilter> filters = new ArrayList<>(3 + accheckFlexField.size());
        filters.add(orgFilter);
        filters.add(bookTypeFilter);
        filters.add(acctFilter);
        filters.addAll(flexDynamicOrmVO.getFilters());
        // The account column is aliased from account.masterid, so this path reports master ids,
        // not version ids.
        String selectFields = "account.masterid account, currency, assgrp, amountfor, amountlocal," + Joiner.on(",").join(flexDynamicOrmVO.getSelectFields());
        // 查找来往初始化核算维
        String initReciComassistFieldStr = CommonAssistUtil.getAccheckKeys("gl_initacccurrent", accountBookInfo.getAccountTableId());
        if (StringUtils.isNotEmpty(initReciComassistFieldStr)) {
            selectFields = selectFields + "," + initReciComassistFieldStr;
        }
        // The algorithm key string passed here is built from ReportUtils' class name.
        return orm.queryDataSet(ReportUtils.class.getName() + "/", "gl_initacccurrent", selectFields, filters.toArray(new QFilter[0]));
    }

    /**
     * 生成期初余额为0的DataSet
     *
     * @return
     */
    private static DataSet genNullBalance() {
        // The schema matches the five basic balance columns; the builder adds no rows, so callers
        // get an empty result.
        RowMeta meta = RowMetaFactory.createRowMeta(
                new String[]{"account", "currency", "assgrp", "beginfor", "beginlocal"},
                new DataType[]{DataType.LongType, DataType.LongType, DataType.LongType, DataType.BigDecimalType, DataType.BigDecimalType});
        DataSetBuilder builder = Algo.create("ReciprocalInitUtils.genNullBalance").createDataSetBuilder(meta);
        return builder.build();
    }


    /**
     * 从往来初始化构建往来记录
     *
     * @param account
     * @param accountBookInfo
     * @param orgFilter
     * @param bookTypeFilter
     * @param acctTblId
     * @return
     */
    public static List<DynamicObject> buildReciprocalRecordFromInit(DynamicObject account, AccountBookInfo accountBookInfo,
                                                                    QFilter orgFilter, QFilter bookTypeFilter, Long acctTblId, DynamicObject period) {
        //获取来往初始化数据
        QFilter acctFilter = new QFilter("account.masterid", "=", account.getLong("masterid"));
        // Only init rows not yet linked to a record are loaded. Each one gets its new record id
        // written back below, so a repeated call does not create a second record for it.
        QFilter recordIsNullFilter = new QFilter("reciprocalrecord", "=", 0L);  // 关联的往来记录
        String selectFields = "account, currency, assgrp, amountfor, amountlocal, bizdate, deadlinedate, bizbillno, description, reciprocalrecord";
        // 获取往来记录和来往初始化的交集核算项
        String comAssistFields = "";
        // Whether to copy common assists depends on acctTblId, but the keys themselves are read
        // for the book's account table.
        if (CommonAssistUtil.existCommonAssist(acctTblId)) {
            comAssistFields = CommonAssistUtil.getAccheckKeys("gl_initacccurrent", accountBookInfo.getAccountTableId());
            if (StringUtils.isNotEmpty(comAssistFields)) {
                selectFields = selectFields + "," + comAssistFields;
            }
        }


        // No sort order is given, and at most MAXDATA rows are loaded per call.
        DynamicObject[] reciprocalInitArray = BusinessDataServiceHelper.load("gl_initacccurrent", selectFields,
                new QFilter[]{acctFilter, orgFilter, bookTypeFilter, recordIsNullFilter}, null, MAXDATA);

        // One record is produced for each loaded init row; an empty load yields an empty list.
        List<DynamicObject> reciprocalRecordList = new ArrayList<>(reciprocalInitArray.length);
        //批量生成往来记录ID
        long[] recordIds = DB.genGlobalLongIds(reciprocalInitArray.length);
        //批量生成往来记录时间
        Date modifyDate = TimeServiceHelper.now();

        for (int i = 0; i < reciprocalInitArray.length; i++) {
            DynamicObject reciprocalInit = reciprocalInitArray[i];
            long recordId = recordIds[i];
            //初始化往来记录
            DynamicObject reciprocalRecord = initReciprocalRecord(accountBookInfo, acctTblId);
            reciprocalRecord.set("id", recordId);

            DynamicObject acct = reciprocalInit.getDynamicObject("account");
            // A missing account leaves the record's account null instead of failing.
            reciprocalRecord.set("account", acct == null ? null : acct.getLong("masterid")); // 期间科目id转成科目主id
            //往来记录字段赋值
            reciprocalRecord.set("assgrp", reciprocalInit.getLong(ReciprocalInitField.id_("assgrp")));
            reciprocalRecord.set("amountfor", reciprocalInit.getBigDecimal("amountfor"));
            reciprocalRecord.set("amountbalfor", reciprocalInit.getBigDecimal("amountfor"));//借或贷的原币余额字段值一样
            reciprocalRecord.set("amount", reciprocalInit.getBigDecimal("amountlocal"));
            reciprocalRecord.set("amountbal", reciprocalInit.getBigDecimal("amountlocal"));//借或贷的本位币余额字段值一样
            reciprocalRecord.set("currency", reciprocalInit.getLong(ReciprocalInitField.id_("currency")));
            reciprocalRecord.set("bizdate", reciprocalInit.getDate("bizdate"));
            reciprocalRecord.set("expiredate", reciprocalInit.getDate("deadlinedate"));
            reciprocalRecord.set("biznum", reciprocalInit.getString("bizbillno"));
            reciprocalRecord.set("description", reciprocalInit.getString("description"));
            reciprocalRecord.set("status", "0");
            reciprocalRecord.set("sourcetype", "0");
            reciprocalRecord.set("modifytime", modifyDate);
            reciprocalRecord.set("createtime", modifyDate);
            // The effective date range comes from BalanceTransferUtils, as for other transferred
            // balances.
            reciprocalRecord.set("effectivedate", BalanceTransferUtils.getInitBeginDate());
            reciprocalRecord.set("uneffectivedate", BalanceTransferUtils.getEndDate());
            // A new record is its own master: masterid equals id.
            reciprocalRecord.set("masterid", recordId);
            // The record is booked on the first day of the given period.
            reciprocalRecord.set("bookeddate", period.getDate("begindate"));
            reciprocalRecord.set("period", period.getLong("id"));

            if (StringUtils.isNotEmpty(comAssistFields)) {
                // Each common-assist key is copied under the same key name from the init row to
                // the record.
                String[] comAssistFieldArray = comAssistFields.split(",");
                for (String field : comAssistFieldArray) {
                    reciprocalRecord.set(field, reciprocalInit.getLong(ReciprocalInitField.id_(field)));
                }
            }
            reciprocalRecordList.add(reciprocalRecord);
            // Only the init rows are saved by this method; the returned records are left unsaved
            // for the caller.
            reciprocalInit.set("reciprocalrecord", recordId);
        }
        //往来初始化反写往来记录字段关联的往来记录id
        SaveServiceHelper.save(reciprocalInitArray);
        return reciprocalRecordList;
    }

    /**
     * 从往来初始化更新往来记录（有往来记录也有往来初始化）
     *
     * @param idFilter
     * @return
     */
    public static DynamicObject[] updateReciprocalRecordFromInit(QFilter idFilter, DynamicObject period, Long accountTableId) {
        //获取来往初始化数据
        String selectFields = "account, currency, assgrp, amountfor, amountlocal, bizdate, deadlinedate, bizbillno, description, reciprocalrecord";
        // Keys are read for gl_initacccurrent here and later read from each init row by the same
        // names.
        String initComassistFieldStr = CommonAssistUtil.getAccheckKeys("gl_initacccurrent", accountTableId);
        if (StringUtils.isNotEmpty(initComassistFieldStr)) {
            selectFields = selectFields + "," + initComassistFieldStr;
        }
        DynamicObject[] reciprocalInitArray = BusinessDataServiceHelper.load("gl_initacccurrent", selectFields, idFilter.toArray());

        // Returns null rather than an empty array when no init row matches, so callers must check
        // for null.
        if (reciprocalInitArray == null || reciprocalInitArray.length == 0) {
            return null;
        }

        //获取与来往初始化关联的往来记录（有往来初始化也有往来记录）
        Map<Long, DynamicObject> reciprocalInitMap = new HashMap<>(reciprocalInitArray.length);
        for (int i = 0; i < reciprocalInitArray.length; i++) {
            DynamicObject reciprocalInit = reciprocalInitArray[i];
            // The map is keyed by the linked record id. If two init rows point to the same record,
            // the later one wins, and unlinked rows share key 0.
            Long recordId = reciprocalInit.getLong(ReciprocalInitField.id_("reciprocalrecord"));
            reciprocalInitMap.put(recordId, reciprocalInit);
        }

        // Loads only records whose ids are linked from the init rows found.
        QFilter recordIdFilter = new QFilter("id", "in", reciprocalInitMap.keySet());
        // Reuses the variable for the gl_acccurrent field list; the init field list is no longer
        // needed.
        selectFields = "account,assgrp,currency,amountfor,amountbalfor,amount,amountbal,bizdate,expiredate,biznum,description,modifytime,bookeddate,period";
        // 查找往来核算维
        String acccuComassistFieldStr = CommonAssistUtil.getAccheckKeys("gl_acccurrent", accountTableId);
        if (StringUtils.isNotEmpty(acccuComassistFieldStr)) {
            selectFields = selectFields + "," + acccuComassistFieldStr;
        }

        DynamicObject[] reciprocalRecordArray = BusinessDataServiceHelper.load("gl_acccurrent", selectFields, recordIdFilter.toArray());
        Date modifyDate = TimeServiceHelper.now();

        // Every loaded record id came from the map's keys, so the lookup below finds its init row.
        for (int i = 0; i < reciprocalRecordArray.length; i++) {
            DynamicObject reciprocalRecord = reciprocalRecordArray[i];
            Long recordId = reciprocalRecord.getLong("id");

            DynamicObject reciprocalInit = reciprocalInitMap.get(recordId);
            DynamicObject acct = reciprocalInit.getDynamicObject("account");
            reciprocalRecord.set("account", acct == null ? null : acct.getLong("masterid"));
            reciprocalRecord.set("assgrp", reciprocalInit.getLong(ReciprocalInitField.id_("assgrp")));
            reciprocalRecord.set("currency", reciprocalInit.getLong(
                    ReciprocalInitField.id_("currency")));
            reciprocalRecord.set("amountfor", reciprocalInit.getBigDecimal("amountfor"));
            reciprocalRecord.set("amountbalfor", reciprocalInit.getBigDecimal("amountfor"));//借或贷的原币余额字段值一样
            reciprocalRecord.set("amount", reciprocalInit.getBigDecimal("amountlocal"));
            reciprocalRecord.set("amountbal", reciprocalInit.getBigDecimal("amountlocal"));//借或贷的本位币余额字段值一样
            reciprocalRecord.set("bizdate", reciprocalInit.getDate("bizdate"));
            reciprocalRecord.set("expiredate", reciprocalInit.getDate("deadlinedate"));
            reciprocalRecord.set("biznum", reciprocalInit.getString("bizbillno"));
            reciprocalRecord.set("description", reciprocalInit.getString("description"));
            // Unlike new records, status, source type, creation time and effective dates are left
            // unchanged; only content fields, modify time, booked date and period are refreshed.
            reciprocalRecord.set("modifytime", modifyDate);
            reciprocalRecord.set("bookeddate", period.getDate("begindate"));
            reciprocalRecord.set("period", period.getLong("id"));

            if (StringUtils.isNotEmpty(acccuComassistFieldStr)) {
                String[] comAssistFieldArray = acccuComassistFieldStr.split(",");
                for (String field : comAssistFieldArray) {
                    reciprocalRecord.set(field, reciprocalInit.getLong(ReciprocalInitField.id_(field)));
                }
            }
        }

        // The records are updated in memory only and returned unsaved.
        return reciprocalRecordArray;
    }


    /**
     * 初始化往来记录
     *
     * @param accountBookInfo
     * @param acctTblId
     * @return
     */
    private static DynamicObject initReciprocalRecord(AccountBookInfo accountBookInfo, Long acctTblId) {
        // The blank record gets the fields shared by every record of the book; the caller fills in
        // the rest.
        DynamicObject reciprocalRecord = BusinessDataServiceHelper.newDynamicObject("gl_acccurrent");
        reciprocalRecord.set(ReciprocalInitField.id_("org"), accountBookInfo.getOrgId());
        reciprocalRecord.set(ReciprocalInitField.id_("booktype"), accountBookInfo.getBookTypeId());
        reciprocalRecord.set(ReciprocalInitField.id_("accounttable"), acctTblId);
        // The record's local currency is the book's base currency.
        reciprocalRecord.set("localcurrency_id", accountBookInfo.getBaseCurrencyId());//本位币在初始化和余额表一样
        return reciprocalRecord;
    }

    /**
     * 获取账簿维度id对应的名称，返回格式为:维度类型:维度名称,维度类型:维度名称...
     *
     * @param assgrpIdSet 账簿维度id集合
     * @return map<Long, String> - 账簿维度id:账簿维度名称
     */
    public static Map<Long, String> analyzeAssgrpNameById(Set<Long> assgrpIdSet) {
        // Null or empty input yields null, not an empty map.
        if (assgrpIdSet == null || assgrpIdSet.size() == 0) {
            return null;
        }
        //map<hg,List<AssistTypeValue>
        Map<Long, List<AssistTypeValue>> assistTypeValueMap = new HashMap<>();
        //Map<实体名，实体名对应的维度值id集合>
        Map<String, Set<Long>> entityQFilterMap = new HashMap<>();
        // 统计维度id、维度编码和维度名称，供调用放取账簿维度名称
        DataSet resultDs = queryResultDs(assgrpIdSet);
        // Try-with-resources closes the joined DataSet after it has been read; a null resource is
        // allowed and skipped.
        try (resultDs) {
            // 统计实体名和对于的维度值id
            if (resultDs != null) {
                for (Row row : resultDs) {
                    Long assgrpId = row.getLong("hg");
                    String assEntity = row.getString("valuesource");
                    Long assval = row.getLong("assval");

                    // Rows whose dimension type had no match in the left join, or whose type has
                    // no value source, are skipped and contribute no name.
                    if (assEntity == null) {
                        // 无值来源的维度不参与计算名称
                        continue;
                    }

                    // Ids of assistant-data group values are looked up in bos_assistantdata_detail
                    // instead of the group entity.
                    assEntity = "bos_assistantdatagroup".equals(assEntity) ? "bos_assistantdata_detail" : assEntity;
                    // Collects value ids per entity so that each entity is queried once.
                    if (entityQFilterMap.containsKey(assEntity)) {
                        entityQFilterMap.get(assEntity).add(assval);
                    } else {
                        Set<Long> assvalSet = new HashSet<>();
                        assvalSet.add(assval);
                        entityQFilterMap.put(assEntity, assvalSet);
                    }

                    // The name column holds the dimension type's name from bd_asstacttype, kept
                    // with the value for formatting.
                    String asstypeName = row.getString("name");
                    AssistTypeValue atv = new AssistTypeValue(assEntity, assval, asstypeName);
                    if (assistTypeValueMap.containsKey(assgrpId)) {
                        assistTypeValueMap.get(assgrpId).add(atv);
                    } else {
                        List<AssistTypeValue> atvList = new ArrayList<>();
                        atvList.add(atv);
                        assistTypeValueMap.put(assgrpId, atvList);
                    }
                }
            }
        }
        // Maps entity name to value id to display name, filled with one query per entity.
        Map<String, Map<Long, String>> resultMap = new HashMap<>(entityQFilterMap.size());
        for (Map.Entry<String, Set<Long>> entry : entityQFilterMap.entrySet()) {
            Set<Long> assvalSet = entry.getValue();
            Map<Long, String> entityResult = new HashMap<>();
            QFilter idFilter = new QFilter("id", "in", assvalSet);
            // The cast assumes each value source is a base-data entity; its name property is the
            // column that is read.
            BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entry.getKey());
            String name = entityType.getNameProperty();
            // 此处querySet的selectFields传参使用名称字段作为别名导致后续dataSet.getString(name)取不到数据，暂不传别名
            DataSet ds = QueryServiceHelper.queryDataSet("ReciprocalInitUtil.analyzeAssgrpNameById",
                    entry.getKey(), "id," + name, idFilter.toArray(), null);
            try (ds) {
                if (ds != null) {
                    for (Row row : ds) {
                        entityResult.put(row.getLong("id"), row.getString(name));
                    }
                }
            }
            resultMap.put(entry.getKey(), entityResult);

        }

        // 获取账簿维度名称
        Map<Long, String> assistNameMap = new HashMap<>();
        // Names are built for every requested id, in the order of the input set.
        for (Long assgrpId : assgrpIdSet) {
            // 账簿维度id为0表示无核算维度
            List<AssistTypeValue> atvList = assistTypeValueMap.get(assgrpId);
            if (atvList != null && atvList.size() != 0) {
                List<String> assValNameList = new ArrayList<>();
                for (AssistTypeValue atv : atvList) {
                    // Every entity key was filled in the loop above, so the outer lookup always
                    // finds a map. A value id missing from its entity gives a null name, and that
                    // value is left out.
                    String assvalName = resultMap.get(atv.getAssEntity()).get(atv.getAssval());
                    atv.setAssvalName(assvalName);
                    if (atv.getAssvalName() != null) {
                        assValNameList.add(atv.toString());
                    }
                }
                // If no value name resolves, the group maps to an empty string rather than null.
                assistNameMap.put(assgrpId, String.join(",", assValNameList));
            } else if (assgrpId != 0) {
                // A non-zero group id with no dimension rows is an error. Id 0 means no dimensions
                // and maps to null.
                throw new KDBizException(String.format(ResManager.loadKDString("ID为“%s”的核算维度不存在。", "ReciprocalInitUtils_0", "fi-gl-common",
                        new Object[0]), assgrpId));
            } else {
                assistNameMap.put(assgrpId, null);
            }


        }
        return assistNameMap;
    }

    // 账簿维度（hg）、维度值（assval）、维度类型（asstype）
    private static DataSet queryResultDs(Set<Long> assgrpIdSet) {
        // One row per dimension value of each requested group id.
        String selectFields = "hg, asstype, assval";
        QFilter idFilter = new QFilter("hg", "in", assgrpIdSet);
        DataSet glAssistDs = QueryServiceHelper.queryDataSet(ReciprocalInitUtils.class.getName() + "queryResultDs_gl",
                "gl_assist_bd", selectFields, idFilter.toArray(), null);


        // 获得所有维度对应的name和valuesource
        String asstacttypeSelectFields = "flexfield, name, valuesource";
        // Reads every dimension type without a filter. The left join on asstype = flexfield keeps
        // assist rows without a matching type, leaving their name and valuesource null.
        DataSet asstypeDs = QueryServiceHelper.queryDataSet(ReciprocalInitUtils.class.getName() + "queryResultDs_bd",
                "bd_asstacttype", asstacttypeSelectFields, null, null);


        // 维度id、维度编码依次关联维度类型获取维度name和valuesource
        DataSet resultDs = glAssistDs.join(asstypeDs, JoinType.LEFT).on("asstype", "flexfield")
                .select(new String[]{"hg", "asstype", "assval"}, new String[]{"name", "valuesource"}).finish();

        return resultDs;
    }

    /**
     * 批量查询币别名称
     *
     * @param currencyIdSet
     * @return
     */
    public static Map<Long, String> getCurrencyName(Set<Long> currencyIdSet) {
        // Null or empty input yields null.
        if (currencyIdSet == null || currencyIdSet.size() == 0) {
            return null;
        }
        QFilter idFilter = new QFilter("id", "in", currencyIdSet);
        Map<Long, String> currencyIdNameMap = new HashMap<>();
        DataSet ds = QueryServiceHelper.queryDataSet(ReciprocalInitUtils.class.getName() + "getCurrencyName", "bd_currency", "id, name", idFilter.toArray(), null);
        try (ds) {
            if (ds != null) {
                for (Row row : ds) {
                    String name = row.getString("name");
                    Long id = row.getLong("id");
                    // Ids with no currency row are simply absent from the returned map.
                    currencyIdNameMap.put(id, name);
                }
            }
        }
        return currencyIdNameMap;
    }


    /**
     * 来往初始化添加科目相关的过滤条件
     *
     * @param lstFilters
     */
    public static void addReciprocalAccountF7Filter(List<QFilter> lstFilters, Long orgId, Long accountTblId, boolean needBaseDataFilter) {
        // Limits selection to leaf accounts of the given account table that are flagged accheck,
        // optionally narrowed by the org's account data filter.
        lstFilters.add(new QFilter("accounttable", "=", accountTblId));
        if (needBaseDataFilter) {
            QFilter qids = AccountUtils.getAccountDataFilter(orgId, accountTblId);
            lstFilters.add(qids);
        }
        lstFilters.add(new QFilter("isleaf", "=", true));
        lstFilters.add(new QFilter("accheck", "=", true));
    }

    /**
     * 按结束初始化状态过滤往来初始化科目
     *
     * @param needEndInit
     * @param orgId
     * @param bookTypeId
     * @param accountTblId
     * @return ds[id,account,endinitperiod,isendinit,booktype,begindate]
     */
    public static DataSet queryIsEndInitReciprocalInit(boolean needEndInit, Long orgId, Long bookTypeId, Long accountTblId) {
        // needEndInit true keeps accounts not yet ended, including those with no state row, whose
        // isendinit is null after the left join. False keeps only ended accounts.
        DataSet ds = queryAllEndInitReciprocalInit(orgId, bookTypeId, accountTblId);
        if (needEndInit) {
            ds = ds.filter("isendinit = null or isendinit = false");
        } else {
            ds = ds.filter("isendinit = true");
        }
        return ds;
    }

    /**
     * 获取往来科目对应的结束初始化标识、结束初始化期间及其开始日期
     *
     * @param orgId
     * @param bookTypeId
     * @param accountTblId
     * @return ds[id,account,endinitperiod,isendinit,booktype,begindate]
     */
    public static DataSet queryAllEndInitReciprocalInit(Long orgId, Long bookTypeId, Long accountTblId) {
        // Starting point is every reciprocal leaf account of the table, so accounts without a
        // state row are still listed.
        DataSet initDs = getAccountReciprocalInitDs(orgId, accountTblId);
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("booktype", "=", bookTypeId));

        // State rows for the org and book type, keyed by account master id to match the account
        // list.
        DataSet isEndInitDs = QueryServiceHelper.queryDataSet("ReciprocalInitUtil.queryIsEndInitReciprocalInit",
                "gl_reci_init_state", "account.masterid account, endinitperiod, isendinit,booktype", filter.toArray(), null);
        // The left join keeps every account; state columns are null where no state row exists.
        DataSet ds = initDs.join(isEndInitDs, JoinType.LEFT).on("account", "account").select(new String[]
                {"id", "account"}, new String[]{"endinitperiod", "isendinit", "booktype"}).finish();
        // A second left join over all periods attaches the begin date of the end-init period; it
        // is null when no such period is set.
        ds = ds.join(QueryServiceHelper.queryDataSet("ReciprocalInitUtil.queryIsEndInitReciprocalInit", "bd_period", "id periodid,begindate", null, null), JoinType.LEFT)
                .on("endinitperiod", "periodid").select(new String[]{"id", "account", "endinitperiod", "isendinit", "booktype"}, new String[]{"begindate"}).finish();
        return ds;
    }


    /**
     * 获取指定核算主体下应进行来往初始化的末级往来科目
     * id为期间科目表id
     *
     * @param orgId
     * @param accountTblId
     * @return 返回ds格式：[id,account]
     */
    private static DataSet getAccountReciprocalInitDs(Long orgId, Long accountTblId) {
        List<QFilter> lstFilters = new ArrayList<>();
        // Applies the account-table, data-permission, leaf and accheck filters.
        ReciprocalInitUtils.addReciprocalAccountF7Filter(lstFilters, orgId, accountTblId, true);
        // Results are sorted by account number; the master id is aliased account for joining with
        // the state table.
        DataSet ds = QueryServiceHelper.queryDataSet("ReciprocalInitUtil.getAccountReciprocalInitDs", "bd_accountview",
                "id,masterid account", lstFilters.toArray(new QFilter[0]), "number");
        return ds;
    }

    // 将核算项字段追加到字段列表
    private static void addComAssistFields(List<String> fields, List<String> comAssistFields) {
        // A null list adds nothing, so callers can pass the result of an account table that has no
        // common assists.
        if (comAssistFields != null) {
            for (String comassistField : comAssistFields) {
                fields.add(comassistField);
            }
        }
    }

    /**
     * 查询科目（含历史版本）当期重分类凭证的金额，金额取反后按期初余额的字段格式返回
     *
     * @return
     */
    private static DataSet getCurPeriodReClassAgainstVch(AccountBookInfo accountBookInfo, DynamicObject account,
                                                         Long periodId, List<String> accheckFlexField, Set<Long> currencyIdSet
    ) {

        // Maps flex fields to empty sets, as in the other queries; a duplicate field makes toMap
        // throw.
        Map<String, Set<Object>> flexValueMap = accheckFlexField.stream().collect(Collectors.toMap(x -> x, x -> Collections.emptySet()));
        List<QFilter> filters = new ArrayList<>(8);
        // An empty or null currency set applies no currency filter.
        if (CollectionUtils.isNotEmpty(currencyIdSet)) {
            filters.add(new QFilter("entries.currency", "in", currencyIdSet));
        }

        // Amounts are negated debit minus credit, so they cancel the vouchers' effect when summed
        // with balances. Example: debit 0, credit 50 gives 0-(0-50) = 50.
        String selector = "entries.currency currency, " +
                "entries.assgrp assgrp, " +
                "0-(entries.debitori-entries.creditori) beginfor, " +
                "0-(entries.debitlocal-entries.creditlocal) beginlocal";
        // 查找凭证分录核算维
        String vchComAssistFieldStr = CommonAssistUtil.getAccheckKeys("gl_voucher", accountBookInfo.getAccountTableId());
        if (StringUtils.isNotEmpty(vchComAssistFieldStr)) {
            selector = selector + "," + vchComAssistFieldStr;
        }
        long orgId = accountBookInfo.getOrgId();
        long masterId = account.getLong("masterid");

        // The period end date bounds the account history search.
        DynamicObject period = PeriodUtil.getPeriod(periodId, "enddate");
        Date date = period.getDate("enddate");
        Set<Long> accountIdSet = new HashSet<>(8);

        IAccountQueryService accountQueryService = BDGLServiceFactory.getService(IAccountQueryService.class);
        // Collects the ids of every version of this master account valid from epoch time 0 up to
        // the period end, so vouchers posted to older versions are included.
        try (DataSet dataSet = accountQueryService.queryHistoryAccount("id", Collections.singleton(orgId), accountBookInfo.getAccountTableId(), new Date(0), date, Collections.singletonList(new QFilter("masterid", "=", masterId)));) {
            while (dataSet.hasNext()) {
                accountIdSet.add(dataSet.next().getLong("id"));
            }
        }
        Map<String, Set<Object>> tempFlexValueMap = new HashMap<>();
        // For a key of the form "field alias", the part after the first space is used as the map
        // key, for example "x y" becomes "y"; keys without a space stay unchanged.
        flexValueMap.forEach((k, v) -> {
            String[] split = k.split(" ");
            tempFlexValueMap.put(split.length > 1 ? split[1] : k, v);
        });
        DataSet reClassVoucherDs = VoucherUtils.getPrePeriodReClassVchByOrm(orgId, accountBookInfo.getBookTypeId(), accountIdSet, periodId, selector, filters, tempFlexValueMap, false);
        // 补充科目字段，与期初余额字段对齐
        return reClassVoucherDs.addField(account.getLong("id") + "", "account");
    }
}
