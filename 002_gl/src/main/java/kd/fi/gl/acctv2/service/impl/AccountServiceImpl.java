/*
 * Resolves account numbers to account ids per organization and builds, per organization, maps from
 * account id to its leaf descendants and to its direct children. Each public method first reads
 * the period's end date from bd_period, and only account rows whose fstartdate..fenddate span
 * covers that date are used; an unknown period gives empty results. Rows come from two SQL reads:
 * accounts assigned to organizations through T_BD_ACCOUNT_U, queried in batches of up to 1000 org
 * ids and unioned, and rows of T_BD_ACCOUNT with fctrlstrategy '5' and fstatus 'C', which are
 * copied under every requested organization. The number-to-id map from queryNumberToId or
 * queryRangeNumberToId is the orgToNumberToIdMap that queryIdToAllLeafAndDirectLeafIds takes, and
 * only ids for numbers in that map receive entries.
 */
package kd.fi.gl.acctv2.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.gl.acctv2.service.IAccountService;

public class AccountServiceImpl implements IAccountService {

    @Override
    public Map<Long, Map<String, Long>> queryNumberToId(Set<String> acctNumbers, Set<Long> orgIds, long accountTableId, long periodId){
        // The end date picks the account version. When the period is unknown or no numbers are
        // given, an empty map is returned and no SQL runs.
        Date endDate = getPeriodEndDate(periodId);
        if (endDate == null || CollectionUtils.isEmpty(acctNumbers)) {
            return new HashMap<>(0);
        }
        Map<String, List<String>> filterMap = new HashMap<>(8);
        // Each filter entry becomes an IN clause on column "c.f" + key, so this key filters
        // c.fnumber.
        filterMap.put("number", new ArrayList<>(acctNumbers));
        // 组织id，<科目编码，id>
        Map<Long, Map<String, Long>> orgToNumberToIdMap = queryAccount(orgIds, endDate, accountTableId, filterMap, false);
        return orgToNumberToIdMap;
    }

    private Date getPeriodEndDate(long periodId) {
        // The result is null when no bd_period row has this id.
        DynamicObject periodDyn = QueryServiceHelper.queryOne(
                "bd_period", "enddate", new QFilter("id", "=", periodId).toArray());

        if (periodDyn == null) {
            return null;
        }

        Date endDate = periodDyn.getDate("enddate");
        return endDate;
    }


    @Override
    public Map<Long, Map<String, Long>> queryRangeNumberToId(List<String> acctRangeNumber, Set<Long> orgIds, long accountTableId, long periodId){

        Date endDate = getPeriodEndDate(periodId);
        if (endDate == null || CollectionUtils.isEmpty(acctRangeNumber)) {
            return new HashMap<>(0);
        }
        Map<String, List<String>> filterMap = new HashMap<>(8);
        // Only a list of exactly two elements, [start, end], is used; any other size gives an
        // empty map.
        if(CollectionUtils.isNotEmpty(acctRangeNumber) && acctRangeNumber.size() == 2){
            filterMap.put("number", acctRangeNumber);
            // 组织id，<科目编码，id>
            Map<Long, Map<String, Long>> orgToNumberToIdMap = queryAccount(orgIds, endDate, accountTableId, filterMap, true);
            return orgToNumberToIdMap;
        }
        return new HashMap<>(0);
    }

    @Override
    public Tuple<Map<Long, Map<Long, Set<Long>>>, Map<Long, Map<Long, Set<Long>>>> queryIdToAllLeafAndDirectLeafIds(Set<Long> orgIds, long accountTableId, long periodId, Map<Long, Map<String, Long>> orgToNumberToIdMap){
        return queryAcctLeafAndDirectSub(orgIds, accountTableId, periodId, orgToNumberToIdMap);
    }

