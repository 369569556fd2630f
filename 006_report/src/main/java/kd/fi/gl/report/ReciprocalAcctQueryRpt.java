/*
 * Builds the reciprocal account query report as an algo DataSet. The report's filter is read into
 * instance fields first. Current-account records are then fetched from gl_acccurrent under a
 * sharding hint, and reciprocal and write-off amounts are derived for each row. When the account
 * table is versioned, each record's entry id is swapped for the latest record id sharing its
 * masterid. Records are then left-joined to voucher entries that pass the user's voucher filter.
 * Rows grouped by currency with summed amounts are appended, along with a flexorgid column. init
 * must run before every helper, because the helpers read the fields it sets.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IRegisterPropertyListener;
import kd.bos.entity.datamodel.events.RegisterPropertyArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.business.service.TimeoutService;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.util.BusinessLimitService;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.GLUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Report list data plugin whose fields hold the filter values captured by init; query, queryQing
 * and the private helpers all read them, so one instance carries state across its calls.
 */
public class ReciprocalAcctQueryRpt extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(ReciprocalAcctQueryRpt.class);

    /**
     * The entry id is aliased entriesid so query can join the record column voucherentry against
     * it.
     */
    private static final String VCH_SELECT_FIELDS = "id,entries.id entriesid";

    /**
     * The %s is replaced in queryVoucherQing by the account name field chosen through the system
     * parameter for the organization.
     */
    private static final String VCH_SELECT_FIELDS_QING = "id,vouchertype,billno voucherno, entries.id, entries.account vchaccount, entries.account.%s vchacctname";

    // 中间结果集字段
    private static final String SELECT_FIELDS =
        "period,bizdate,bookeddate,voucherid, voucherentry, id,description desc,account accountno,assgrp,currency currencyfield,localcurrency,expiredate,amountfor,amountbalfor,amount,amountbal,biznum, masterid,org,period.number periodnumber,status,comassist1 comassist1id,comassist2 comassist2id";

    // 最终结果集字段
    private static final String SELECT_ACCT_FIELDS =
        "period,bizdate,bookeddate,voucherid,voucherentry,id entryid,desc,accountno,accountname,assgrp,currencyfield,localcurrency,expiredate,amountfor,amountbalfor,amount,amountbal,biznum,org,periodnumber,reciprocalamount,orderfield,writeoffamount,status,comassist1id,comassist2id";

    // 期初分录查询中间结果集字段
    private static final String SELECT_INIT_FIELDS =
        "period,bizdate,bookeddate,voucherid, voucherentry, id, desc, accountno, accountname,assgrp, currencyfield,localcurrency,expiredate,amountfor,amountbalfor,amount,amountbal,biznum, masterid,org,periodnumber,status,comassist1id,comassist2id";

    /**
     * The only column taken from the voucher side in query; after the left join a null id marks a
     * record whose voucher entry failed the voucher filter.
     */
    private static final String RIGHT_JOIN_FIELDS = "id";

    /**
     * Voucher-side columns kept by queryQing; vchaccount and vchacctname later override the
     * record's account number and name.
     */
    private static final String RIGHT_JOIN_FIELDS_QING = "id,vouchertype,voucherno, vchaccount, vchacctname";

    private static final String MASTERID = "masterid";

    /**
     * Voucher filter properties that have a counterpart on gl_acccurrent; checkInitFilter uses
     * this map to copy such conditions onto the record query under the mapped name.
     */
    private static final Map<String, String> INITVOUCHERFILTER = new HashMap() {
        {
            put("bizdate", "bizdate");
            put("entries.edescription", "description");
            put("entries.businessnum", "biznum");
        }
    };

    private DynamicObjectCollection accts;
    private DynamicObject org;
    private DynamicObject booktype;
    private DynamicObject startPeriod;
    private DynamicObject endPeriod;
    private DynamicObject periodtype;
    private Long acctTable;
    private String currency;
    private boolean uncheckvoucher;
    private boolean acctvouch;
    private boolean reciprovouch;
    /**
     * Assist group filters built by setAssitgrpFilter; a non-empty list makes queryRecord register
     * flex properties so the assgrp_ paths can be resolved.
     */
    private List<QFilter> assgrpList = new ArrayList<>();
    /**
     * Set lazily by query or directly by queryQing; getColumns reads its account table, so a query
     * call must come first.
     */
    private MulOrgQPRpt qpRpt; // 多组织会计期间解析
    private static final int VOUCHER_QUERY_SIZE = 1999;

    private static final String PERIOD = "period";
    private static final String AMOUNTFOR = "amountfor";
    private static final String RECIPROCALAMOUNT = "reciprocalamount";
    private static final String AMOUNTBALFOR = "amountbalfor";
    private static final String CURRENCYFIELD = "currencyfield";
    private static final String AMOUNT = "amount";
    private static final String WRITEOFFAMOUNT = "writeoffamount";
    private static final String AMOUNTBAL = "amountbal";
    private static final String LOCALCURRENCY = "localcurrency";

    /**
     * get DataEntityType
     * 
     * @return FilterField DynamicObjType
     * @throws CloneNotSupportedException
     */
    private EntityType getDataEntityType() throws CloneNotSupportedException {
        // Registers the flex properties named in assgrpList onto a clone of the gl_acccurrent
        // entity type, leaving the cached type returned by EntityMetadataCache as it was;
        // queryRecord hands the clone to the ORM.
        FilterField filterField = FilterField
            .create(EntityMetadataCache.getDataEntityType("gl_acccurrent"), "assgrp");
        FlexProp flexProp = (FlexProp)filterField.getSrcFieldProp();

        List<IRegisterPropertyListener> list = flexProp.extendFlexProperties(
            "gl_acccurrent_flexschemefiltercolumnap",
            registerFlexPropertyArgs -> {

            });
        // The property path of each assist filter becomes a select field, so only the flex
        // properties used by the filters are registered.
        List<String> selectFields = new ArrayList<>(10);
        for (QFilter temp : assgrpList) {
            selectFields.add(temp.getProperty());
        }
        EntityType obj =
            (EntityType)EntityMetadataCache.getDataEntityType("gl_acccurrent").clone();
        for (IRegisterPropertyListener listener : list) {
            // Each listener gets its own args over the same clone, and simple and complex
            // properties are both registered on it.
            RegisterPropertyArgs registerPropertyArgs = new RegisterPropertyArgs(obj, selectFields, new ArrayList<>());
            listener.registerSimpleProperty(registerPropertyArgs);
            listener.registerComplexProperty(registerPropertyArgs);
        }
        return obj;
    }

    /**
     *
     * @param param report query param
     * @param obj Query Operation Param
     * @return
     * @throws Throwable
     */
    @SdkDeprecated
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {

        // Created only on the first call; later calls on the same instance reuse the
        // multi-organization period parsing.
        if (qpRpt == null) {
            qpRpt = new MulOrgQPRpt(param.getFilter(), "gl_reciprocal_acct_report"); // multiOrg init
        }
        // Must precede everything below, which reads org, booktype, periods, currency and the
        // flags from fields.
        init(param);

        FilterInfo filterInfo = param.getFilter();
        QFilter vchQFilter = filterInfo.getCommFilter("gl_voucher");
        // Placeholder with no nests; checkInitFilter ANDs or ORs mapped voucher conditions into
        // it, and queryRecord adds it only if any were attached.
        QFilter initQFilter = new QFilter("id", "!=", null);
        // Stays true without a voucher filter; otherwise it is true only when checkInitFilter
        // finds the filter tree satisfiable by carried-over conditions alone, which keeps
        // voucherid = 0 rows after the join.
        boolean queryInitRecord = true;
        if (vchQFilter != null) {
            QFilter vchQFilterCopy = vchQFilter.copy();
            queryInitRecord = checkInitFilter(vchQFilterCopy, initQFilter, true);
        }
        PerformanceWatch watch = new PerformanceWatch(ReciprocalAcctQueryRpt.class, "ReciprocalAcctQueryRpt", false);
        // 查发生额
        watch.start("query#queryRecord");
        DataSet record = queryRecord(org, booktype, accts, startPeriod, endPeriod, currency, uncheckvoucher,
            acctvouch, reciprovouch, initQFilter);
        watch.stop();

        // In both branches the record ends up with an entryid column and without masterid and id,
        // so the later join and select see the same column names.
        boolean isTableVersion = BalanceTransferUtils.isAccountTableVersion(org.getLong("id"), booktype.getLong("id"));
        if (isTableVersion) {
            // 根据masterid查询最新的recordid
            record = updateEntryId(record);
        } else {
            // Renames id to entryid and drops masterid.
            record = record.select(SELECT_ACCT_FIELDS);
        }

        // Captured before the join so the select after it keeps every record column plus the
        // voucher id.
        List<String> recordFields = ReportUtils.getDataSetCols(record);

        DataSet result;
        if (vchQFilter != null) {
            QFilter vchQFilterCopy = vchQFilter.copy();
            // Narrows a copy of the voucher filter to the organizations and period id range parsed
            // by qpRpt; the copy leaves the user's filter object unchanged.
            vchQFilterCopy.and(new QFilter("org", QCP.in, qpRpt.getOrgs()))
                .and(new QFilter("period", QCP.large_equals, Long.valueOf(qpRpt.getStartPeriod())))
                .and(new QFilter("period", QCP.less_equals, Long.valueOf(qpRpt.getEndPeriod())));
            // 查凭证分录
            watch.start("query#queryVoucher");
            // The voucher query runs through the time-limit wrapper, and the resulting row count
            // is checked against the voucher size limit before the join.
            DataSet voucher = BusinessLimitService.voucherQueryWithTimeOut(() -> queryVoucher(vchQFilterCopy));
            BusinessLimitService.checkVchSizeLimit(DataSetHelper.getSize(voucher));
            watch.stop();

            // resultset build
            watch.start("query#join");
            // Left join on voucherentry = entriesid; unmatched rows get a null id and are dropped
            // unless queryInitRecord is true and voucherid is 0. Sorting is by currency,
            // orderfield (1 for detail rows), then business date.
            result = record
                .join(voucher, JoinType.LEFT).on("voucherentry", "entriesid")
                .select(recordFields.toArray(new String[0]), RIGHT_JOIN_FIELDS.split(","))
                .finish().filter(queryInitRecord ? "id is not null or voucherid = 0" : "id is not null")
                .orderBy(new String[] {CURRENCYFIELD, "orderfield", "bizdate"});
            watch.stop();
        } else {
            // No voucher filter means no join, so every record is kept.
            result = record.orderBy(new String[] {CURRENCYFIELD, "orderfield", "bizdate"});
        }

        List<String> resultFields = GLUtil.getDataSetCols(result);
        watch.start("query#result.copy");
        // Totals are computed from a copy so result itself can still be used in the union below.
        DataSet set = result.copy();
        watch.stop();
        DataSet total = totalDataset(set);
        // Reduces the total rows to the result's columns in the same order, so the union lines up
        // column by column.
        DataSet select = total.select(resultFields.toArray(new String[0]));
        result = result.union(select);
        result.select(resultFields.toArray(new String[0]));
        Field[] fields = result.getRowMeta().getFields();
        // When an org column exists, flexorgid copies it per row; otherwise every row gets the
        // filter organization id as a constant. The hidden bos_org column from getColumns binds to
        // flexorgid.
        boolean isShowOrgField = Arrays.stream(fields).anyMatch(x -> x.getAlias().equals("org"));
        if (isShowOrgField) {
            result = result.addField("org", "flexorgid");
        } else {
            result = result.addField(String.valueOf(org.getLong("id")), "flexorgid");
        }
        logger.info("query:{}", watch.show());
        return result;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Hidden basedata column bound to bos_org that carries the flexorgid value added by query
        // and queryQing.
        ReportColumn orgIdColumn = new ReportColumn();
        orgIdColumn.setHide(true);
        orgIdColumn.setFieldKey("flexorgid");
        orgIdColumn.setEntityId("bos_org");
        orgIdColumn.setCaption(
            new LocaleString(ResManager.loadKDString("核算组织", "AssistBalHelper_4", "fi-gl-report", new Object[0])));
        orgIdColumn.setFieldType("basedata");
        columns.add(orgIdColumn);
        // Appends common assist columns for the account table held by qpRpt, so qpRpt must already
        // be set.
        return CommonAssistUtil.reportColumnsAppendComAssist(qpRpt.getAccountTable(), columns);
    }

    /**
     * 轻量版取数
     * 
     * @param param
     * @param qpRpt
     * @return
     * @throws Throwable
     */
    public DataSet queryQing(ReportQueryParam param, MulOrgQPRpt qpRpt) throws Throwable {
        // Unlike query, this always replaces qpRpt with the caller's instance.
        this.qpRpt = qpRpt; // multiOrg init
        init(param);
        FilterInfo filterInfo = param.getFilter();
        QFilter vchQFilter = filterInfo.getCommFilter("gl_voucher");
        QFilter initQFilter = new QFilter("id", "!=", null);
        boolean queryInitRecord = true;
        if (vchQFilter != null) {
            QFilter vchQFilterCopy = vchQFilter.copy();
            queryInitRecord = checkInitFilter(vchQFilterCopy, initQFilter, true);
        }
        // 查发生额
        DataSet record = queryRecord(org, booktype, accts, startPeriod, endPeriod, currency, uncheckvoucher,
            acctvouch, reciprovouch, initQFilter);

        boolean isTableVersion = BalanceTransferUtils.isAccountTableVersion(org.getLong("id"), booktype.getLong("id"));
        if (isTableVersion) {
            // 根据masterid查询最新的recordid
            record = updateEntryId(record);
        } else {
            record = record.select(SELECT_ACCT_FIELDS);
        }
        List<String> recordFields = ReportUtils.getDataSetCols(record);
        // The voucher query is built from the report filters; when no accounts are chosen, the
        // records' own accounts are used.
        DataSet voucher = queryVoucherQing(param, record);
        // Matches on both voucher id and entry id, so a record links only to its own voucher line.
        DataSet result = record.join(voucher, JoinType.LEFT)
            .on("voucherid", "id").on("voucherentry", "entries.id")
            .select(recordFields.toArray(new String[0]), RIGHT_JOIN_FIELDS_QING.split(",")).finish()
            .filter(queryInitRecord ? "id is not null or voucherid = 0" : "id is not null")
            .orderBy(new String[] {CURRENCYFIELD, "orderfield", "bizdate"});

        List<String> resultFields = GLUtil.getDataSetCols(result);
        DataSet set = result.copy();
        DataSet total = totalDataset(set);
        DataSet select = total.select(resultFields.toArray(new String[0]));
        result = result.union(select);
        // The account columns are rebuilt so voucher values win where present. A vchaccount of
        // null or 0 falls back to the record's accountno. Total rows have a null vchacctname and
        // keep the total label in accountname.
        resultFields.remove("vchacctname");
        resultFields.remove("accountname");
        resultFields.remove("vchaccount");
        resultFields.remove("accountno");
        resultFields.add("case when vchacctname is null then accountname else vchacctname end accountname");
        resultFields
            .add("case when vchaccount is null or vchaccount == 0 then accountno else vchaccount end accountno");
        result = result.select(resultFields.toArray(new String[0]));
        Field[] fields = result.getRowMeta().getFields();
        boolean isShowOrgField = Arrays.stream(fields).anyMatch(x -> x.getAlias().equals("org"));
        if (isShowOrgField) {
            result = result.addField("org", "flexorgid");
        } else {
            result = result.addField(String.valueOf(org.getLong("id")), "flexorgid");
        }
        return result;
    }

    /**
     * 轻量版查凭证
     * 
     * @param reportQueryParam
     * @param recordDt
     * @return
     */
    private DataSet queryVoucherQing(ReportQueryParam reportQueryParam, DataSet recordDt) {
        // 凭证中科目名称的字段是有参数控制的
        String accountNameField = GLUtil.getAcctNameBySysParam((Long)org.getPkValue());
        String selectField = String.format(VCH_SELECT_FIELDS_QING, accountNameField);
        // 凭证过滤条件
        List<QFilter> lstVchFilters = new ArrayList<>(64);
        // 在过滤条件过滤核算组织
        lstVchFilters.add(new QFilter("org", QCP.equals, org.getPkValue()));
        // 在过滤条件过滤账簿
        lstVchFilters.add(new QFilter("booktype", QCP.equals, booktype.getPkValue()));

        // 取到用户选择的科目
        Set<Object> acctMIds = new HashSet<>(32);
        // 如果有选择科目
        if (accts != null) {
            acctMIds.addAll(GLUtil.getIdsFromDynCollection(accts, MASTERID));
        } else {
            // 未选择科目时，取发生额结果中的科目
            for (Row row : recordDt.copy()) {
                acctMIds.add(row.get("accountno"));
            }
        }

        // 根据科目id取时间段内改变过的科目id
        List<QFilter> accountFilters = new ArrayList<>(8);
        // 在科目中过滤用户选择的科目
        accountFilters.add(new QFilter(MASTERID, QCP.in, acctMIds));
        Set<Long> orgIds = new HashSet<>(8);
        orgIds.add((Long)org.getPkValue());
        // 取到改变过的科目
        Set<Long> accountIds = BDGLServiceFactory.getService(IAccountQueryService.class)
            .queryHistoryAccountIds(orgIds, acctTable, startPeriod.getDate("enddate"),
                endPeriod.getDate("enddate"), accountFilters, -1);
        // 用调整后的科目过滤凭证分录科目
        lstVchFilters.add(new QFilter("entries.account", QCP.in, accountIds));

        // 取参数期间范围的period id;
        List<Long> periodList = getPeriodIds(startPeriod, endPeriod);
        QFilter periodFilter = new QFilter(PERIOD, QCP.in, periodList);
        // 在过滤条件过滤查询期间的凭证
        lstVchFilters.add(periodFilter);

        // 过滤查询币别
        if (!"allcurrency".equals(currency)) {
            lstVchFilters.add(new QFilter("entries.currency", QCP.equals, Long.valueOf(currency)));
        }

        // 对核算维度的查询过滤
        lstVchFilters.addAll(qpRpt.getComAssistFiltersForBill(key -> {
            return "entries." + key;
        }));

        // The user's voucher filter is applied as given, with no copy or remapping.
        QFilter vchQFilter = reportQueryParam.getFilter().getCommFilter("gl_voucher");
        if (vchQFilter != null) {
            lstVchFilters.add(vchQFilter);
        }
        List<QFilter> newQFilters = new ArrayList<>(lstVchFilters);
        // Builds the voucher entity type with a forced inner join for flex filter items, plus any
        // extra filters it produces, which are added to the list.
        FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_voucher",
            reportQueryParam, OrmJoinType.FORCE_INNER, false);
        if (!flexDynamicOrmVO.getFilters().isEmpty()) {
            newQFilters.addAll(flexDynamicOrmVO.getFilters());
        }

        return VoucherQueryUtils.ormQueryDataSet(flexDynamicOrmVO.getMainEntityType(), selectField,
            newQFilters.toArray(new QFilter[0]), null, -1);
    }

    /**
     * 按masterid关联最新记录，取其id作为entryid
     *
     * @param record
     * @return
     */
    private DataSet updateEntryId(DataSet record) {

        // Returns id and masterid of the records that are currently effective for the
        // organization, book type, periods and currency.
        DataSet latestReocrd = queryLatestRecordId(org, booktype, startPeriod, endPeriod, currency);

        List<String> recordFields = GLUtil.getDataSetCols(record);
        // masterid and id are removed so that the latest record's id alone supplies entryid.
        recordFields.remove("masterid");
        recordFields.remove("id");

        // Inner join: a record with no current counterpart for its masterid is dropped; one with
        // several counterparts is repeated once for each.
        record = record.join(latestReocrd, JoinType.INNER).on("masterid", "masterid")
            .select(recordFields.toArray(new String[0]), new String[] {"id entryid"}).finish();

        return record;
    }

    private void init(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        // Every filter value the helpers use is read here into fields and overwrites the previous
        // call's values.
        reciprovouch = filterInfo.getBoolean("reciprovouch");
        acctvouch = filterInfo.getBoolean("acctvouch");
        accts = filterInfo.getDynamicObjectCollection("account");
        org = filterInfo.getDynamicObject("org");
        booktype = filterInfo.getDynamicObject("booktype");
        startPeriod = filterInfo.getDynamicObject("startperiod");
        endPeriod = filterInfo.getDynamicObject("endperiod");
        acctTable = filterInfo.getLong("accounttable");
        currency = filterInfo.getString("currency");
        List<FilterItemInfo> iteminfos = param.getFilter().getFlexFilterItems();
        uncheckvoucher = filterInfo.getBoolean("uncheckvoucher");
        periodtype = filterInfo.getDynamicObject("periodtype");
        // With no flex filter items the assist filter list is reset to an empty list.
        if (iteminfos.isEmpty()) {
            assgrpList = new ArrayList<QFilter>(1);
        } else {
            setAssitgrpFilter(iteminfos);
        }
    }

    private void setAssitgrpFilter(List<FilterItemInfo> iteminfos) {
        // For each flex item, the assist type whose flexfield equals the item's property name is
        // loaded. A filter on assgrp_<prop>.propertyId is always added. When values were chosen,
        // an id IN filter over the assist type's value source path is added too; an empty value
        // set matches any value of that assist type.
        for (FilterItemInfo filterItemInfo : iteminfos) {
            Set<Object> values = (Set)filterItemInfo.getValue();
            String propName = filterItemInfo.getPropName();

            DynamicObject assistType = BusinessDataServiceHelper.loadSingleFromCache("bd_asstacttype",
                new QFilter[] {new QFilter("flexfield", QCP.equals, propName)});
            QFilter filter = new QFilter(String.format("assgrp_%s.propertyId", propName), QCP.equals, assistType.getPkValue());
            assgrpList.add(filter);
            if (!values.isEmpty()) {
                QFilter filter_value = new QFilter(
                    String.format("assgrp_%s.%s.id", propName,
                        assistType.getDynamicObject("valuesource").getString("number")),
                    QCP.in, values);
                assgrpList.add(filter_value);
            }
        }
    }

    private QFilter[] getLatestRecordFilters(DynamicObject org, DynamicObject booktype, DynamicObject startPeriod,
        DynamicObject endPeriod, String currency) {

        // Conditions for the current records fetched by queryLatestRecordId.
        Long orgId = org.getLong("id");
        QFilter qorg = new QFilter("org", QCP.equals, orgId);

        Long booktypeId = booktype.getLong("id");
        QFilter qbooktype = new QFilter("booktype", QCP.equals, booktypeId);

        List<Long> periodList = getPeriodIds(startPeriod, endPeriod);
        // Period id 0 is added to the range, so records stored with period 0 also match.
        periodList.add(0L);
        QFilter qperiod = new QFilter("period", QCP.in, periodList);
        QFilter qother = null;
        if (!"allcurrency".equals(currency)) {
            qother = new QFilter("currency", QCP.equals, Long.valueOf(currency));
        }

        // Keeps only records whose uneffectivedate equals the end date from BalanceTransferUtils,
        // which are the currently effective ones.
        QFilter acctRefFilter = new QFilter("uneffectivedate", QCP.equals,
            BalanceTransferUtils.getEndDate());

        // qother is left null when the currency is "allcurrency".
        return new QFilter[] {qorg, qbooktype, qperiod, acctRefFilter, qother};
    }

    /**
     * 根据开始期间结束期间和期间类型查询期间
     * 
     * @param startPeriod 开始期间
     * @param endPeriod 结束期间
     * @return 期间范围内id
     */
    private List<Long> getPeriodIds(DynamicObject startPeriod, DynamicObject endPeriod) {
        // Selects periods of the filter's period type whose ids lie from the start period id to
        // the end period id, both ends included.
        List<QFilter> periodFilters = new ArrayList<>(16);

        QFilter periodTypeFilter = new QFilter("periodtype.id", QCP.equals, periodtype.getPkValue());
        QFilter periodRangeFilter = new QFilter("id", QCP.large_equals, startPeriod.getPkValue())
            .and("id", QCP.less_equals, endPeriod.getPkValue());
        periodFilters.add(periodTypeFilter);
        periodFilters.add(periodRangeFilter);

        // Loaded through the cache, keyed by id; the returned list has one id for each matching
        // period.
        Map<Object, DynamicObject> periodDynMap = BusinessDataServiceHelper.loadFromCache("bd_period", "id",
            periodFilters.toArray(new QFilter[0]));

        List<Long> periodList = new ArrayList<Long>(16);
        for (DynamicObject entry : periodDynMap.values()) {
            periodList.add(entry.getLong("id"));
        }
        return periodList;
    }

    /**
     * 构造账户发生额查询条件
     *
     * @param org
     * @param booktype
     * @param accts
     * @param startPeriod
     * @param endPeriod
     * @param currency
     * @param uncheckvoucher
     * @param acctvouch
     * @param reciprovouch
     * @return
     */
    private List<QFilter> getRecordFilters(DynamicObject org, DynamicObject booktype,
        DynamicObjectCollection accts, DynamicObject startPeriod, DynamicObject endPeriod, String currency,
        boolean uncheckvoucher, boolean acctvouch, boolean reciprovouch) {
        // basic filters
        QFilter qorg = new QFilter("org", QCP.equals, org.getPkValue());
        QFilter qbooktype = new QFilter("booktype", QCP.equals, booktype.getPkValue());
        QFilter qAccountTable = new QFilter("accounttable", QCP.equals, acctTable);
        List<Long> periodList = getPeriodIds(startPeriod, endPeriod);
        QFilter qperiod = new QFilter(PERIOD, QCP.in, periodList);

        // Collects the master ids of accounts whose reciprocal init state has isendinit = "1",
        // limited to the chosen accounts when there are any; records are restricted to these
        // accounts.
        Set<Long> initAcctIds = new HashSet<>();
        {
            List<QFilter> filters = new ArrayList<>(8);
            filters.add(new QFilter("org", QCP.equals, org.getPkValue()));
            filters.add(new QFilter("booktype", QCP.equals, booktype.getPkValue()));
            filters.add(new QFilter("isendinit", QCP.equals, "1"));
            if (accts != null) {
                List<Object> acctIds = GLUtil.getIdsFromDynCollection(accts, MASTERID);
                filters.add(new QFilter("account.masterid", QCP.in, acctIds));
            }
            DataSet initState = QueryServiceHelper.queryDataSet("fi.gl.ReciprocalAcctQueryRpt.initstate",
                "gl_reci_init_state", "endinitperiod,account.masterid", filters.toArray(new QFilter[0]), null);
            // Try-with-resources closes the init state DataSet once it has been read.
            try (initState) {
                for (Row row : initState) {
                    long acctId = row.getLong("account.masterid");
                    initAcctIds.add(acctId);
                }
            }
        }

        QFilter endInitActFilter = new QFilter("account", QCP.in, initAcctIds);
        QFilter qother = null;
        if (!"allcurrency".equals(currency)) {
            qother = new QFilter("currency", QCP.equals, Long.valueOf(currency));
        }

        // When uncheckvoucher is set, records with status "2" are excluded; this is ANDed onto any
        // currency condition.
        if (uncheckvoucher) {
            if (qother == null) {
                qother = new QFilter("status", QCP.not_equals, "2");
            } else {
                qother = qother.and(new QFilter("status", QCP.not_equals, "2"));
            }
        }

        // Only the account-vouch flag: keep rows where amountfor > 0, or amountfor = 0 with amount
        // > 0. For example, amountfor 0 and amount 50 passes. With both flags or neither, no
        // direction condition is added.
        if (acctvouch && !reciprovouch) {
            QFilter acctVouchFilter = new QFilter(AMOUNTFOR, ">", BigDecimal.ZERO)
                .or(new QFilter(AMOUNTFOR, "=", BigDecimal.ZERO).and(new QFilter(AMOUNT, ">", BigDecimal.ZERO)));
            if (qother == null) {
                qother = acctVouchFilter;
            } else {
                qother = qother.and(acctVouchFilter);
            }
        }

        // Only the reciprocal-vouch flag: the mirror rule, amountfor < 0, or amountfor = 0 with
        // amount < 0.
        if (reciprovouch && !acctvouch) {
            QFilter reciproVouchFilter = new QFilter(AMOUNTFOR, "<", BigDecimal.ZERO)
                .or(new QFilter(AMOUNTFOR, "=", BigDecimal.ZERO).and(new QFilter(AMOUNT, "<", BigDecimal.ZERO)));
            if (qother == null) {
                qother = reciproVouchFilter;
            } else {
                qother = qother.and(reciproVouchFilter);
            }
        }

        List<QFilter> list = new ArrayList<QFilter>(10);
        list.add(qorg);
        list.add(qbooktype);
        list.add(qperiod);
        list.add(qother);
        list.add(endInitActFilter);
        list.add(qAccountTable);
        // 辅助核算过滤
        for (QFilter temp : assgrpList) {
            list.add(temp);
        }
        // Common assist dimension filters built by qpRpt for the balance-side fields.
        List<QFilter> billFilters = qpRpt.getComAssistFiltersForBal();
        list.addAll(billFilters);
        return list;
    }

    private DataSet queryLatestRecordId(DynamicObject org, DynamicObject booktype, DynamicObject startPeriod,
        DynamicObject endPeriod, String currency) {
        QFilter[] filters = getLatestRecordFilters(org, booktype, startPeriod, endPeriod, currency);

        // sharding hint
        long startPeriodId = startPeriod.getLong("id");
        long endPeriodId = endPeriod.getLong("id");
        Map<Long, Tuple<Date, Date>> periodDates =
            PeriodService.getPeriodDates(Arrays.asList(startPeriodId, endPeriodId));
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent",
            new HintCondition("forgid", "=", org.getLong("id")),
            new HintCondition("fbookeddate", ">=", periodDates.get(startPeriodId).item1),
            new HintCondition("fbookeddate", "<=", periodDates.get(endPeriodId).item2))) {
            return QueryServiceHelper.queryDataSet("queryLatestRecordId", "gl_acccurrent",
                "id, masterid", filters, null);
        }
    }

    private DataSet queryRecord(DynamicObject org, DynamicObject booktype, DynamicObjectCollection accts,
        DynamicObject startPeriod, DynamicObject endPeriod, String currency, boolean uncheckvoucher,
        boolean acctvouch, boolean reciprovouch, QFilter initQFilter) throws CloneNotSupportedException {
        // The filter list is copied so the initQFilter conditions can be added without touching
        // the list getRecordFilters returned.
        List<QFilter> filters = getRecordFilters(org, booktype, accts, startPeriod, endPeriod, currency,
            uncheckvoucher, acctvouch, reciprovouch);

        ORM orm = ORM.create();
        List<QFilter> newQFilter = new ArrayList<>(filters);
        // The custom entity type is needed only when assist filters exist, since only those use
        // the registered assgrp_ properties.
        if (assgrpList.size() > 0) {
            orm.setDataEntityType("gl_acccurrent", getDataEntityType());
        }

        // A bare initQFilter has no nests and is skipped; once checkInitFilter has attached
        // conditions, the mapped voucher criteria narrow the records.
        if (initQFilter.getNests(false).size() > 0) {
            newQFilter.add(initQFilter);
        }

        // sharding hint
        Map<Long, Tuple<Date, Date>> periodDates =
            PeriodService.getPeriodDates(Arrays.asList(startPeriod.getLong("id"), endPeriod.getLong("id")));
        // Same org and booked-date sharding hint as queryLatestRecordId, so only the shards for
        // the period span are scanned.
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent",
            new HintCondition("forgid", "=", org.getLong("id")),
            new HintCondition("fbookeddate", ">=", periodDates.get(startPeriod.getLong("id")).item1),
            new HintCondition("fbookeddate", "<=", periodDates.get(endPeriod.getLong("id")).item2))) {
            // 查询发生额中间结果
            DataSet dt = orm.queryDataSet("gl_reciprocal_queryrecord", "gl_acccurrent",
                 ReciprocalAcctQueryRpt.SELECT_FIELDS, newQFilter.toArray(new QFilter[0]), null);

            // accountname is added empty so the column set matches SELECT_ACCT_FIELDS and the
            // total rows, which fill it with a label.
            dt = dt.addNullField("accountname");
            // Keeps only rows whose id equals their masterid.
            dt = dt.filter("id = masterid");

            // reciprocalamount = amountfor - amountbalfor and writeoffamount = amount - amountbal;
            // for example, amountfor 100 and amountbalfor 30 give 70. orderfield 1 marks detail
            // rows.
            return dt.addField("amountfor-amountbalfor", RECIPROCALAMOUNT)
                .addField("amount - amountbal", WRITEOFFAMOUNT).addField("1", "orderfield");
        }
    }

    private DataSet queryVoucher(QFilter vchQFilter) {
        // Runs the voucher entry query through TimeoutService with a limit of 30, under a sharding
        // hint on organization and period id range.
        return TimeoutService.query(() -> {
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent",
                new HintCondition("forgid", "=", org.getLong("id")),
                new HintCondition("fperiodid", ">=", Long.valueOf(qpRpt.getStartPeriod())),
                new HintCondition("fperiodid", "<=", Long.valueOf(qpRpt.getEndPeriod())))) {
                return VoucherQueryUtils.queryDataSet(VCH_SELECT_FIELDS, vchQFilter.toArray(), null, -1);
            }
        }, 30);
    }

    private DataSet totalDataset(DataSet dataset) {

        // Groups by the currency and local currency pair and sums the six amount columns; for
        // example, two rows of one currency with amountfor 100 and 50 yield one row with 150.
        DataSet sum = dataset
            .select(
                new String[] {AMOUNTFOR, RECIPROCALAMOUNT, AMOUNTBALFOR, AMOUNT, AMOUNTBAL, WRITEOFFAMOUNT, CURRENCYFIELD, LOCALCURRENCY})
            .groupBy(new String[] {CURRENCYFIELD, LOCALCURRENCY}).sum(AMOUNTFOR).sum(AMOUNTBALFOR)
            .sum(RECIPROCALAMOUNT).sum(AMOUNT).sum(AMOUNTBAL).sum(WRITEOFFAMOUNT).finish();
        // 补充发生额字段和凭证字段
        return sum.addNullField(new String[] {PERIOD, "bizdate", "bookeddate", "voucherid", "voucherentry", "entryid", "desc",
            "accountno", "assgrp", "expiredate", "biznum", "org", "periodnumber", "comassist1id", "comassist2id"})
            .addField(
                String.format(ResManager.loadKDString("%1$s合计%2$s", "ReciprocalAcctQueryRpt_0", "fi-gl-report", new Object[0]), "'",
                    "'"),
                "accountname")
            .addField("2", "orderfield").addNullField(new String[] {"vouchertype",
                "voucherno", "vchaccount", "vchacctname", "id", "status"});
    }

    private boolean checkInitFilter(QFilter qFilter, QFilter initQFilter, boolean isAnd) {
        // Walks a voucher filter tree recursively and copies every condition on a mapped property
        // into initQFilter, ANDing or ORing it as its nest says. The first condition ever attached
        // is always ANDed.
        boolean queryInitRecord = true;
        // Mapped root: the result starts true and is then combined with each nested result by that
        // nest's AND or OR.
        if (INITVOUCHERFILTER.containsKey(qFilter.getProperty())) {
            // A bizdate condition with a String value is not carried over, and the false result
            // excludes voucherid = 0 rows.
            if ("bizdate".equals(qFilter.getProperty()) && qFilter.getValue() instanceof String) {
                return false;
            }
            QFilter qFilter1 =
                new QFilter(INITVOUCHERFILTER.get(qFilter.getProperty()), qFilter.getCP(), qFilter.getValue());
            if (isAnd) {
                initQFilter.and(qFilter1);
            } else {
                if (initQFilter.getNests(false).size() == 0) {
                    initQFilter.and(qFilter1);
                } else {
                    initQFilter.or(qFilter1);
                }
            }

            // Example: biznum = X AND vouchertype = Y. The root is mapped (true) and the nest is
            // not (false), so AND gives false. The biznum condition still reaches the record
            // query.
            List<QFilter.QFilterNest> qFilterNests = qFilter.getNests(false);
            if (!CollectionUtils.isEmpty(qFilterNests)) {
                for (QFilter.QFilterNest qFilterNest : qFilterNests) {
                    boolean result = checkInitFilter(qFilterNest.getFilter(), initQFilter, qFilterNest.isAnd());
                    queryInitRecord =
                        qFilterNest.isAnd() ? queryInitRecord && result : queryInitRecord || result;
                }
            }

        } else {
            // Unmapped root starts false, but its nests are still walked, so any mapped conditions
            // among them are copied into initQFilter.
            queryInitRecord = false;
            List<QFilter.QFilterNest> qFilterNests = qFilter.getNests(false);
            if (!CollectionUtils.isEmpty(qFilterNests)) {
                for (QFilter.QFilterNest qFilterNest : qFilterNests) {
                    boolean result = checkInitFilter(qFilterNest.getFilter(), initQFilter, qFilterNest.isAnd());
                    queryInitRecord =
                        qFilterNest.isAnd() ? queryInitRecord && result : queryInitRecord || result;
                }
            } else {
                queryInitRecord = false;
            }
        }
        return queryInitRecord;
    }
}
