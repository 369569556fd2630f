/*
 * Static helpers for general-ledger reports. They resolve account ids and master ids from assist
 * (flex) accounting items, account trees, version tables and date windows. They reshape report
 * rows so that debit, credit and balance amounts follow an account's direction, and they build
 * assist-group filters and an extended voucher entity for ORM queries. Direction handling flows
 * from showRowDataByActDC into setBalAndDC, mergeDebitCreditValue and showBalValueByDC, while
 * getActAndDCMap shares a per-thread map of account directions. Voucher queries by assist group
 * need buildEnhanceAssistgrpEntity and buildVoucherAssGrpFilter applied together, as
 * queryVoucherByAssistGrp does. A DataSet read inside a method is closed there; one that is
 * returned is left to the caller.
 */
package kd.fi.gl.report;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.NullType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.util.Tuple2;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAssociatedAccountService;
import kd.fi.bd.model.Context;
import kd.fi.bd.model.JsonObjectAdapter;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.report.subsidiary.AssistBalanceQuery;
import kd.fi.gl.report.subsidiary.SubsidiaryRow;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.vo.ReportFieldSettingVo;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Holds no instance state; the only shared state is the thread-level account-direction map stored
 * under ACCT_DC_CACHE.
 */
public class ReportUtils {

    private static final String ASSGRP = "assgrp";

    private static final String ASSIST_BD_SELECTFIELDS = "hg assisthg,asstype,assval val";
    /**
     * 按所有币种查询的枚举值：所有币种
     */
    public static final String CURRENCY_TYPE_ALL = "allcurrency";
    /**
     * 按币种查询的枚举值：本位币
     */
    public static final String CURRENCY_TYPE_BASE = "basecurrency";
    /**
     * 按币种查询的枚举值：报告币
     */
    public static final String CURRENCY_TYPE_RPT = "reportcurrency";

    /**
     * Tags set by buildAssistMap: this one marks manual-text assist values, and the next two mark
     * base-data values whose primary key is a string or a long.
     */
    private static final String TYPE_TXT = "type_txt";

    private static final String TYPE_BASE_STRING = "type_base_str";

    private static final String TYPE_BASE_LONG = "type_base_long";

    /**
     * Reference entity for each added assist property in buildEnhanceAssistgrpEntity;
     * gl_assist_txt is used instead for manual-text items.
     */
    private static final String ASSIST_DB = "gl_assist_bd";

    private static final String ASSIST_TXT = "gl_assist_txt";

    /**
     * Assist item type entity that fillAssistTypeName queries by flex field.
     */
    private static final String ASSIST_TYPE = "bd_asstacttype";