    private Tuple<Map<Long, Map<Long, Set<Long>>>, Map<Long, Map<Long, Set<Long>>>> queryAcctLeafAndDirectSub(Set<Long> orgIds, long accountTableId, long periodId, Map<Long, Map<String, Long>> orgToNumberToIdMap) {
        Map<Long, Map<Long, Set<Long>>> orgToIdToAllLeafIDsMap = new HashMap<>(64);
        Map<Long, Map<Long, Set<Long>>> orgToIdToDirectLeafIDsMap = new HashMap<>(64);
        Date endDate = getPeriodEndDate(periodId);
        if(endDate == null){
            return new Tuple<>(orgToIdToAllLeafIDsMap, orgToIdToDirectLeafIDsMap);
        }
        // A null filterMap builds no number filter, so every account of the table valid at endDate
        // for these orgs is read.
        DataSet querAccountSet = sqlQueryAccount(orgIds, endDate, accountTableId, null, true, false);
        // sqlQueryAccount returns null when orgIds is empty, since no batch query is made.
        if(querAccountSet != null){
            for (Row row : querAccountSet) {
                setIdToAllLeafAndDirectLeafMapByRow(row.getLong("orgid"), row, orgToNumberToIdMap, orgToIdToAllLeafIDsMap, orgToIdToDirectLeafIDsMap);
            }
        }

        DataSet shareAccountSet = sqlQueryShareAccount(endDate, accountTableId, null, false);
        // Rows of this kind carry no organization, so each row is recorded once for every
        // requested org.
        for (Row row : shareAccountSet) {
            for (Long orgId : orgIds) {
                setIdToAllLeafAndDirectLeafMapByRow(orgId,row, orgToNumberToIdMap, orgToIdToAllLeafIDsMap, orgToIdToDirectLeafIDsMap);
            }
        }
        return new Tuple<>(orgToIdToAllLeafIDsMap, orgToIdToDirectLeafIDsMap);
    }

    /**
     * For one account row under one org, a leaf row's id is added to the all-leaf set of every
     * longnumber segment found in the org's number map. The row's id is also added to the
     * direct-children set of its parent segment. Example: longnumber "1001_100101_10010101", a
     * leaf, with map {"1001"→5, "100101"→7}: all-leaf sets 5 and 7 get the id, and direct set 7
     * gets it. Non-leaf rows only feed direct-children sets.
     */
    private void setIdToAllLeafAndDirectLeafMapByRow(long orgId, Row row, Map<Long, Map<String, Long>> orgToNumberToIdMap, Map<Long, Map<Long, Set<Long>>> orgToIdToAllLeafIDsMap, Map<Long, Map<Long, Set<Long>>> orgToIdToDirectLeafIDsMap) {
        // Orgs absent from the number map are skipped, so only requested accounts get entries.
        if(orgToNumberToIdMap.get(orgId) == null){
            return;
        }
        Map<String, Long> numberToIdMap = orgToNumberToIdMap.get(orgId);
        boolean isLeaf = row.getBoolean("isleaf");
        String longNumber = row.getString("longnumber");
        // Segments are the account numbers of each ancestor level, joined by "_", which is why
        // each is looked up as a number.
        String[] split = longNumber.split("_");
        if(isLeaf){
            // The last segment is the leaf's own number, so a requested leaf lists itself as a
            // leaf.
            for(String number : split){
                if(numberToIdMap.get(number) != null){
                    long acctId = numberToIdMap.get(number);
                    Map<Long, Set<Long>> idToLeafMap = orgToIdToAllLeafIDsMap.computeIfAbsent(orgId, x -> new HashMap<>(128));
                    Set<Long> leafIdSet = idToLeafMap.computeIfAbsent(acctId, x -> new HashSet<>(8));
                    leafIdSet.add(row.getLong("id"));
                }
            }
        }
        int splitCount = split.length;
        if(splitCount > 1){
            // The second-to-last segment is the direct parent; a top-level row has one segment and
            // no parent.
            String parentNumber = split[split.length - 2];
            if(orgToNumberToIdMap.get(orgId) != null &&  numberToIdMap.get(parentNumber) != null){
                long acctId = numberToIdMap.get(parentNumber);
                Map<Long, Set<Long>> idToLeafMap = orgToIdToDirectLeafIDsMap.computeIfAbsent(orgId, x -> new HashMap<>(128));
                Set<Long> leafIdSet = idToLeafMap.computeIfAbsent(acctId, x -> new HashSet<>(8));
                leafIdSet.add(row.getLong("id"));
            }
        }
    }

    /**
     *
     * @param orgIds
     * @param date 业务日期
     * @param accountTableId
     * @return
     */
    private Map<Long, Map<String, Long>> queryAccount(Set<Long> orgIds, Date date, long accountTableId, Map<String, List<String>> filterMap, boolean rangeAccount) {
        // 组织id，<科目编码，id>
        Map<Long, Map<String, Long>> orgToNumberToIdMap = new HashMap<>(8);
        // For a range query, the start number's length is the required length for every kept
        // number.
        int rangeAccountLength = 0;
        if(rangeAccount){
            // In a range query the map holds one entry, built by queryRangeNumberToId, whose value
            // is [start, end].
            List<String> rangeNumber = filterMap.entrySet().iterator().next().getValue();
            rangeAccountLength = rangeNumber.get(0).length();
        }
        DataSet querAccountSet = sqlQueryAccount(orgIds, date, accountTableId, filterMap, true, rangeAccount);
        if(querAccountSet != null){
            for (Row row : querAccountSet) {
                String number = row.getString("number");
                if(noMatchRangeNumberLength(rangeAccount, rangeAccountLength, number.length())){
                    continue;
                }
                // Rows are keyed by the fuseorgid column (alias orgid); a repeated number under
                // the same org keeps the last id read.
                Map<String, Long> numberToIdMap = orgToNumberToIdMap.computeIfAbsent(row.getLong("orgid"), x -> new HashMap<>(64));
                numberToIdMap.put(number,row.getLong("id"));
            }
        }

        // These rows are put after the org-assigned ones, so for the same number under the same
        // org their id replaces the earlier one.
        DataSet shareAccountSet = sqlQueryShareAccount(date, accountTableId, filterMap, rangeAccount);
        for (Row row : shareAccountSet) {
            String number = row.getString("number");
            if(noMatchRangeNumberLength(rangeAccount, rangeAccountLength, number.length())){
                continue;
            }
            long accountId = row.getLong("id");
            for (Long orgId : orgIds) {
                Map<String, Long> numberToIdMap = orgToNumberToIdMap.computeIfAbsent(orgId, x -> new HashMap<>(64));
                numberToIdMap.put(number, accountId);
            }
        }
        return orgToNumberToIdMap;
    }

    /**
     * True only for a range query where the lengths differ.
     */
    private boolean noMatchRangeNumberLength(boolean isRangeNumber, int rangeNumberLength, int numberLength){
        return isRangeNumber && rangeNumberLength != numberLength;
    }

    /**
     *
     * @param orgIds
     * @param date 业务日期
     * @param accountTableId
     * @param filterMap
     * @param queryOrg
     * @param rangeAccount
     * @return
     */
    private DataSet sqlQueryAccount(Set<Long> orgIds, Date date, long accountTableId, Map<String, List<String>> filterMap, boolean queryOrg, boolean rangeAccount) {
        // Orgs are split into groups of 1000 to bound each IN list; 2500 ids give queries of 1000,
        // 1000 and 500 that are unioned.
        List<DataSet> resultSetList = new ArrayList<DataSet>(8) {};
        int batchSize = 0;
        Set<Long> batchOrgs = new HashSet<>(8);
        for (long orgId : orgIds) {
            batchOrgs.add(orgId);
            batchSize++;
            if (batchSize == 1000) {
                DataSet sqlSet = sqlQueryAccountInBatches(batchOrgs, date, accountTableId, filterMap, queryOrg, rangeAccount);
                resultSetList.add(sqlSet);
                // Clearing and reusing the set is possible because toArray copied the ids into the
                // SQL parameters.
                batchOrgs.clear();
                batchSize = 0;
            }
        }
        if (!batchOrgs.isEmpty()) {
            DataSet sqlSet =  sqlQueryAccountInBatches(batchOrgs, date, accountTableId, filterMap, queryOrg, rangeAccount);
            resultSetList.add(sqlSet);
        }
        DataSet resultSet = null;
        for (DataSet dataSet : resultSetList) {
            resultSet = resultSet == null ? dataSet : resultSet.union(dataSet);
        }
        return resultSet;
    }