    /**
     * ThreadCache key under which getActAndDCMap keeps, for the current thread, a map from
     * "org-table" keys to account direction maps.
     */
    private static final String ACCT_DC_CACHE = "reportutil-acctdc";
    /**
     * 通过指定的辅助核算字段和值,查询满足条件的会计科目ID
     *
     * @param orgIDs        财务组织
     * @param accountTableId 科目表
     * @param flexFields    辅助核算项
     * @param endPeriod     结束期间
     * @return
     */
    @SdkDeprecated
    public static Set<Long> getAccIdsByFlexFields(List<Long> orgIDs,long accountTableId,Set<String> flexFields, long endPeriod){
        // Resolves the leaf accounts that carry every given assist item; item1 holds version ids
        // and item2 holds their master ids.
        Tuple<Set<Long>, Set<Long>> accTuple = getAccTupleByFlexFields(orgIDs, accountTableId, flexFields, endPeriod);
        Set<Long> accIds = accTuple.item1;
        Set<Long> accmasterIds = accTuple.item2;

        // Extends the id set with other versions of the same master accounts in this account
        // table, so rows booked on another version of a matched account also match.
        List<QFilter> filters=new ArrayList<QFilter>();
        filters.add(new QFilter("accounttable", "=",accountTableId));
        filters.add(new QFilter("masterid", "in",accmasterIds));
        DynamicObject endperiod = BusinessDataServiceHelper.loadSingleFromCache(endPeriod, "bd_period");
        // Keeps versions that start before the end period's end date and whose end date is on or
        // after the value from AccountVersionUtil.getEndDate().
        filters.add(new QFilter("startdate", "<", endperiod.getDate("enddate")));
        filters.add(new QFilter("enddate", ">=", AccountVersionUtil.getEndDate()));
        // Only the id column is read, because the master ids of these versions are already in
        // accmasterIds.
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryAccIdsByFlexFields2","bd_accountview","id", filters.toArray(new QFilter[0]),null);
        try {
            for (Row row : dataSet) {
                // Adds into the set from accTuple.item1, which getAccTupleByFlexFields creates
                // locally, so the caller gets the ids from both queries in one set.
                accIds.add(row.getLong("id"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return accIds;
    }


    /**
     * 通过指定的辅助核算字段和值,查询满足条件的会计科目ID
     *
     * @param orgIDs        财务组织
     * @param accountTableId 科目表
     * @param flexFields    辅助核算项
     * @param endPeriod     结束期间
     * @return
     */
    public static Set<Long> getAccIdsByFlexFieldsForBalance(List<Long> orgIDs,long accountTableId,Set<String> flexFields, long endPeriod){
        // Unlike the deprecated overload, returns only the version ids found by the SQL, without
        // adding other versions of the same masters.
        Tuple<Set<Long>, Set<Long>> accTuple = getAccTupleByFlexFields(orgIDs, accountTableId, flexFields, endPeriod);
        return accTuple.item1;
    }

    /**
     * 通过指定的辅助核算字段和值,查询满足条件的会计科目ID
     *
     * @param orgIDs        财务组织
     * @param accountTableId 科目表
     * @param flexFields    辅助核算项
     * @param endPeriod     结束期间
     * @return
     */
    public static Tuple<Set<Long>, Set<Long>> getAccTupleByFlexFields(List<Long> orgIDs, long accountTableId, Set<String> flexFields, long endPeriod) {
        // Maps each flex field to its assist item type id, which is the value bound for
        // fasstactitemid in each join below.
        DynamicObjectCollection acttypeColl = QueryServiceHelper.query("bd_asstacttype", "id,flexfield",
                new QFilter("flexfield", "in", flexFields).toArray());
        Map<String, Long> typeMap = new HashMap<>();
        for (DynamicObject acttype : acttypeColl) {
            typeMap.put(acttype.getString("flexfield"), acttype.getLong("id"));
        }

        // 辅助核算项按每组5个分批查询，各批结果取交集
        List<List<String>> flexFieldList = Lists.partition(new ArrayList<>(flexFields), 5);
        // With 7 flex fields the batches hold 5 and 2 items, so an account counts only if it
        // appears in both batch results, that is, if it carries all 7 items.
        List<Set<Long>> accIdList = new ArrayList<>(flexFieldList.size());
        List<Set<Long>> accMasterIdList = new ArrayList<>(flexFieldList.size());
        // Its enddate bounds the validity window: an account version must start on or before the
        // period end and end on or after it.
        DynamicObject endperiod = BusinessDataServiceHelper.loadSingleFromCache(endPeriod, "bd_period");

        for (List<String> ffs : flexFieldList) {
            StringBuilder sql = new StringBuilder();
            sql.append("select a.fid,a.fmasterid from T_BD_Account a ");
            StringBuilder where = new StringBuilder();
            where.append(" WHERE a.faccounttableid = ?  and a.fisleaf = '1' ");
            // Org ids are written into the SQL text rather than bound. An empty org list drops
            // this condition, so accounts of every org in the table qualify. Otherwise an account
            // qualifies when it matches the fixed control-strategy and status codes, or when it is
            // assigned to one of the orgs in T_BD_Account_U.
            String useRangeF = " and (fctrlstrategy = '5' AND fstatus = 'C' OR (a.fid in (select fdataid from T_BD_Account_U where fuseorgid in (%s)))) ";
            if (!orgIDs.isEmpty()) {
                where.append(String.format(useRangeF, orgIDs.stream().map(Object::toString).collect(Collectors.joining(", "))));
            }
            where.append(" and a.fenddate >= ? ");
            where.append(" and a.fstartdate <= ? ");
            // Bind order must follow placeholder order in the final text: the table id, then the
            // period end date for fenddate and for fstartdate, then one assist item type id per
            // join condition. The joins go into the FROM part and carry no placeholders, so the
            // item ids still land after the dates.
            List<Object> sp = new ArrayList<>(flexFields.size());
            sp.add(accountTableId);
            //加结束期间控制
            sp.add(endperiod.getDate("enddate"));
            sp.add(endperiod.getDate("enddate"));
            int i = 1;
            for (String s : ffs) {
                // Each item adds its own alias a1, a2, ... of T_BD_AccountAsstActItem, joined on
                // the account id. Every alias must match a different item id, so only accounts
                // having all items of the batch survive the inner joins; a batch of at most 5 caps
                // the joins per statement.
                sql.append(" INNER JOIN T_BD_AccountAsstActItem a").append(i).append(" ON a.fid=a").append(i).append(".fid");
                where.append(" and a").append(i).append(".fasstactitemid = ? ");
                sp.add(typeMap.get(s));
                i++;
            }
            // Fresh sets per batch; they become the operands of the intersection after the loop.
            Set<Long> accIds = new HashSet<>();
            Set<Long> accMasterIds = new HashSet<>();
            // The FROM part with its joins is complete before the WHERE text is appended, giving
            // "select ... from T_BD_Account a INNER JOIN ... WHERE ...".
            try (DataSet dataSet = DB.queryDataSet("getAccTupleByFlexFields", DBRoute.of("gl"), sql.append(where).toString(), sp.toArray())) {
                for (Row row : dataSet) {
                    accIds.add(row.getLong("fid"));
                    accMasterIds.add(row.getLong("fmasterid"));
                }
            }
            accIdList.add(accIds);
            accMasterIdList.add(accMasterIds);
        }
        // Intersects the per-batch results. A single batch is returned as it is, and an empty
        // flexFields set gives no batches and therefore an empty set.
        Set<Long> resultAccIds = accIdList.stream()
                .reduce((s1, s2) -> {
                    Set<Long> result = new HashSet<>(s1);
                    result.retainAll(s2);
                    return result;
                }).orElseGet(() -> new HashSet<>(0));

        // The same intersection is applied to the master ids, independently of the id sets.
        Set<Long> resultAccMasterIds = accMasterIdList.stream()
                .reduce((s1, s2) -> {
                    Set<Long> result = new HashSet<>(s1);
                    result.retainAll(s2);
                    return result;
                }).orElseGet(() -> new HashSet<>(0));
        return Tuple.create(resultAccIds, resultAccMasterIds);
    }

    /**
     * 通过指定的辅助核算字段(指定的基础资料),查询满足条件的会计科目ID
     *
     * @param accountTableId 科目表
     * @param flexFields    辅助核算项
     * @return
     */
    @Deprecated
    public static Set<Long> getAccIdsByFlexFields(long accountTableId,Set<String> flexFields){
        // Older form of the lookup: one statement with a join per flex field, covering leaf and
        // non-leaf accounts of the table, with no org or date condition.
        DynamicObjectCollection acttypeColl = QueryServiceHelper.query("bd_asstacttype", "id,flexfield",
                new QFilter("flexfield", "in", flexFields).toArray());
        Map<String, Long> typeMap = new HashMap<>();
        for (DynamicObject acttype : acttypeColl) {
            typeMap.put(acttype.getString("flexfield"), acttype.getLong("id"));
        }
        StringBuffer sql = new StringBuffer();
        sql.append("select a.fid from T_BD_Account a ");
        StringBuffer where = new StringBuffer();
        where.append(" WHERE a.faccounttableid = ? ");
        List<Long> sp = new ArrayList<>(flexFields.size());
        sp.add(accountTableId);
        Set<Long> accIds = new HashSet<>();
        // Aliases a1, a2, ... follow the iteration order of flexFields, and the item ids are bound
        // in that same order after the table id.
        int i = 1;
        for (String s : flexFields) {
            sql.append(" INNER JOIN T_BD_AccountAsstActItem a").append(i).append(" ON a.fid=a").append(i).append(".fid");
            where.append(" and a").append(i).append(".fasstactitemid = ? ");
            sp.add(typeMap.get(s));
            i++;
        }
        DataSet dataSet = DB.queryDataSet("queryAccIdsByFlexFields", DBRoute.of("gl"), sql.append(where).toString(), sp.toArray());
        try {
            while (dataSet.hasNext()) {
                Row row1 = dataSet.next();
                accIds.add(row1.getLong("fid"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return accIds;
    }

    /**
     * 获取所有科目包括子级的masterId
     *
     * @param numbers 科目编码
     * @param acctTableID 科目表
     * @param orgID 组织
     * @param extF 附加过滤条件
     * @return ids
     */
    public static Set<Long> getAllLeafAcctMIDByNumber(Set<String> numbers, Long acctTableID, Long orgID, QFilter extF) {
        // Returns master ids of accounts whose own number, or any number on their longnumber path,
        // is in numbers: the given accounts plus all their descendants within the org's use range.
        Set<Long> ids = new HashSet<>(100);
        QFilter acctTableF = new QFilter("accounttable", "=", acctTableID);
        // When extF is non-null, it is handed to acctTableF.and to add conditions to the account
        // query.
        Optional.ofNullable(extF).ifPresent(acctTableF::and);
        // Restricts rows to accounts usable by orgID through the platform base-data filter.
        QFilter useRangeF = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgID);
        DataSet dataSet = QueryServiceHelper.queryDataSet(ReportUtils.class.getSimpleName() + "getAllLeafAcctMIDByNumber",
                "bd_accountview", "longnumber, masterid", new QFilter[]{acctTableF, useRangeF}, null);
        try {
            for (Row row : dataSet) {
                String longnumber = row.getString("longnumber");
                // The path segments are separated by underscores. For example, "1001_100101" with
                // numbers {"1001"} matches on its first segment, so the child 100101 is included.
                String[] split = longnumber.split("_");
                for (String s : split) {
                    if (numbers.contains(s)) {
                        // A row matching on several segments adds the same master id again, which
                        // the set absorbs.
                        ids.add(row.getLong("masterid"));
                    }
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return ids;
    }

    /**
     * 根据会计科目Id集合获取包含Id的所有下级Id和MasterId集合-递归(向下)
     */
    public static Set<Object> getAllIdAndMasterid(String baseDataEntityId, Set<Object> idSet){
        // Collects the ids and master ids of the given records and of all their descendants in
        // bd_accountview, mixed in one set.
        Set<Object> rs = new HashSet<>();
        // An empty input returns at once and so avoids an "in" filter with no values.
        if(idSet.isEmpty()){ return rs;}
        Set<Object> pSet = new HashSet<>();
        // The starting records are read from baseDataEntityId, while descendants are always read
        // from bd_accountview.
        DataSet ds = QueryServiceHelper.queryDataSet("gl.report", baseDataEntityId, "id, masterid",
                new QFilter("id", "in", idSet).toArray(), null);
        try{
            for(Row row : ds){
                pSet.add(row.getLong("id"));
                // Both ids and master ids seed the next level, so children whose parent points at
                // either value are found.
                pSet.add(row.getLong("masterid"));
                rs.add(row.getLong("id"));
                rs.add(row.getLong("masterid"));
            }
        } finally {
            if (ds != null){ ds.close();}
        }
        // Descends level by level until a level yields no children.
        if(!pSet.isEmpty()){ rs.addAll(getAllLeafIdAndMasteridSet(pSet));}
        return rs;
    }

    /**
     * Recursive step: loads the children of idSet by parent, adds their ids and master ids, and
     * recurses on them. It ends at a level with no children and issues one query per tree level.
     */
    private static Set<Object> getAllLeafIdAndMasteridSet(Set<Object> idSet){
        Set<Object> rs = new HashSet<>();
        Set<Object> pSet = new HashSet<>();
        DataSet ds = QueryServiceHelper.queryDataSet("gl.report", "bd_accountview", "id, masterid",
                new QFilter("parent", "in", idSet).toArray(), null);
        try{
            for(Row row : ds){
                rs.add(row.getLong("id"));
                rs.add(row.getLong("masterid"));
                pSet.add(row.getLong("id"));
                pSet.add(row.getLong("masterid"));
            }
        } finally {
            if (ds != null){ ds.close();}
        }
        if(!pSet.isEmpty()){ rs.addAll(getAllLeafIdAndMasteridSet(pSet));}
        return rs;
    }

    /**
     * Collects the master ids of the given records and of every descendant, following the children
     * of all versions of each master.
     */
    public static Set<Object> getAllMasterIdSet(String baseDataEntityId, Set<Object> idSet){
        Set<Object> masterIdSet = new HashSet<>();
        if(idSet.isEmpty()){ return masterIdSet;}
        Set<Object> pSet = new HashSet<>();
        DataSet ds = QueryServiceHelper.queryDataSet("gl.report", baseDataEntityId, "id, masterid",
                new QFilter("id", "in", idSet).toArray(), null);
        try{
            for(Row row : ds){
                pSet.add(row.getLong("id"));
                masterIdSet.add(row.getLong("masterid"));
            }
        } finally {
            if (ds != null){ ds.close();}
        }
        // Adds the ids of every bd_accountview version sharing those master ids, so children
        // attached to any version of an account are reached.
        DataSet ds1 = QueryServiceHelper.queryDataSet("gl.report.masterid", "bd_accountview", "id",
                new QFilter("masterid", "in", masterIdSet).toArray(), null);
        try{
            for(Row d : ds1){
                pSet.add(d.getLong("id"));
            }
        } finally {
            if (ds1 != null){ ds1.close();}
        }
        if(!pSet.isEmpty()){ masterIdSet.addAll(getAllLeafMasterIdSet(pSet)); }
        return masterIdSet;
    }

    /**
     * Recursive step for getAllMasterIdSet: gathers the master ids of the children of idSet and
     * descends through the children's ids only, stopping at a level with no children.
     */
    private static Set<Object> getAllLeafMasterIdSet(Set<Object> idSet){
        Set<Object> masterIdSet = new HashSet<>();
        Set<Object> pSet = new HashSet<>();
        DataSet ds = QueryServiceHelper.queryDataSet("gl.report", "bd_accountview", "id, masterid",
                new QFilter("parent", "in", idSet).toArray(), null);
        try{
            for(Row row : ds){
                masterIdSet.add(row.getLong("masterid"));
                pSet.add(row.getLong("id"));
            }
        } finally {
            if (ds != null){ ds.close();}
        }
        if(!pSet.isEmpty()){ masterIdSet.addAll(getAllLeafMasterIdSet(pSet));}
        return masterIdSet;
    }

    /**
     * 根据会计科目Id集合获取所有下级叶子科目Id及各级masterId集合-递归(向下)
     */
    public static Set<Object> getAllIdSet(String baseDataEntityId, Set<Object> idSet){
        // Returns the master ids of the given accounts and of all descendants, plus the ids of
        // leaf accounts only; non-leaf ids are used to descend but are not returned.
        Set<Object> accIdSet = new HashSet<>();
        if(idSet.isEmpty()){ return accIdSet;}
        Set<Object> pSet = new HashSet<>();
        // The starting rows are also read from bd_accountview, with the isleaf flag deciding how
        // each row is handled.
        DataSet ds = QueryServiceHelper.queryDataSet("gl.report", "bd_accountview", "id, masterid, isleaf",
                new QFilter("id", "in", idSet).toArray(), null);
        try{
            while (ds.hasNext()){
                Row row = ds.next();
                accIdSet.add(row.getLong("masterid"));
                // A leaf row ends the descent, while a non-leaf row is queued as a parent for the
                // next level.
                if(row.getBoolean("isleaf")){
                    accIdSet.add(row.getLong("id"));
                } else {
                    pSet.add(row.getLong("id"));
                }
            }
            // Recursion runs inside the try, so the starting DataSet stays open until all lower
            // levels are read.
            if(!pSet.isEmpty()){ accIdSet.addAll(getAllLeafIdSet(pSet));}
        } finally {
            if (ds != null){ ds.close();}
        }
        return accIdSet;
    }

    /**
     * 获取叶子节点，包含叶子节点自己及masterId
     */
    private static Set<Object> getAllLeafIdSet(Set<Object> idSet){
        // Recursive step: applies the same leaf/non-leaf split to the children of idSet and closes
        // its DataSet before descending further.
        Set<Object> accIdSet = new HashSet<>();
        Set<Object> pSet = new HashSet<>();
        DataSet ds = QueryServiceHelper.queryDataSet("gl.report", "bd_accountview", "id, masterid, isleaf",
                new QFilter("parent", "in", idSet).toArray(), null);
        try{
            while (ds.hasNext()){
                Row row = ds.next();
                accIdSet.add(row.getLong("masterid"));
                if(row.getBoolean("isleaf")){
                    accIdSet.add(row.getLong("id"));
                } else {
                    pSet.add(row.getLong("id"));
                }
            }
        } finally {
            if (ds != null){ ds.close();}
        }
        if(!pSet.isEmpty()){ accIdSet.addAll(getAllLeafIdSet(pSet)); }
        return accIdSet;
    }

    /**
     * 转换一个DataSet，组装成一个缺失列赋初值的DataSet
     * @param ds 需转换的DS
     * @param oldFields 参照DS字段
     * @return DataSet
     */
    public static DataSet gainSumSetHelper(DataSet ds, Field[] oldFields){
        // 转换dataset，组装成一个缺失列赋初值的dataset
        List<String> list = new ArrayList<>();
        // Target columns come from oldFields, in order.
        List<String> newCols = ReportUtils.getDataSetCols(ds);
        for (Field field : oldFields) {
            // Lower-casing matches the lower-cased names from getDataSetCols, so a field that
            // differs only in case counts as present.
            String name = field.getName().toLowerCase();
            if (newCols.contains(name)) {
                list.add(name);
            } else {
                // A missing column is filled with a literal of its type. For example, oldFields
                // [org Long, amount BigDecimal] on a DataSet holding only org gives the select
                // list "org", "0.0 amount". A missing field of any other type adds no expression
                // and is absent from the result.
                DataType dataType = field.getDataType();
                if (dataType instanceof LongType) {
                    list.add("0L " + name);
                } else if (dataType instanceof IntegerType) {
                    list.add("0 " + name);
                } else if (dataType instanceof BigDecimalType) {
                    list.add("0.0 " + name);
                } else if (dataType instanceof StringType) {
                    list.add("'' " + name);
                } else if (dataType instanceof BooleanType) {
                    list.add("false " + name);
                } else if ((Object) dataType instanceof NullType) {
                    list.add("null " + name);
                }
            }
        }
        // The reshaped DataSet, with columns in oldFields order, replaces ds as the return value.
        ds = ds.select(list.toArray(new String[0]));
        return ds;
    }

    /**
     * 获取DataSet字段名集合
     * @param ds DataSet
     * @return [fieldName1, ...]
     */
    @SdkDeprecated
    public static List<String> getDataSetCols(DataSet ds) {
        // Names are lower-cased, and a null DataSet gives an empty list.
        List<String> list = new ArrayList<>(16);
        if(ds != null){
            RowMeta rowMeta = ds.getRowMeta();
            Field[] fields = rowMeta.getFields();
            for (Field field : fields) {
                list.add(field.getName().toLowerCase());
            }
        }
        return list;
    }

    /**
     * Unlike getDataSetCols, this returns field aliases unchanged and in field order; a null
     * DataSet gives an empty list.
     */
    public static List<String> getSetField(DataSet dataSet) {
        List<String> list = new ArrayList<>(16);
        if(dataSet != null){
            RowMeta meta = dataSet.getRowMeta();
            int count = meta.getFieldCount();
            for(int i = 0; i < count; i++){
                String alias = meta.getFieldAlias(i);
                list.add(alias);
            }
        }
        return list;
    }

    /**
     * 按科目方向分析金额栏显示为余额表时，发生额、累计发生额也直接展现科目方向
     *
     * @param param       实体定义
     * @param rowData     数据集
     */
    public static void showRowDataByActDC(ShowByAccountDCParam param, DynamicObjectCollection rowData) {
        // Delegates with byNegate false, so each negative balance amount is turned into its
        // absolute value field by field.
        showRowDataByActDC(param, rowData, false);
    }

    /**
     * 按科目方向分析金额栏显示为余额表时，发生额、累计发生额也直接展现科目方向
     *
     * @param param       实体定义
     * @param rowData     数据集
     * @param byNegate    按方向负号取反处理
     */
    public static void showRowDataByActDC(ShowByAccountDCParam param, DynamicObjectCollection rowData, boolean byNegate) {
        //是否科目方向显示
        Boolean bIsShowByAccountDC = ReportUtils.getShowByActDCSysParam(param.getOrg());
        //获取科目方向与master id的map
        Map<Long, String> actAndDCMap = ReportUtils.getActAndDCMap(param.getOrg(), param.getAccountTable());
        //科目字段
        String accountField = param.getAccountField();
        List<String> amountTypes = param.getAmountTypes();
        List<Tuple<String, String>> debitAndCreditFields = param.getDebitAndCreditFields();
        List<Tuple<String, String>> balAndDCFields = param.getBalAndDCFields();

        // The system parameter and the direction map above are loaded even when rowData is null or
        // empty.
        if (rowData == null || rowData.isEmpty()) {
            return;
        }
        // In this mode only balance and direction fields change. When the parameter asks for
        // account-direction display, the rows stay as loaded; otherwise each balance/direction
        // pair is normalised by setBalAndDC.
        if (param.isMergeDebitAndCreditCol()) {
            //如果金额栏按科目方向分割显示为两列，则按方向把发生额和累计发生额往左对齐
            //默认已经按左对齐显示
            if (bIsShowByAccountDC) {
                return;
            }

            for (DynamicObject row : rowData) {
                for (Tuple<String, String> balAndDCField : balAndDCFields) {
                    setBalAndDC(balAndDCField.item1, balAndDCField.item2, amountTypes, row, param.getQtyField(), byNegate);
                }
            }
            return;
        }
        //金额栏按各科目方向显示为一列
        for(DynamicObject row : rowData){
            // Rows without an account are left unchanged.
            DynamicObject acct = row.getDynamicObject(accountField);
            if (acct == null){
                continue;
            }
            Long masterid = acct.getLong("masterid");
            // The direction comes from the org's account map by master id, falling back to the
            // account's own dc field when the master is missing from that map.
            String accountDC = actAndDCMap.get(masterid);
            if (accountDC == null) {
                accountDC = acct.getString("dc");
            }

            // Each debit/credit pair is folded into one column per amount type.
            for (Tuple<String, String> debitAndCreditField : debitAndCreditFields) {
                mergeDebitCreditValue(debitAndCreditField.item1, debitAndCreditField.item2,
                    amountTypes, row, accountDC, bIsShowByAccountDC);
            }
        }
    }

    /**
     * Array-row form. accountField holds, as text, the column index of the account master id (for
     * example "3" reads row[3]), and fieldMap gives the index of each named amount column. Unlike
     * the DynamicObject form, it always applies both the debit/credit merge and the balance
     * direction step.
     */
    public static void showRowDataByActDC(ShowByAccountDCParam param, List<Object[]> rowData, Map<String, Integer> fieldMap) {
        //是否科目方向显示
        Boolean bIsShowByAccountDC = ReportUtils.getShowByActDCSysParam(param.getOrg());
        //获取科目方向与master id的map
        Map<Long, String> actAndDCMap = ReportUtils.getActAndDCMap(param.getOrg(), param.getAccountTable());
        // Fallback map over all master versions of the table, used when the org's map lacks a
        // master id.
        Map<Long, String> allActAndDCMap = ReportUtils.getAllActAndDCMap(param.getAccountTable());
        //科目字段
        String accountField = param.getAccountField();
        List<String> amountTypes = param.getAmountTypes();
        List<Tuple<String, String>> debitAndCreditFields = param.getDebitAndCreditFields();
        List<Tuple<String, String>> balAndDCFields = param.getBalAndDCFields();

        if(rowData == null || rowData.isEmpty()){
            return;
        }
        for(Object[] row : rowData){
            // The cell must hold a Long or null; a null master id finds no direction, so the row
            // is skipped.
            Long masterid = (Long) row[Integer.parseInt(accountField)];
            String accountDC = actAndDCMap.get(masterid);
            if (accountDC == null) {
                accountDC = allActAndDCMap.get(masterid);
                // Rows whose account has no known direction in either map are skipped unchanged.
                if (accountDC == null){
                    continue;
                }
            }

            // For each row the debit/credit merge runs before the balance direction step.
            for (Tuple<String, String> debitAndCreditField : debitAndCreditFields) {
                mergeDebitCreditValue(debitAndCreditField.item1, debitAndCreditField.item2,
                    amountTypes, row, fieldMap, accountDC, bIsShowByAccountDC);
            }

            for (Tuple<String, String> balAndDCField : balAndDCFields) {
                showBalValueByDC(balAndDCField.item1, balAndDCField.item2, amountTypes, bIsShowByAccountDC, row, fieldMap, accountDC);
            }
        }

    }

    /**
     * Makes each balance amount non-negative and flips the direction when any sign changed. With
     * byNegate, the sign of the first non-zero amount type decides for all types at once; without
     * it, each type is checked on its own.
     */
    private static void setBalAndDC(String balField, String dcField, List<String> amountTypes, DynamicObject row, List<String> qtyField, boolean byNegate) {
        boolean directionChange = false;
        if(byNegate){
            String balDC = row.getString(dcField);
            // A direction of "0" is left untouched in the negate mode.
            if("0".equals(balDC)){
                return;
            }
            // Example: types A and B with amounts 0 and -20 find -20 first, so every type of this
            // balance field is negated, turning -20 into 20 and leaving 0 at 0.
            Optional<BigDecimal> checkAmt = amountTypes.stream().map(type -> row.getBigDecimal(balField + type))
                    .filter(amt -> amt != null && amt.signum() != 0).findFirst();
            if(checkAmt.isPresent() && checkAmt.get().signum() < 0){
                directionChange = true;
                amountTypes.stream().map(type -> balField + type).forEach(field -> row.set(field, row.getBigDecimal(field).negate()));
            }
        } else {
            // Without byNegate, each negative amount becomes its absolute value, so several types
            // can change while the direction still flips once.
            for (String type : amountTypes) {
                BigDecimal balAmount = row.getBigDecimal(balField + type);
                if (balAmount.compareTo(BigDecimal.ZERO) < 0) {
                    row.set(balField + type, balAmount.abs());
                    directionChange = true;
                }
            }
        }
        if (directionChange) {
            // balDC is read once, before any set, so the sequential checks below cannot undo each
            // other. A localized debit becomes credit and stays so, because the second test still
            // compares the old value.
            String balDC = row.getString(dcField);
            if (ResManager.loadKDString("借", "ReportUtils_0", "fi-gl-common", new Object[0]).equals(balDC)) {
                row.set(dcField, ResManager.loadKDString("贷", "ReportUtils_1", "fi-gl-common", new Object[0]));
            }
            if (ResManager.loadKDString("贷", "ReportUtils_1", "fi-gl-common", new Object[0]).equals(balDC)) {
                row.set(dcField, ResManager.loadKDString("借", "ReportUtils_0", "fi-gl-common", new Object[0]));
            }
            // Coded directions "1" and "-1" are swapped and each quantity field is negated with
            // them. For example, balance -50, direction "1" and quantity 3 become 50, "-1" and -3;
            // localized direction texts leave quantities untouched.
            if ("1".equals(balDC)) {
                row.set(dcField, "-1");
                qtyField.forEach(x -> row.set(x, row.getBigDecimal(x).negate()));
            }
            if ("-1".equals(balDC)) {
                row.set(dcField, "1");
                qtyField.forEach(x -> row.set(x, row.getBigDecimal(x).negate()));
            }
        }
    }

    /**
     * Balance step for array rows, skipped when the parameter asks for account-direction display.
     * Negative balances become absolute and the direction cell is set against the account's
     * direction: balance -80 on an account with direction "1" becomes 80 with the credit
     * character.
     */
    private static void showBalValueByDC(String balField, String dcField, List<String> amountTypes, Boolean bIsShowByAccountDC, Object[] row, Map<String, Integer> fieldMap, String accountDC) {
        if (bIsShowByAccountDC){
            return;
        }
        boolean directionChange = false;
        for (String type : amountTypes) {
            // Each balField+type must exist in fieldMap. bigD reads a null cell as zero, and such
            // a cell is left as it is.
            Integer balIndex = fieldMap.get(balField + type);
            BigDecimal balAmount = bigD(row[balIndex]);
            if (balAmount.compareTo(BigDecimal.ZERO) < 0) {
                row[balIndex] = balAmount.abs();
                directionChange = true;
            }
        }
        if (directionChange) {
            Integer dcIndex = fieldMap.get(dcField);
            if ("1".equals(accountDC)) {
                row[dcIndex] = '贷';
            }
            if ("-1".equals(accountDC)) {
                row[dcIndex] = '借';
            }
        }
    }

    /**
     * Folds the debit and credit amounts of each type into one side. With account-direction
     * display, direction "1" moves credit into debit (debit 100, credit 30 gives debit 70, credit
     * 0), and any other direction moves debit into credit, so the result can be negative.
     * Otherwise the net goes to the larger side: debit 100, credit 130 gives credit 30, debit 0,
     * and equal amounts leave both at zero.
     */
    private static void mergeDebitCreditValue(String debit, String credit, List<String> amountTypes, DynamicObject obj, String accountDC, Boolean bIsShowByAccountDC) {
        for (String type : amountTypes) {
            if (bIsShowByAccountDC) {
                if (accountDC.equals("1")) {
                    // When the side to be cleared is already zero, nothing is written.
                    if (obj.getBigDecimal(credit + type).compareTo(BigDecimal.ZERO) != 0) {
                        obj.set(debit + type, obj.getBigDecimal(debit + type).subtract(obj.getBigDecimal(credit + type)));
                        obj.set(credit + type, BigDecimal.ZERO);
                    }

                } else {
                    if (obj.getBigDecimal(debit + type).compareTo(BigDecimal.ZERO) != 0) {
                        obj.set(credit + type, obj.getBigDecimal(credit + type).subtract(obj.getBigDecimal(debit + type)));
                        obj.set(debit + type, BigDecimal.ZERO);
                    }
                }
            } else {
                BigDecimal debitAmt = obj.getBigDecimal(debit + type);
                BigDecimal creditAmt = obj.getBigDecimal(credit + type);
                BigDecimal diffAmt = debitAmt.subtract(creditAmt);
                if (diffAmt.compareTo(BigDecimal.ZERO) > 0) {
                    obj.set(debit + type, diffAmt);
                    obj.set(credit + type, BigDecimal.ZERO);
                } else {
                    obj.set(credit + type, creditAmt.subtract(debitAmt));
                    obj.set(debit + type, BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * Subtraction over boxed numeric report values. A null on either side counts as absent: null -
     * null is null, null - x is -x, and x - null is x. Double, Float and Long go through their
     * decimal text into BigDecimal, so null - 5L gives BigDecimal -5. When val1 is a BigDecimal or
     * an Integer, val2 is cast to that same type.
     */
    public static Object subtract(Object val1, Object val2) {
        if (val1 == null) {
            if (val2 == null) {
                return null;
            } else if (val2 instanceof BigDecimal) {
                return ((BigDecimal) val2).negate();
            } else if (val2 instanceof Integer) {
                return -(Integer) val2;
            } else if (val2 instanceof Double || val2 instanceof Float || val2 instanceof Long) {
                // toString keeps the printed decimal value, so 0.1 stays 0.1 instead of its binary
                // expansion.
                return new BigDecimal(val2.toString()).negate();
            } else {
                // Other types, such as Short or String, are rejected with a business exception.
                throw new KDBizException("value type not support2");
            }
        } else if (val2 == null) {
            return val1;
        }
        if (val1 instanceof BigDecimal) {
            return ((BigDecimal) val1).subtract((BigDecimal) val2);
        } else if (val1 instanceof Integer) {
            return (Integer) val1 - (Integer) val2;
        } else if (val1 instanceof Double || val1 instanceof Float || val1 instanceof Long) {
            return new BigDecimal(val1.toString()).subtract(new BigDecimal(val2.toString()));
        } else {
            throw new KDBizException("value type not support3");
        }
    }


    /**
     * Array-row form of the merge, with fieldMap supplying the indices for debit+type and
     * credit+type. Under account-direction display it uses subtract, so a null cell on one side
     * yields the other side's value or its negation. In the net mode, cells are read through bigD
     * (null as zero) and are always written back as BigDecimal.
     */
    private static void mergeDebitCreditValue(String debit, String credit, List<String> amountTypes, Object[] obj, Map<String, Integer> fieldMap, String accountDC, Boolean bIsShowByAccountDC) {
        for (String type : amountTypes) {
            Integer creditIndex = fieldMap.get(credit + type);
            Integer debitIndex = fieldMap.get(debit + type);
            if (bIsShowByAccountDC) {
                if (accountDC.equals("1")) {
                    if (bigD(obj[creditIndex]).compareTo(BigDecimal.ZERO) != 0) {
                        obj[debitIndex] = subtract(obj[debitIndex], obj[creditIndex]);
                        obj[creditIndex] = BigDecimal.ZERO;
                    }

                } else {
                    if (bigD(obj[debitIndex]).compareTo(BigDecimal.ZERO) != 0) {
                        obj[creditIndex] = subtract(obj[creditIndex], obj[debitIndex]);
                        obj[debitIndex] = BigDecimal.ZERO;
                    }
                }
            } else {
                BigDecimal debitAmt = bigD(obj[debitIndex]);
                BigDecimal creditAmt = bigD(obj[creditIndex]);
                BigDecimal diffAmt = debitAmt.subtract(creditAmt);
                if (diffAmt.compareTo(BigDecimal.ZERO) > 0) {
                    obj[debitIndex] = diffAmt;
                    obj[creditIndex] = BigDecimal.ZERO;
                } else {
                    obj[creditIndex] = creditAmt.subtract(debitAmt);
                    obj[debitIndex] = BigDecimal.ZERO;
                }
            }
        }
    }

    /**
     * Null reads as zero; any non-null cell must already be a BigDecimal or the cast fails.
     */
    private static BigDecimal bigD(Object o) {
        return (o == null ? BigDecimal.ZERO : (BigDecimal) o);
    }

    /**
     * 获取所有科目masterID与方向的map
     * @return masterId与科目方向
     */

    private static Map<Long, String> getAllActAndDCMap(Long accountTable) {

        // 获取所有科目方向
        Map<Long, String> actAndDCMap = new HashMap<>();
        // Covers every account of the table, regardless of org or date, keyed by master id; it
        // serves as the fallback for the array-row display.
        List<QFilter> filters = new ArrayList<>();
        //科目表
        filters.add(new QFilter("accounttable", "=", accountTable));
        //只获取masterId版本
        filters.add(new QFilter("id", "=", "masterid", true));
        DataSet dSet = QueryServiceHelper.queryDataSet("ReportUtils.showRowDataByActDC",
                "bd_accountview", "masterid,dc", filters.toArray(new QFilter[0]), null);
        try {
            for (Row row : dSet) {
                actAndDCMap.put(row.getLong("masterid"), row.getString("dc"));
            }
        } finally {
            if (dSet != null) {
                dSet.close();
            }
        }
        return actAndDCMap;
    }

    /**
     * 获取科目方向与master id的map
     * @param defaultOrg 组织id
     * @param accountTableId 科目表id
     * @return 科目方向与master id的map
     */
    public static Map<Long, String> getActAndDCMap(Long defaultOrg, Long accountTableId){

        // Two-level cache: ThreadCache holds one map per thread, keyed "org-table", so org 100 and
        // table 7 give "100-7". A hit returns the stored map itself, so callers on the same thread
        // share one instance per key.
        if (null != ThreadCache.get(ACCT_DC_CACHE)){
            String key = defaultOrg + "-" + accountTableId;
            @SuppressWarnings("unchecked")
            Map<String, Map<Long, String>> map = (Map<String, Map<Long, String>>)ThreadCache.get(ACCT_DC_CACHE);
            // A key that is not yet cached is loaded and added to the existing thread map.
            if (map.get(key) != null){
                return map.get(key);
            } else {
                Map<Long, String> actAndDCMap = getAcctDc(defaultOrg, accountTableId);
                map.put(key, actAndDCMap);
                return actAndDCMap;
            }
        }

        // On first use in this thread, the outer map is created and registered before returning.
        String key = defaultOrg + "-" + accountTableId;
        Map<String, Map<Long, String>> map = new HashMap<>(8);

        Map<Long, String> actAndDCMap = getAcctDc(defaultOrg, accountTableId);
        map.put(key, actAndDCMap);
        ThreadCache.put(ACCT_DC_CACHE, map);

        return actAndDCMap;
    }

    private static Map<Long, String> getAcctDc(Long defaultOrg, Long accountTableId) {
        Map<Long, String> actAndDCMap = new HashMap<>();
        // AccountUtils selects the accounts for the org and table; a later row with the same
        // master id overwrites an earlier one.
        DataSet dSet = AccountUtils.queryAccountDataSet(defaultOrg, accountTableId, "masterid,dc", null);
        try {
            for (Row row : dSet) {
                actAndDCMap.put(row.getLong("masterid"), row.getString("dc"));
            }
        } finally {
            if (dSet != null) {
                dSet.close();
            }
        }
        return actAndDCMap;
    }

    @SdkDeprecated
    public static Boolean getShowByActDCSysParam(Long curOrgId) {
        // Reads the showbyaccountdc setting for curOrgId from the cached application parameters.
        AppParam param = new AppParam("83bfebc8000017ac", "10", curOrgId, 0L);
        Boolean bIsShowByAccountDc = (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(param,
            "showbyaccountdc");
        // A missing cached value becomes false, so callers always get a non-null Boolean.
        bIsShowByAccountDc = bIsShowByAccountDc == null ? false : bIsShowByAccountDc;
        return bIsShowByAccountDc;
    }

    /**
     * 获取组织、科目表在指定日期生效的科目信息
     *
     * @param orgId          组织
     * @param accountTableId 科目表
     * @param endDate        会计期间
     * @return DataSet[masterid,account,dc,name,number]
     */
    public static DataSet getAccountInfos(Long orgId, Long accountTableId, Date endDate) {
        // Delegates with no master id restriction.
        return getAccountInfos(orgId, accountTableId, endDate, null);
    }

    /**
     * Selects account versions valid on endDate, with both bounds inclusive. The name column is
     * chosen by GLUtil for the org and aliased name, and id is aliased account; a null or empty
     * masterIdSet adds no restriction.
     */
    public static DataSet getAccountInfos(Long orgId, Long accountTableId, Date endDate, Set<Long> masterIdSet) {
        // 科目统一编码控制参数
        String accountNameField = GLUtil.getAcctNameBySysParam(orgId);
        List<QFilter> qFilters = new ArrayList<>();
        //启用日期小于等于会计期间截止日期
        QFilter fstartDate = new QFilter("startdate", "<=", endDate);
        //失效日期大于等于会计期间截止日期
        QFilter fendDate = new QFilter("enddate", ">=", endDate);
        qFilters.add(fstartDate);
        qFilters.add(fendDate);
        if (!CollectionUtils.isEmpty(masterIdSet)){
            qFilters.add(new QFilter("masterid", "in", masterIdSet));
        }
        return AccountUtils.queryAccountDataSet(orgId, accountTableId, String.format("masterid, id account, dc, %s name, number", accountNameField), qFilters);
    }

    /**
     * Variant without an account table: reads bd_accountview directly, limited to accounts usable
     * by the org and to the given master ids.
     */
    public static DataSet getAccountInfos(Long orgId, Set<Long> accountMasterIdSet, Date endDate) {
        // 科目统一编码控制参数
        String accountNameField = GLUtil.getAcctNameBySysParam(orgId);
        List<QFilter> qFilters = new ArrayList<>();
        //启用日期小于等于会计期间截止日期
        qFilters.add(new QFilter("startdate", "<=", endDate));
        //失效日期大于等于会计期间截止日期
        qFilters.add(new QFilter("enddate", ">=", endDate));
        qFilters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
        qFilters.add(new QFilter("masterid", "in", accountMasterIdSet));
        return QueryServiceHelper.queryDataSet("ReportUtil.getAccountInfos", "bd_accountview",
                String.format("masterid, id account, dc, %s name, number", accountNameField), qFilters.toArray(new QFilter[0]), null);
    }

    /**
     * 获取会计科目的名称集合
     *
     * @param orgId              组织
     * @param accountTableId     科目表
     * @param endDate            会计期间截止日期
     * @return 会计科目集合
     */
    public static Map<Long, DynamicObject> getAccountInfos(Long orgId, Long accountTableId, String accountNameField, Date endDate) {
        // Unlike the DataSet forms, this has no org condition and takes the name field from the
        // caller. Results are keyed by master id, so when several versions of one master fall in
        // the window, the last row read wins.
        List<QFilter> qFilters = new ArrayList<>();
        QFilter atF = new QFilter("accounttable", "=", accountTableId);
        qFilters.add(atF);
        Map<Long, DynamicObject> masterIdAndNameMap = new HashMap<>();
        //启用日期小于等于会计期间截止日期
        QFilter fstartDate = new QFilter("startdate", "<=", endDate);
        //失效日期大于等于会计期间截止日期
        QFilter fendDate = new QFilter("enddate", ">=", endDate);
        qFilters.add(fstartDate);
        qFilters.add(fendDate);
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_accountview",
                "masterid,number," + accountNameField + " name,dc", qFilters.toArray(new QFilter[0]));
        for (DynamicObject obj : coll) {
            masterIdAndNameMap.put(obj.getLong("masterid"), obj);
        }
        return masterIdAndNameMap;
    }

    /**
     * Tags each assist filter item by how its values are stored: manual text, or base data whose
     * primary key is a string or a long. The LinkedHashMap keeps the filter's item order, which
     * buildVoucherAssGrpFilter then follows for its filters and selected columns.
     */
    private static Map<String, Tuple2<String, Set<Object>>> buildAssistMap(FilterInfo filter) {
        // 辅助核算项：<辅助核算项编码, <基础资料或者手录，辅助核算ID>>
        Map<String, Tuple2<String, Set<Object>>> assistMap = new LinkedHashMap<>(32);
        List<FilterItemInfo> items = filter.getFlexFilterItems();
        for (FilterItemInfo filterItemInfo : items) {
            String propName = filterItemInfo.getPropName();
            String entityId = fillAssistTypeName(propName);
            // The filter value must be a HashSet of selected values.
            Set<Object> value = (HashSet<Object>) filterItemInfo.getValue();
            if (entityId == null) {
                assistMap.put(propName, new Tuple2<>(TYPE_TXT, value));
            } else {
                IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);

                // The primary key type of the referenced entity decides between the string and
                // long tags.
                if (dataEntityType.getPrimaryKey() instanceof VarcharProp) {
                    assistMap.put(propName, new Tuple2<>(TYPE_BASE_STRING, value));
                } else {
                    assistMap.put(propName, new Tuple2<>(TYPE_BASE_LONG, value));
                }
            }
        }
        return assistMap;
    }

    /**
     * 根据辅助核算项获取值类型的编码
     *
     * @param propName 辅助核算项编码
     * @return 值类型的编码
     */
    private static String fillAssistTypeName(String propName) {
        // Looks up the assist item type by flex field. Valuetype "1" uses the entity named in
        // valuesource, "2" uses bos_assistantdata_detail, and any other value returns null, which
        // buildAssistMap treats as manual text.
        QFilter qFilter = new QFilter("flexfield", "=", propName);
        DynamicObject queryOne = QueryServiceHelper.queryOne(ASSIST_TYPE, "name,valuesource,valuetype",
                new QFilter[]{qFilter});
        String valType = queryOne.getString("valuetype");
        String entityId = null;
        switch (valType) {
            case "1":
                entityId = queryOne.getString("valuesource");
                break;
            case "2":
                entityId = "bos_assistantdata_detail";
                break;
            default:
                break;
        }
        return entityId;
    }

    /**
     * 根据条件获取版本科目表
     *
     * @param orgId
     * @param bookTypeId
     * @param periodTypeId
     * @param endDate
     * @return 科目表集合
     */
    @SdkDeprecated
    public static List<Long> getVerAcctTable(long orgId, long bookTypeId, long periodTypeId, Date endDate) {
        /**********查询版本记录**************/
        QFilter forg = new QFilter("org", "=", orgId);
        // Returns the account table ids to report on for the period containing endDate, given the
        // book's version history; a single version yields one or two ids, several versions can
        // yield more.
        QFilter fbt = new QFilter("booktype", "=", bookTypeId);
        // Versions are sorted newest enable period first, and the loop below depends on that order
        // to treat the last record as the oldest.
        DynamicObjectCollection reCol = QueryServiceHelper.query("gl_book_version",
                "oldaccttab,accounttable,enableperiod", new QFilter[]{forg, fbt}, "enableperiod desc");
        List<Long> acctTableIds = new ArrayList<>(2);
        if (!reCol.isEmpty()) {
            /************有版本信息需要处理***********/
            QFilter fbegin = new QFilter("begindate", "<=", endDate); //开始日期小于会计期间截止日期
            QFilter fend = new QFilter("enddate", ">=", endDate); //结束日期大于会计期间截止日期
            QFilter ftype = new QFilter("periodtype", "=", periodTypeId); // 期间类型等于查询参数
            // Takes the highest period id whose date range contains endDate for the period type.
            // Period ids are then compared numerically with enable period ids, so a larger id
            // stands for a later period.
            DynamicObjectCollection col = QueryServiceHelper.query("bd_period", "id", new QFilter[]{fbegin, fend, ftype}, "id desc", 1);
            long periodId = col.get(0).getLong("id");
            // With a single version: after its enable period only the new table applies, before it
            // only the old one, and in the enable period itself both, new first.
            if (reCol.size() == 1) {
                /********仅仅只有一个版本信息**********/
                DynamicObject obj = reCol.get(0);
                if (periodId > obj.getLong("enableperiod")) {
                    acctTableIds.add(obj.getLong("accounttable"));
                } else if (periodId == obj.getLong("enableperiod")) {
                    acctTableIds.add(obj.getLong("accounttable"));
                    acctTableIds.add(obj.getLong("oldaccttab"));
                } else {
                    acctTableIds.add(obj.getLong("oldaccttab"));
                }
            } else {
                /*********有多个版本信息需要处理，需要取满足期间的所有科目表ID********/
                int size = reCol.size();
                // A version enabled before periodId adds its new table, one enabled in that period
                // adds its new and old tables, and the last (oldest) record always adds its old
                // table. For example, versions enabled at 20 and 10 with periodId 15 give [table
                // of version 10, old table of version 10].
                int i = 0;
                for (DynamicObject rec : reCol) {
                    i++;
                    if (periodId > rec.getLong("enableperiod")) {
                        acctTableIds.add(rec.getLong("accounttable"));
                    } else if (periodId == rec.getLong("enableperiod")) {
                        acctTableIds.add(rec.getLong("accounttable"));
                        acctTableIds.add(rec.getLong("oldaccttab"));
                    }
                    if (size == i) {
                        acctTableIds.add(rec.getLong("oldaccttab"));
                    }
                }
            }
        } else {
            /**********查询无版本信息处理*******************/
            QFilter fbts = new QFilter("bookstype", "=", bookTypeId);
            // Without version records, the table comes from the org's book of this type; if there
            // is no book, the list is empty.
            DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accounttable", new QFilter[]{forg, fbts});
            if (book != null) {
                acctTableIds.add(book.getLong("accounttable"));
            }
        }
        return acctTableIds;
    }

    /**
     * 检测日期跨越了科目表版本
     * @param begin
     * @param end
     * @param periodTypeId
     * @param orgId
     * @param bookTypeId
     * @return
     */
    public static String isOverAcctVer(Date begin, Date end, long periodTypeId, long orgId, long bookTypeId) {
        // Single-org form; returns the enable period name of the latest version change within the
        // range, or null.
        return isOverAcctVer(begin, end, periodTypeId, Collections.singletonList(orgId), bookTypeId);
    }

    public static String isOverAcctVer(Date begin, Date end, long periodTypeId, List<Long> orgIds, long bookTypeId) {
        Tuple<String, String> acctVerTuple = overAcctVer(begin, end, periodTypeId, orgIds, bookTypeId);
        if(Objects.nonNull(acctVerTuple)) {
            return acctVerTuple.item1;
        }
        return null;
    }

    /**
     * Finds the periods containing begin and end for the period type, and throws a business
     * exception when either is missing. It then looks for the latest book version of the orgs and
     * book type enabled between them, returning that version's (period name, org name) or null.
     */
    public static Tuple<String, String> overAcctVer(Date begin, Date end, long periodTypeId, List<Long> orgIds, long bookTypeId){
        QFilter fbegin = new QFilter("begindate", "<=", begin); //开始日期小于查询期间的起始日期
        QFilter fend = new QFilter("enddate", ">=", begin); //结束日期大于查询期间的起始日期
        QFilter ftype = new QFilter("periodtype", "=", periodTypeId); // 期间类型等于查询参数
        DynamicObject startP = QueryServiceHelper.queryOne("bd_period", "id,periodyear", new QFilter[]{fbegin, fend, ftype});
        if(startP == null) {
            throw new KDBizException(ResManager.loadKDString("开始日期对应的会计期间不存在，请重新选择正确的日期。", "ReportUtils_3", "fi-gl-common", new Object[0]));
        }
        fbegin = new QFilter("begindate", "<=", end); //开始日期小于查询期间的结束日期
        fend = new QFilter("enddate", ">=", end); //结束日期大于查询期间的结束日期
        // When several periods contain end, the one with the highest id is used.
        DynamicObjectCollection pCol = QueryServiceHelper.query("bd_period", "id,periodyear", new QFilter[]{fbegin, fend, ftype}, "id desc", 1);
        DynamicObject endP = null;
        if(pCol.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("结束日期对应的会计期间不存在，请重新选择。", "ReportUtils_4", "fi-gl-common", new Object[0]));
        }
        endP = pCol.get(0);

        long endPId = endP.getLong("id");
        QFilter forg = new QFilter("org", "in", orgIds);
        QFilter fbt = new QFilter("booktype", "=", bookTypeId);
        QFilter fs = null;
        QFilter fe = null;
        long startPId = startP.getLong("id");
        // When start and end fall in the same period, both bounds are strict, so no enable period
        // satisfies them and the result is null. Otherwise both ends are inclusive: periods 5 to 8
        // match versions enabled in 5, 6, 7 or 8.
        if (startPId == endPId) {
            fs = new QFilter("enableperiod", ">", startPId);
            fe = new QFilter("enableperiod", "<", endPId);
        } else {
            fs = new QFilter("enableperiod", ">=", startPId);
            fe = new QFilter("enableperiod", "<=", endPId);
        }
        // Only the latest matching version is read.
        DynamicObjectCollection col = QueryServiceHelper.query("gl_book_version", "enableperiod.name, org.name", new QFilter[]{fs, fe, forg, fbt}, "enableperiod desc", 1);
        if(col != null && !col.isEmpty()) {
            String periodName = col.get(0).getString("enableperiod.name");
            String orgName = col.get(0).getString("org.name");
            return new Tuple<>(periodName, orgName);
        }
        return null;
    }

    /**
     * 多维分析基础资料列表 QFilter
     * @param tableHeadFilters 过滤条件
     * @param map <source, type>
     * @return QFilter
     */
    public static List<QFilter> tableHeadFilter2QFilters(List<FilterItemInfo> tableHeadFilters, Map<String, Tuple<String, Class<?>>> map){
        // Converts header filter items into QFilters using map entries propName -> (source field,
        // value type). Items absent from the map are skipped, and an empty map returns an
        // immutable empty list.
        List<QFilter> resultFilter = new ArrayList<>(tableHeadFilters.size());
        if(map.isEmpty()){
            return Collections.emptyList();
        }
        tableHeadFilters.forEach(filterItemInfo -> {
            String propName = filterItemInfo.getPropName();
            if(!map.containsKey(propName)){
                return;
            }
            String comparator = filterItemInfo.getCompareType();
            String sourceName = map.get(propName).item1; //资料字段
            Class<?> type = map.get(propName).item2;
            Object value = null;
            switch (type.getSimpleName()){
                case "String" : //基础资料和编码
                    // List values are used as given, with the original comparator.
                    if(filterItemInfo.getValue() instanceof List){
                        value = filterItemInfo.getValue();
                    } else {
                        value = filterItemInfo.getString();
                        // For a single string, the exact spelling of the comparator decides the
                        // pattern. Any case of "in" becomes "=", "LIKE" wraps the value as %v%,
                        // "lIKE" gives v%, "like" gives %v, and "not like" wraps as %v%; isnull
                        // and notisnull compare against an empty string. For example, value "100"
                        // with "lIKE" becomes "100%".
                        if (comparator.equalsIgnoreCase("in")) {
                            comparator = "=";
                        } else if (comparator.equals("LIKE")) {
                            value = String.format("%%%s%%", value);
                        } else if (comparator.equals("lIKE")) {
                            value = String.format("%s%%", value);
                        } else if (comparator.equals("like")) {
                            value = String.format("%%%s", value);
                        } else if (comparator.equalsIgnoreCase("not like")) {
                            value = String.format("%%%s%%", value);
                        } else if (comparator.equalsIgnoreCase("isnull")) {
                            comparator = "=";
                            value = "";
                        } else if (comparator.equalsIgnoreCase("notisnull")) {
                            comparator = "!=";
                            value = "";
                        }
                    }
                    break;
                case "Integer" : //Int类型
                    value = filterItemInfo.getInt();
                    break;
                case "BigDecimal" : //Bigdecimal类型
                    value = filterItemInfo.getBigDecimal();
                    break;
                case "Long" : //Long类型
                    value = filterItemInfo.getLong();
                    break;
                // Any other simple type name stops the whole conversion with a business exception.
                default:
                    throw new KDBizException(String.format(ResManager.loadKDString("不支持解析该类型：%s。", "ReportUtils_2", "fi-gl-common", new Object[0]), type.getSimpleName()));
            }
            // Each handled item yields one QFilter, in header order.
            resultFilter.add(new QFilter(sourceName, comparator, value));
        });
        return resultFilter;
    }

    /**
     * 根据辅助核算项值查询凭证
     * @param filterInfo 查询参数
     * @param additionalFilters 附加过滤参数
     * @param selectedFields 选择的字段
     * @param orderBys 排序参数
     * @param limit 参数
     * @return DataSet
     */
    public static DataSet queryVoucherByAssistGrp(FilterInfo filterInfo, QFilter[] additionalFilters, String selectedFields, String orderBys, int limit){
        // Registers the extended voucher type on this ORM instance only, so the assgrp_ properties
        // used by the filters and fields resolve without touching the shared metadata.
        ORM orm = ORM.create();
        orm.setDataEntityType("gl_voucher", buildEnhanceAssistgrpEntity(filterInfo, "gl_voucher"));
        List<QFilter> filters = new ArrayList<>(16);
        // additionalFilters come first. They are followed, for each assist item, by two filters
        // when it has values or by one left-join filter when it has none.
        filters.addAll(Arrays.asList(additionalFilters));
        Tuple<List<QFilter>, List<String>> assgrpTuple = buildVoucherAssGrpFilter(filterInfo, "gl_voucher");
        filters.addAll(assgrpTuple.item1);
        List<String> fieldsList = new ArrayList<>(16);
        // The assist value columns come before selectedFields, which may itself list several
        // comma-separated fields.
        fieldsList.addAll(assgrpTuple.item2);
        fieldsList.add(selectedFields);
        return orm.queryDataSet(ReportUtils.class.getName() + "/", "gl_voucher", Joiner.on(",").join(fieldsList), filters.toArray(new QFilter[0]),
                orderBys, limit);
    }

    /**
     * 根据辅助核算项创建子实体类型的实体。目前在分录下增加一个辅助核算项组的引用实体
     * @param filterInfo 过滤参数
     * @param entity 过滤实体 gl_voucher\gl_entry等
     * @return MainEntityType
     */
    public static MainEntityType buildEnhanceAssistgrpEntity(FilterInfo filterInfo, String entity) {
        // Collectors.toMap fails when two filter items share a property name, so each flex field
        // may appear only once.
        Map<String, Set<Object>> flexField2SelectedValues = filterInfo.getFlexFilterItems()
                .stream().collect(Collectors.toMap(FilterItemInfo::getPropName, filterItemInfo -> (Set<Object>)filterItemInfo.getValue()));

        // 获取过滤字段：辅助核算项及其属性
        Map<String, AssistBalanceQuery.CustomFlexProperty> flexField2Property = FlexUtils.batchGetFlexProperty(flexField2SelectedValues.keySet().toArray(new String[0]))
                .entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> new AssistBalanceQuery.CustomFlexProperty(entry.getValue())));
        //构建增强的MainEntityType
        try {
            // Works on a clone, so the properties added below do not modify the cached metadata.
            MainEntityType mainEntity = (MainEntityType) EntityMetadataCache.getDataEntityType(entity).clone();
            EntityType entriesType = null;
            if("gl_voucher".equals(entity)) {
                // For gl_voucher the properties go to the entries entity, matching the
                // entries.assgrp_ prefix used by buildVoucherAssGrpFilter; other entities get them
                // on the main type.
                entriesType = mainEntity.getAllEntities().get("entries");
            }
            for (AssistBalanceQuery.CustomFlexProperty flexProperty : flexField2Property.values()) {
                BasedataProp flexProp = new BasedataProp();
                // Every added property maps to the same fassgrpid column, so each assist item
                // joins the same assist group id under its own property name.
                flexProp.setAlias("fassgrpid");
                flexProp.setName(flexProperty.getCustomPropKey());
                // The cloned reference type has its id property aliased fid, which is the column
                // the assist group join uses.
                String flexPropEntity = AssistValueType.isManualTxt(flexProperty.property.getValueType()) ? ASSIST_TXT : ASSIST_DB;
                DynamicObjectType clonedFlexType = (DynamicObjectType) EntityMetadataCache.getDataEntityType(flexPropEntity).clone();
                ((LongProp) clonedFlexType.getProperties().get("id")).setAlias("fid");
                flexProp.setComplexType(clonedFlexType);
                if (null != entriesType) {
                    entriesType.addProperty(flexProp);
                } else {
                    mainEntity.addProperty(flexProp);
                }
            }
            return mainEntity;
        } catch (CloneNotSupportedException e) {
            LogFactory.getLog(ReportUtils.class).error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 构建查询凭证辅助核算项组件的独立过滤条件。此处的assgrp实体可以在分录内，也可以在凭证上。
     * @param filterInfo 查询条件信息
     * @param entity 节点
     * @return Tuple<过滤条件, assgrp字段辅助核算项>
     */
    public static Tuple<List<QFilter>, List<String>> buildVoucherAssGrpFilter(FilterInfo filterInfo, String entity) {
        // Builds the filters and columns that pair with buildEnhanceAssistgrpEntity for the same
        // FilterInfo and entity.
        List<QFilter> assistGrpFilters = new ArrayList<>(8);
        List<String> selectedFields = new ArrayList<>(8);
        Map<String, Tuple2<String, Set<Object>>> assistMap = buildAssistMap(filterInfo);

        int index = 0;
        String assgrp_ = "assgrp_";
        // Voucher queries reach the assist groups through the entries entity.
        if("gl_voucher".equals(entity)) {
            assgrp_ = "entries.assgrp_";
        }
        for (Map.Entry<String, Tuple2<String, Set<Object>>> entry : assistMap.entrySet()) {
            String flexfield = entry.getKey();
            Tuple2<String, Set<Object>> tuple2 = entry.getValue();
            Set<Object> objSet = tuple2.t2;
            // Selected values give an inner condition on the item's type and values. Without
            // values, a LEFT join on the item's type is added instead, so rows lacking that item
            // are kept and only its value column is brought in.
            if(objSet != null && objSet.size() > 0) {
                QFilter fflex = new QFilter(assgrp_ + flexfield + ".asstype", "=", flexfield);
                QFilter fvalue = new QFilter(assgrp_ + flexfield + ".assval", "in", objSet);
                assistGrpFilters.add(fflex);
                assistGrpFilters.add(fvalue);
            } else {
                assistGrpFilters.add(QFilter.join(assgrp_ + flexfield, assgrp_ + flexfield + ".hg", new QFilter(assgrp_ + flexfield + ".asstype", "=", flexfield),
                        ORMHint.JoinHint.LEFT, false));
            }
            // Each item's value column is aliased by its flex field; for example, flex field
            // "itemA" on gl_voucher gives "entries.assgrp_itemA.assval itemA".
            selectedFields.add(String.format("%s%s.assval %s", assgrp_, flexfield, flexfield));
            index++;

        }
        return Tuple.create(assistGrpFilters, selectedFields);
    }

    /**
     * 根据缓存的查询上下文判断明细数据是否超出限制
     */
    public static Boolean checkIfDetailOutOfLimit(ReportQueryParam queryParam) {

        // Looks up the cached query context of this batch and reports whether it says the totals
        // were computed without the detail data.
        try {
            // byBatchInfo supplies the cached batch DataSet; without one the method returns false.
            CachedDataSet batchByDS = queryParam.byBatchInfo().getBatchBy();

            if (batchByDS != null){
                // The context is stored in the report distributed cache under the batch cache id
                // plus "#queryID".
                String queryID = batchByDS.getCacheId() + "#queryID";
                DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.report);
                // Returns the negation of the context flag. A flag of false gives true, while a
                // missing entry, context or flag counts as TRUE and gives false.
                Boolean isDetailOutOfLimit = !Optional.ofNullable(distributeCache.get(queryID))
                        .map(contextJson -> new Context(JsonObjectAdapter.fromJson(contextJson).getSource())).
                        map(context -> Optional.ofNullable(context.<Boolean>query("TotalCalculateReportPlugin.isTotalCalculateWithDetailDS")).orElse(Boolean.TRUE)).orElse(Boolean.TRUE);
                return isDetailOutOfLimit;
            }
        } catch (Exception e) {
            // Any failure, such as unreadable JSON, is logged as a warning and the method returns
            // false.
            LogFactory.getLog(ReportUtils.class).warn(e);
        }
        return false;
    }

    /**
     * 获取凭证信息
     *
     * @param displayFields 自定义字段信息
     * @param rowData 查询到的数据
     * @return <分录Id,凭证动态对象>
     */
    public static Map<Long, DynamicObject> getVoucherInfo(List<ReportFieldSettingVo> displayFields, DynamicObjectCollection rowData) {
        // Returns a map from voucher entry id to a row holding the display fields of that entry.
        Map<Long, DynamicObject> vchMap = new HashMap<>(rowData.size());
        // An empty display field list returns an empty map without querying.
        if (displayFields.isEmpty()) {
            return vchMap;
        }

        List<Long> vchIds = new ArrayList<>(200);
        List<Long> vchEntryIds = new ArrayList<>(200);
        for (DynamicObject row : rowData) {
            // Rows with voucher id 0 are left out, and ids and entry ids are kept in parallel
            // lists.
            if (row.getLong("voucherid") != 0) {
                vchIds.add(row.getLong("voucherid"));
                vchEntryIds.add(row.getLong("fentryid"));
            }
        }
        vchMap = ReportUtils.getVoucherInfo(displayFields, vchIds, vchEntryIds);
        return vchMap;
    }

    /**
     * 日记账 获取凭证信息
     *
     * @param cusVoucherFields 自定义凭证信息
     * @param dataList 数据集
     * @return Map
     */
    public static Map<Long, DynamicObject> getVoucherInfoMap(List<ReportFieldSettingVo> cusVoucherFields, List<SubsidiaryRow> dataList) {
        // Journal form: takes the voucher and entry ids from each SubsidiaryRow; empty rows or
        // fields return an empty map.
        Map<Long, DynamicObject> voucherInfoMap = new HashMap<>(dataList.size());
        if (CollectionUtils.isEmpty(dataList) || CollectionUtils.isEmpty(cusVoucherFields)) {
            return voucherInfoMap;
        }
        List<Long> vchIds = new ArrayList<>(dataList.size());
        List<Long> vchEntryIds = new ArrayList<>(dataList.size());
        dataList.stream().forEach(x -> {
            vchIds.add(x.getVoucherId());
            vchEntryIds.add(x.getVoucherEntryId());
        });
        voucherInfoMap = getVoucherInfo(cusVoucherFields, vchIds, vchEntryIds);
        return voucherInfoMap;
    }

    public static Map<Long, DynamicObject> getVoucherInfo(List<ReportFieldSettingVo> displayFields, List<Long> vchIds, List<Long> vchEntryIds) {
        Map<Long, DynamicObject> vchMap = new HashMap<>(vchEntryIds.size());
        if(displayFields.isEmpty()){
            return vchMap;
        }
        // Each field mark is appended with a trailing comma, so the text is ready for the id
        // columns added below.
        StringBuilder selectFieldBuilder = new StringBuilder();
        for (ReportFieldSettingVo vo : displayFields) {
            selectFieldBuilder.append(vo.getFieldMark()).append(",");
        }

        // Queries only when at least one field mark was added and there are voucher ids; otherwise
        // the empty map is returned.
        if(selectFieldBuilder.length() > 1 && !vchIds.isEmpty()){
            selectFieldBuilder.append("id,entries.id");
            String selectFields = selectFieldBuilder.toString();
            // Voucher ids and entry ids are filtered as separate sets, so any entry of the listed
            // vouchers whose id is in the entry list is returned.
            QFilter filter = new QFilter("id", "in", vchIds).and(new QFilter("entries.id", "in", vchEntryIds));
            DynamicObjectCollection voucherObj = QueryServiceHelper.query("gl_voucher", selectFields, filter.toArray());
            // Keyed by entry id; Collectors.toMap throws if the query yields two rows for one
            // entry id.
            vchMap = voucherObj.stream().collect(Collectors.toMap(x -> x.getLong("entries.id"), x -> x));
        }

        return vchMap;
    }

    /**
     * 根据辅助核算项获取科目ID
     * @param qParam
     * @param reportQueryParam
     * @return
     */
    public static Set<Long> getAccIdSetByFlexFields(MulOrgQPRpt qParam, ReportQueryParam reportQueryParam) {
        // An explicit account list is used as it is; otherwise accounts are derived from the flex
        // filter items.
        Set<Long> accIdSet;
        // 未指定科目时，通过辅助核算项过滤科目
        if(qParam.getAccountList() != null) {
            accIdSet = new HashSet<>(qParam.getAccountList());
        } else {
            Set<String> flexFields = qParam.getFilterInfo().getFlexFilterItems().stream().map(FilterItemInfo::getPropName).collect(Collectors.toSet());
            // Only the parent org is passed, and endPeriod bounds the account validity window used
            // in the lookup.
            Tuple<Set<Long>, Set<Long>> accTuple = getAccTupleByFlexFields(Collections.singletonList(qParam.getPorg()), qParam.getAccountTable(), flexFields, qParam.getEndPeriod());
            accIdSet = accTuple.item1;
        }
        return accIdSet;

    }

    protected static List<ComboItem> getCurrencyItems(boolean hasBaseCurrency, boolean hasAllCurrency){
        // Item order: the combined base currency entry, then the all-currencies entry (each only
        // when requested), then every currency record with its id as value.
        List<ComboItem> currColl = new ArrayList<>();
        // 设置币别，查询包含所有币别
        if(hasBaseCurrency) {
            ComboItem baseCur = new ComboItem();
            baseCur.setValue(ReportUtils.CURRENCY_TYPE_BASE);
            baseCur.setCaption(getBaseCurrency());
            currColl.add(baseCur);
        }
        if(hasAllCurrency) {
            ComboItem allCur = new ComboItem();
            allCur.setValue(ReportUtils.CURRENCY_TYPE_ALL);
            allCur.setCaption(getAllCurrency());
            currColl.add(allCur);
        }

        // No filter is applied, so every currency record becomes an item.
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_currency", "id, name", null);
        for (DynamicObject obj : coll) {
            ComboItem item = new ComboItem();
            item.setValue(obj.getString("id"));
            item.setCaption(new LocaleString(obj.getString("name")));
            currColl.add(item);
        }
        return currColl;
    }

    private static LocaleString getBaseCurrency() {
        return new LocaleString(ResManager.loadKDString("综合本位币", "ReportUtils_5", "fi-gl-common", new Object[0]));
    }

    protected static LocaleString getAllCurrency() {
        return new LocaleString(ResManager.loadKDString("所有币种", "ReportUtils_6", "fi-gl-common", new Object[0]));
    }

    /**
     * 判断是否需要绑定描述性辅助核算
     * @param orgs
     * @param accounttable
     * @return
     */
    public static boolean isBindDescAssgrp(List<Long> orgs, Long accounttable) {
        // True when the associated-account service returns any row for the orgs and table; the
        // DataSet is closed by try-with-resources.
        final IAssociatedAccountService associatedAccountService = BDGLServiceFactory.getService(IAssociatedAccountService.class);
        try (DataSet dataSet = associatedAccountService.getAssociatedAccountInfo(orgs, accounttable)) {
            return !dataSet.isEmpty();
        }
    }
}