    private DataSet sqlQueryAccountInBatches(Set<Long> orgIds, Date date, long accountTableId, Map<String, List<String>> filterMap, boolean queryOrg, boolean rangeAccount) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select ");
        // Both callers pass true; the orgid column is what queryAccount and
        // queryAcctLeafAndDirectSub read.
        if(queryOrg){
            sqlBuilder.append("u.fuseorgid orgid, ");
        }
        // The join on fdataid = fid keeps only accounts with an assignment row for the org.
        sqlBuilder.append("c.fid id, c.fmasterid masterid, c.fnumber number, c.flongnumber longnumber, c.fparentid parentid, c.fisleaf isleaf" +
                " FROM T_BD_ACCOUNT_U AS u INNER JOIN T_BD_ACCOUNT AS c ON u.fdataid = c.fid WHERE");
        sqlBuilder.append(" c.faccounttableid = ?", accountTableId);
        // Both date bounds are inclusive, so a version ending on the date still matches.
        sqlBuilder.append(" and c.fstartdate <= ?", date);
        sqlBuilder.append(" and c.fenddate >= ?", date);
        sqlBuilder.appendIn(" and u.fuseorgid ", orgIds.toArray(new Long[orgIds.size()])); //at most 1000 org ids per batch
        // The prefix plus a filter key forms the column, e.g. "number" becomes c.fnumber.
        String accountNumberPreFlag = "c.f";
        if(!rangeAccount){
            sqlBuilder.appendSqlBuilder(filterMapTransSqlBuilder(filterMap, accountNumberPreFlag));
        }else{
            sqlBuilder.appendSqlBuilder(rangeFilterMapTransSqlBuilder(filterMap, accountNumberPreFlag));
        }
        return DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of("gl"), sqlBuilder);
    }

    /**
     * Each entry adds " and c.f<key> in (...)". An empty list adds " and 1 = 0", so the query
     * returns nothing rather than running unfiltered. A null map returns null.
     */
    private SqlBuilder filterMapTransSqlBuilder(Map<String, List<String>> filterMap, String preSQLFlag) {
        if(Objects.isNull(filterMap)){
            return null;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        filterMap.entrySet().stream().forEach(x ->{
            String fieldSql = preSQLFlag + x.getKey();
            List<String> accountNumbers = x.getValue();
            if(CollectionUtils.isNotEmpty(accountNumbers)){
                sqlBuilder.appendIn(" and " + fieldSql, accountNumbers.toArray());
            }else{
                sqlBuilder.append(" and 1 = 0");
            }
        });
        return sqlBuilder;
    }

    /**
     * Each entry must be a two-element list of inclusive bounds compared as strings. Any other
     * size ends building at once with " and 1 = 0", which matches no rows.
     */
    private SqlBuilder rangeFilterMapTransSqlBuilder(Map<String, List<String>> filterMap, String preSQLFlag) {
        if(Objects.isNull(filterMap)){
            return null;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        for(Map.Entry<String, List<String>> entry : filterMap.entrySet()){
            String fieldSql = preSQLFlag + entry.getKey();
            List<String> rangeAccountNumbers = entry.getValue();
            if(rangeAccountNumbers.size() == 2){
                String sql = String.format(" and %s >= ? and %s <= ?", fieldSql, fieldSql);
                sqlBuilder.append(sql, rangeAccountNumbers.get(0), rangeAccountNumbers.get(1));
            }else{
                return sqlBuilder.append(" and 1 = 0");
            }
        }
        return sqlBuilder;
    }

    private String add_pre(String property){
        property = "c.f" + property;
        return property;
    }

    /**
     * Reads rows of T_BD_ACCOUNT with fctrlstrategy '5' and fstatus 'C', without the assignment
     * table, so no org column is returned. Both callers fan each row out to all requested orgs.
     */
    private DataSet sqlQueryShareAccount(Date date, long accountTableId, Map<String, List<String>> filterMap, boolean rangeAccount) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select c.fid id, c.fmasterid masterid, c.fnumber number, c.flongnumber longnumber, c.fparentid parentid, c.fisleaf isleaf" +
                " FROM T_BD_ACCOUNT AS c WHERE c.fctrlstrategy = '5' AND c.fstatus = 'C' AND");
        // The table id, date bounds and number filters follow the same rules as the org-assigned
        // query.
        sqlBuilder.append(" c.faccounttableid = ?", accountTableId);
        sqlBuilder.append(" and c.fstartdate <= ?", date);
        sqlBuilder.append(" and c.fenddate >= ?", date);
        String accountNumberPreFlag = "c.f";
        if(!rangeAccount){
            sqlBuilder.appendSqlBuilder(filterMapTransSqlBuilder(filterMap, accountNumberPreFlag));
        }else{
            sqlBuilder.appendSqlBuilder(rangeFilterMapTransSqlBuilder(filterMap, accountNumberPreFlag));
        }
        return DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of("gl"), sqlBuilder);
    }
}
