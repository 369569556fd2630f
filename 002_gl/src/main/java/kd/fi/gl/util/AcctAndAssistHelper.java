/*
 * Builds a balance DataSet split by account and assist-dimension (flex) combination.
 * getAssFilterAndAssDs turns an account-to-flex-value-maps input into per-flex value sets
 * (collectFlexsAndVal) and a combination-to-accounts map (putFlexsToDsMap). getLeafAcctByFlexs
 * then expands those accounts to their descendants and keeps, per flex set, only the accounts that
 * carry every flex. joinAssistSet queries balances once per flex set, slices and normalises rows
 * per combination, and unions the slices. The maps built early are passed down this chain, and
 * joinAssistSet and queryBalance change the caller's QueryParam as they go.
 */
package kd.fi.gl.util;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.service.BalanceQueryParam;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.tuple.Triple;

public class AcctAndAssistHelper {
    /**
     * Per-instance logger, used only to record the intermediate maps built by
     * getAssFilterAndAssDs.
     */
    private Log log = LogFactory.getLog(this.getClass().getName());

    /**
     * 获取科目及辅助与辅助核算项目的合集
     *
     * @param sels
     * @param param
     * @param queryParam
     * @param accountAssgrp
     * @param deriveMap
     * @return
     */
    @SdkDeprecated
    public DataSet getAssFilterAndAssDs(String sels, BalanceQueryParam param, QueryParam queryParam,
                                        Map<Long, List<Map<String, Long>>> accountAssgrp,
                                        Map<String, Object> deriveMap) {
        //余额表取数
        if (null == accountAssgrp) {
            // A null input becomes an empty map, so no combinations are built, getLeafAcctByFlexs
            // returns null and this method returns null.
            accountAssgrp = new HashMap<>();
        }
        // Maps each flex to its nonzero filter values; only the key set is used further down, as
        // the full list of flex columns.
        Map<String, Set<Long>> flexToIdsMap = collectFlexsAndVal(accountAssgrp);
        // 组合维度表格行和科目，即辅助核算过滤
        Map<Map<String, Long>, Set<Long>> flexsAcctIdsMap = new HashMap<>();
        // Fills flexsAcctIdsMap so that each distinct flex-value map is tied to every account that
        // requested it; throws once there are more than 200 combinations.
        putFlexsToDsMap(accountAssgrp, flexToIdsMap, flexsAcctIdsMap);
        // item1 maps each flex set to the accounts that have all of those flexes; item2 maps each
        // requested account id to the numbers of its descendant accounts.
        Tuple<Map<Set<String>, Set<Long>>, Map<Long, Set<String>>> tuple = getLeafAcctByFlexs(flexsAcctIdsMap, param);
        // Null here only means flexsAcctIdsMap was empty.
        if (tuple == null) {
            return null;
        }
        Map<Set<String>, Set<Long>> allFlexsToLeafAcctMap = tuple.item1;
        Map<Long, Set<String>> idToLeafNumbersMap = tuple.item2;

        log.info("余额表取数accountAssgrp：" + accountAssgrp.toString());
        log.info("余额表取数flexToIdsMap：" + flexToIdsMap.toString());
        log.info("余额表取数flexsAcctIdsMap：" + flexsAcctIdsMap.toString());
        log.info("余额表取数allFlexsToLeafAcctMap: " + allFlexsToLeafAcctMap.toString());

        return joinAssistSet(param, queryParam, sels, allFlexsToLeafAcctMap, flexsAcctIdsMap, deriveMap, flexToIdsMap,idToLeafNumbersMap);
    }

    /**
     * For each flex set, queries balances once for its accounts. Then, for every combination with
     * exactly that flex set, it filters the rows by account and fixed flex values. It gives every
     * slice the full set of flex columns and unions the slices. Returns null when no combination
     * matches any flex set.
     */
    public DataSet joinAssistSet(BalanceQueryParam param, QueryParam queryParam, String sels,
                                  Map<Set<String>, Set<Long>> allFlexsToLeafAcctMap, Map<Map<String, Long>, Set<Long>> flexsAcctIdsMap,
                                  Map<String, Object> deriveMap, Map<String, Set<Long>> flexToIdsMap, Map<Long, Set<String>> idToLeafNumbersMap){
        //----------------------------------维度valuetype转换begin--------------------------------------------------------------------
        // 需要将取数存储在gl_balance 维度字段 '空' 值 转为0/null
        Set<String> allFlexs = flexToIdsMap.keySet();
        // Reads each flex's valuetype. Flexes whose valuetype is "3" keep their raw values; the
        // others get null mapped to 0L further down.
        DynamicObjectCollection acttypeColl = QueryServiceHelper.query("bd_asstacttype", "flexfield,valuetype",
                new QFilter("flexfield", "in", allFlexs).toArray());
        Map<String, String> valueTypeMap = new HashMap<>(8);
        for(DynamicObject acttype : acttypeColl) {
            valueTypeMap.put(acttype.getString("flexfield"), acttype.getString("valuetype"));
        }
        //-------------------------------------维度valuetype转换end----------------------------------------------------------
        DataSet resultSet = null;
        List<String> resultList = new ArrayList<>();
        boolean specialAccount = queryParam.isSpecialAccount();
        // Name of the account column in the balance rows, supplied by the caller under
        // "aliasAcct"; used when rows are matched by id.
        String acctKey = (String)deriveMap.get("aliasAcct");
        for (Map.Entry<Set<String>, Set<Long>> allFlexEntry : allFlexsToLeafAcctMap.entrySet()) {
            Set<String> allFlexsSet = allFlexEntry.getKey();
            Set<Long> leafAcctSet = allFlexEntry.getValue();
            // queryParam is changed on every pass, so the caller gets it back with the last
            // account filter and both flags set to false.
            queryParam.setAccountFilter(new QFilter("id", "in", leafAcctSet));
            queryParam.setSpecialAccount(false);
            queryParam.setOnlyLeafAcctBal(false);
            DataSet balanceSet = queryBalance(param, sels, queryParam, allFlexsSet);
            // Column names of the balance set, reused both for the number check and as the base
            // select list.
            List<String> balList = ReportUtils.getSetField(balanceSet);
            for (Map.Entry<Map<String, Long>, Set<Long>> entry : flexsAcctIdsMap.entrySet()) {
                Map<String, Long> flexMap = entry.getKey();
                Set<Long> acctIds = entry.getValue();
                Set<String> flexs = flexMap.keySet();
                // A combination is handled only under the flex set equal to its own key set, and
                // only if it has accounts. Example: {a=5} is handled under {a}, never under {a,b}.
                if (!allFlexsSet.equals(flexs) || acctIds == null || acctIds.isEmpty()) {
                    continue;
                }
                Map<String, Object> acctMap = new HashMap<>();
                DataSet assistBalSet;
                // flexs acct --- special acct eq true 查询结果给内存赋值
                if (specialAccount || !balList.contains("number")) {
                    acctMap.put("acctIds", acctIds);
                    assistBalSet = balanceSet.copy().filter(acctKey + " in acctIds", acctMap);
                } else {
                    Set<String> acctSet = new HashSet<>(128);
                    Set<String> leafAcctIds = new HashSet<>(128);
                    // An account that has no entry in idToLeafNumbersMap adds no numbers.
                    acctIds.stream().forEach(x -> leafAcctIds.addAll(idToLeafNumbersMap.getOrDefault(x, Collections.emptySet())));
                    acctSet.addAll(leafAcctIds);
                    acctMap.put("acctIds", acctSet);
                    assistBalSet = balanceSet.copy().filter("number in acctIds", acctMap);
                }
                // 辅助字段维度设置
                if (flexMap.isEmpty()) {
                    assistBalSet = assistBalSet.addNullField(allFlexs.toArray(new String[] {}));
                } else {
                    for (Map.Entry<String, Long> flexEntry : flexMap.entrySet()) {
                        String flex = flexEntry.getKey();
                        // A null value in a combination means that flex is grouped but not
                        // restricted.
                        if (null == flexEntry.getValue()) {
                            continue;
                        }
                        // Example: a value of 5 produces the expression "<flex>=5", which keeps
                        // only rows with that assist value.
                        assistBalSet = assistBalSet.filter(flex + "=" + flexEntry.getValue());
                    }
                    // Rebuilds the select list. Each flex of this combination whose valuetype is
                    // not "3" has its plain column replaced by a case expression that turns null
                    // into 0L under the same name. This moves that column to the end of the list.
                    List<String> selNull = new ArrayList<>(balList.size() + flexs.size());
                    selNull.addAll(balList);
                    for (String flex : flexs) {
                        if(!Objects.equals(valueTypeMap.get(flex), "3")) {
                            selNull.removeIf(x -> flex.equals(x));
                            selNull.add("case when "+flex + "=null then 0L else " + flex+ " end as "+flex);
                        }
                    }
                    assistBalSet = assistBalSet.select(selNull.toArray(new String[] {}));
                    // Flexes present in other combinations but not in this one are added as null
                    // columns, so every slice carries the full set of flex columns.
                    List<String> nullFlexList = new ArrayList<>();
                    nullFlexList.addAll(allFlexs);
                    nullFlexList.removeAll(flexs);
                    assistBalSet = assistBalSet.addNullField(nullFlexList.toArray(new String[] {}));
                }
                // 行合并
                if (null == resultSet) {
                    resultSet = assistBalSet;
                } else {
                    if (resultList.isEmpty()) {
                        resultList = ReportUtils.getSetField(resultSet);
                    }
                    assistBalSet = assistBalSet.select(resultList.toArray(new String[] {}));
                    resultSet = resultSet.union(assistBalSet);
                }
            }
        }
        return resultSet;
    }

    /**
     * 获取余额表汇总数据
     *
     * @param param
     * @param sels
     * @param queryParam
     * @param allFlexSet
     * @return
     */
    private DataSet queryBalance(BalanceQueryParam param, String sels, QueryParam queryParam,
                                 Set<String> allFlexSet) {
        DataSet balanceSet;
        String selBal = sels;
        // 维度查询拼接
        if (!allFlexSet.isEmpty()) {
            List<String> flexList = new ArrayList<>(allFlexSet.size());
            flexList.addAll(allFlexSet);
            Triple<MainEntityType, List<QFilter>, List<String>> entityTriple =
                    FlexUtils.buildDynamicORMAssistOnBalance(flexList, "gl_balance", true);
            queryParam.setBalEntityType(entityTriple.getLeft());
            List<QFilter> customFiter = new ArrayList<>(flexList.size());
            customFiter.addAll((Collection) entityTriple.getMiddle());
            queryParam.setCustomFilter(customFiter);
            selBal = selBal + "," + Joiner.on(",").join(entityTriple.getRight());
        }
        // 获取余额数据
        if (null != param.getOrgIds() && param.getOrgIds().length > 0) {
            balanceSet =
                    BalanceQueryExecutor.getInstance().getBalance(selBal,
                            toLongArray(param.getOrgIds()), param.getBookTypeId(),
                            param.getAccountTableId(), param.getPeriodId(), param.getPeriodId(),
                            queryParam);
        } else {
            balanceSet =
                    BalanceQueryExecutor.getInstance().getBalance(selBal,
                            new Long[] {param.getOrgId()}, param.getBookTypeId(),
                            param.getAccountTableId(), param.getPeriodId(), param.getPeriodId(),
                            queryParam);
        }
        return balanceSet;
    }

    /**
     * Boxes each element in order; an empty array gives an empty array.
     */
    public Long[] toLongArray(long[] values) {
        Long[] value = new Long[values.length];
        for (int i = 0; i < values.length; i++) {
            value[i] = values[i];
        }
        return value;
    }

    /**
     * 辅助核算字段收集
     *
     * @param accountAssgrp
     * @return
     */
    private Map<String, Set<Long>> collectFlexsAndVal(
            Map<Long, List<Map<String, Long>>> accountAssgrp) {
        // Rule per flex, applied in input order. The first value seeds the set, but null or 0
        // leaves it empty. Later nonzero values are added while the set is non-empty, and a later
        // null or 0 empties it. An empty set is never refilled. Example: 5, 7 gives {5,7}; 5, 0, 9
        // gives {}.
        Map<String, Set<Long>> flexToIdsMap = new HashMap<>();
        for (Map.Entry<Long, List<Map<String, Long>>> entry : accountAssgrp.entrySet()) {
            List<Map<String, Long>> listFlexs = entry.getValue();
            if (listFlexs == null) {
                continue;
            }
            for (Map<String, Long> map : listFlexs) {
                for (Map.Entry<String, Long> entryFlex : map.entrySet()) {
                    String flex = entryFlex.getKey();
                    if (flexToIdsMap.get(flex) == null) {
                        Set<Long> ids = new HashSet<>();
                        // 因为null有默认值为0，默认值也需要参与过滤
                        if (null != entryFlex.getValue() && entryFlex.getValue() != 0) {
                            ids.add(entryFlex.getValue());
                        }
                        flexToIdsMap.put(flex, ids);
                    } else if (!flexToIdsMap.get(flex).isEmpty()) {
                        if (null != entryFlex.getValue() && entryFlex.getValue() != 0) {
                            flexToIdsMap.get(flex).add(entryFlex.getValue());
                        } else {
                            // flex 类型只要与任一科目无关，就不进行过滤
                            flexToIdsMap.put(flex, new HashSet<>());
                        }
                    }
                }
            }
        }
        return flexToIdsMap;
    }

    /**
     * 将flexsAcctIdsMap 合并成 (flexs --> acctIds)
     * @param flexsAcctIdsMap
     * @return
     */
    private Map<Set<String>, Set<Long>> flexsToAcct(Map<Map<String, Long>, Set<Long>> flexsAcctIdsMap) {
        // Merges combinations that share a key set. Example: {a=1}→{10} and {a=2}→{11} become
        // {a}→{10,11}.
        Map<Set<String>, Set<Long>> flexsToAcctMap = new HashMap<>();
        for (Map.Entry<Map<String, Long>, Set<Long>> entry : flexsAcctIdsMap.entrySet()) {
            Set<String> flexs = entry.getKey().keySet();
            Set<Long> acctIds = flexsToAcctMap.computeIfAbsent(flexs, x -> new HashSet<>());
            acctIds.addAll(entry.getValue());
        }
        return flexsToAcctMap;
    }

    /**
     * flexsAcctIdsMap 根据维度和科目查询所有可能的末级科目
     *
     * @param flexsAcctIdsMap
     * @return
     */
    private Tuple<Map<Set<String>, Set<Long>>, Map<Long, Set<String>>> getLeafAcctByFlexs(Map<Map<String, Long>, Set<Long>> flexsAcctIdsMap,
                                          BalanceQueryParam param) {
        // No combinations means nothing to query; the caller treats null as an empty result.
        if(flexsAcctIdsMap.isEmpty()){
            return null;
        }

        // Same org choice as queryBalance: the orgIds array if non-empty, else the single orgId.
        long[] orgIds;
        if (null != param.getOrgIds() && param.getOrgIds().length > 0) {
            orgIds = param.getOrgIds();
        } else {
            orgIds = new long[] {param.getOrgId()};
        }

        Map<Set<String>, Set<Long>> flexsToAcctMap = flexsToAcct(flexsAcctIdsMap);

        Set<String> allFlexs = new HashSet<>();
        Set<Long> allAcctIds = new HashSet<>();
        for (Map.Entry<Set<String>, Set<Long>> entry : flexsToAcctMap.entrySet()) {
            allFlexs.addAll(entry.getKey());
            allAcctIds.addAll(entry.getValue());
        }
        // Maps each flex field to its assist type id; dbFlexs needs these ids to match
        // T_BD_AccountAsstActItem rows.
        DynamicObjectCollection acttypeColl = QueryServiceHelper.query("bd_asstacttype", "id,flexfield",
                new QFilter("flexfield", "in", allFlexs).toArray());
        Map<String, Long> typeMap = new HashMap<>(8);
        for(DynamicObject acttype : acttypeColl) {
            typeMap.put(acttype.getString("flexfield"), acttype.getLong("id"));
        }

        // Only requested accounts found in bd_accountview get a number; queryAcctAllLeaf searches
        // for those numbers.
        Map<String, Long> numberToIdMap = queryNumberById(allAcctIds);
        Map<Long, Set<String>> idToLeafNumbersMap = new HashMap<>(8);
        Map<Long, Set<Long>> idToLeafIdsMap = new HashMap<>(8);
        // Descendant numbers and ids found in each org are merged into one set per requested
        // account.
        for (long orgId : orgIds) {
            Tuple<Map<Long, Set<String>>, Map<Long, Set<Long>>> tuple = queryAcctAllLeaf(orgId, param.getAccountTableId(), numberToIdMap);
            Map<Long, Set<String>> idToLeafNumbersByOrgMap = tuple.item1;
            Map<Long, Set<Long>> idToLeafIdsByOrgMap = tuple.item2;
            for (Map.Entry<Long, Set<String>> entry : idToLeafNumbersByOrgMap.entrySet()) {
                long keyId = entry.getKey();
                Set<String> valNumbers = entry.getValue();
                Set<String> leafNumberSet = idToLeafNumbersMap.computeIfAbsent(keyId, x -> new HashSet<>(8));
                leafNumberSet.addAll(valNumbers);
            }
            for (Map.Entry<Long, Set<Long>> entry : idToLeafIdsByOrgMap.entrySet()) {
                long keyId = entry.getKey();
                Set<Long> valIds = entry.getValue();
                Set<Long> leafIdSet = idToLeafIdsMap.computeIfAbsent(keyId, x -> new HashSet<>(8));
                leafIdSet.addAll(valIds);
            }
        }
        // Ensures every requested account has a non-empty id set, falling back to itself. dbFlexs
        // relies on this, since it calls addAll on the result of get.
        for (long acctId : allAcctIds) {
            Set<Long> allLeafAcctIds = idToLeafIdsMap.computeIfAbsent(acctId, x -> new HashSet<>());
            if(allLeafAcctIds.isEmpty()) {
                allLeafAcctIds.add(acctId);
            }
        }
        // Same fallback for numbers: an account with no descendants found keeps its own number.
        for (Map.Entry<String, Long> entry : numberToIdMap.entrySet()) {
            Set<String> leafNumberSet = idToLeafNumbersMap.computeIfAbsent(entry.getValue(), x -> new HashSet<>(8));
            if (leafNumberSet.isEmpty()) {
                leafNumberSet.add(entry.getKey());
            }
        }
        Map<Set<String>, Set<Long>> flexsToLeafAcctMap = dbFlexs(flexsToAcctMap, idToLeafIdsMap, typeMap);
        Tuple<Map<Set<String>, Set<Long>>, Map<Long, Set<String>>> tuple = new Tuple<>(flexsToLeafAcctMap, idToLeafNumbersMap);
        return tuple;
    }

    /**
     * 根据科目id查询科目编码到id的映射
     * @param acctSet
     * @return
     */
    private Map<String, Long> queryNumberById(Set<Long> acctSet) {
        Map<String, Long> acctNumberToIdMap = new HashMap<>(128);
        // Rows are read by id; if two rows share a number, the later one wins.
        DataSet acctDataSet = queryDataSet(getClass().getName(), "bd_accountview", "id, masterid, number, longnumber",
                new QFilter[] {new QFilter("id", "in", acctSet)});
        for (Row row : acctDataSet) {
            acctNumberToIdMap.put(row.getString("number"), row.getLong("id"));
        }
        return acctNumberToIdMap;
    }

    /**
     * 查询所有科目所有末级，包括下级非末级科目
     *
     * @param orgId
     * @param accountTableId
     * @param acctNumberToIdMap
     * @return
     */
    private Tuple<Map<Long, Set<String>>, Map<Long, Set<Long>>> queryAcctAllLeaf(long orgId, long accountTableId,
                                                                                 Map<String, Long> acctNumberToIdMap) {
        // Scans every account of the org and its account table. Each "_"-separated segment of an
        // account's longnumber is looked up as a requested number. Example: longnumber "A_B" with
        // A requested records row B, and the row A itself, under A's id. As the doc says, non-leaf
        // descendants are included.
        Map<Long, Set<String>> idToAllLeafNumbersMap = new HashMap<>(128);
        Map<Long, Set<Long>> idToAllLeafIdsMap = new HashMap<>(128);
        Tuple<Map<Long, Set<String>>, Map<Long, Set<Long>>> tuple =
            new Tuple<>(idToAllLeafNumbersMap, idToAllLeafIdsMap);
        DataSet leafAcctSet = AccountUtils.queryAccountDataSet(orgId, accountTableId, "id, masterid, number, longnumber", null);
        for (Row row : leafAcctSet) {
            String longNumber = row.getString("longnumber");
            String[] split = longNumber.split("_");
            for (String number : split) {
                if (acctNumberToIdMap.get(number) != null) {
                    long acctId = acctNumberToIdMap.get(number);
                    Set<String> leafNumberSet = idToAllLeafNumbersMap.computeIfAbsent(acctId, x -> new HashSet<>(128));
                    Set<Long> leafIdSet = idToAllLeafIdsMap.computeIfAbsent(acctId, x -> new HashSet<>(128));
                    leafNumberSet.add(row.getString("number"));
                    leafIdSet.add(row.getLong("id"));
                }
            }
        }
        return tuple;
    }

    /**
     * 根据flexsToAcctMap 查询辅助核算项目对应的末级科目
     * @param flexsToAcctMap
     * @param idToLeafMap
     * @return
     */
    private Map<Set<String>, Set<Long>> dbFlexs(Map<Set<String>, Set<Long>> flexsToAcctMap,
                                                Map<Long, Set<Long>> idToLeafMap, Map<String, Long> typeMap) {
        // For each flex set, expands its accounts to descendant ids. It then keeps only those ids
        // that have one T_BD_AccountAsstActItem row for each flex's assist type, using one inner
        // join per flex. An empty flex set adds no join, so the descendant ids come back
        // unfiltered.
        Map<Set<String>, Set<Long>> flexsToLeafAcctMap = new HashMap<>(flexsToAcctMap.size());
        for(Map.Entry<Set<String>, Set<Long>> entry: flexsToAcctMap.entrySet()) {
            Set<Long> leafAcctIds = new HashSet<>();
            Set<Long> acctIds = entry.getValue();
            for(long acctId : acctIds) {
                leafAcctIds.addAll(idToLeafMap.get(acctId));
            }
            Set<String> flexs = entry.getKey();
            StringBuilder sql = new StringBuilder();
            sql.append("select a.fid from T_BD_Account a ");

            StringBuffer where = new StringBuffer();
            // Parameters must follow placeholder order: account ids for the IN list first, then
            // one type id per join. Example: two ids and flexes {x,y} give "in (?,?)" with joins
            // a1 and a2, and sp = [id1, id2, typeX, typeY].
            List<Long> sp = new ArrayList<>(32);
            where.append(" WHERE a.fid in (");
            for(long acctId : leafAcctIds) {
                where.append("?,");
                sp.add(acctId);
            }
            where = where.deleteCharAt(where.length()-1);
            where.append(')');

            Set<Long> flexAcctIds = new HashSet<>(32);
            int i = 1;
            for(String s : flexs) {
                sql.append(" INNER JOIN T_BD_AccountAsstActItem a").append(i).append(" ON a.fid=a").append(i)
                    .append(".fid");
                where.append(" and a").append(i).append(".fasstactitemid = ? ");
                sp.add(typeMap.get(s));
                i++;
            }
            // The try-with-resources closes the DataSet after its fid values are collected.
            try(DataSet dataSet = queryDataSetMethod(getClass().getName(), DBRoute.of("gl"),
                sql.append(where).toString(), sp.toArray())) {
                while(dataSet.hasNext()) {
                    flexAcctIds.add(dataSet.next().getLong("fid"));
                }
            }
            flexsToLeafAcctMap.put(flexs, flexAcctIds);
        }
        return flexsToLeafAcctMap;
    }

    private DataSet queryDataSetMethod(String name, DBRoute gl, String toString, Object[] toArray) {
        // Runs raw SQL on the given route with positional parameters.
        return DB.queryDataSet(name, gl, toString, toArray);
    }

    /**
     * 科目ids 查询对应所有末级科目
     *
     * @param acctIds
     * @param idToLeafMap
     * @param orgId
     */
    private void getAcctLeaf(Set<Long> acctIds, Map<Long, Set<String>> idToLeafMap, long orgId) {
        // Works on a copy, because getMidAndNumByAcctId and the recursive queryAcctAllLeaf both
        // change the set they are given.
        Set<Long> allAcctIds = new HashSet<>();
        allAcctIds.addAll(acctIds);
        Map<String, Long> numberToIdMap = new HashMap<>();
        getMidAndNumByAcctId(allAcctIds, numberToIdMap);
        // Built after the set has grown with master ids and same-number ids, so each of those ids
        // also starts out mapped to itself.
        Map<Long, Set<Long>> pIdToIdMap = new HashMap<>(allAcctIds.size());
        for (long acctId : allAcctIds) {
            Set<Long> idSet = new HashSet<>();
            idSet.add(acctId);
            pIdToIdMap.put(acctId, idSet);
        }
        // Walks down the parent links from every id and adds each descendant's number to
        // idToLeafMap under the starting account.
        queryAcctAllLeaf(allAcctIds, pIdToIdMap, idToLeafMap, 0);

        BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
    }



    /**
     * 转换科目 master id
     *
     * @param acctIds
     */
    private void getMidAndNumByAcctId(Set<Long> acctIds, Map<String, Long> numberToIdMap) {
        // Adds each account's master id to the caller's set and records number to id.
        DataSet acctSet = queryDataSet(getClass().getName(), "bd_accountview", "id, masterid, number",
            new QFilter[] {new QFilter("id", "in", acctIds)});
        Set<String> numberSet = new HashSet<>(128);
        for (Row row : acctSet) {
            long masterId = row.getLong("masterid");
            String number = row.getString("number");
            numberToIdMap.put(number, row.getLong("id"));
            numberSet.add(number);
            acctIds.add(masterId);
        }

        // A second query by number picks up other accounts with the same numbers. putIfAbsent
        // keeps the first id per number, but every id found is added to the set.
        DataSet numebrAcctSet = queryDataSet(getClass().getName(), "bd_accountview", "id,number,masterid",
            new QFilter[] {new QFilter("number", "in", numberSet)});
        for (Row row : numebrAcctSet) {
            numberToIdMap.putIfAbsent(row.getString("number"), row.getLong("id"));
            acctIds.add(row.getLong("id"));
        }
    }

    /**
     * 查询科目的下级非末级科目
     *
     * @param acctIds
     * @param leafIdsToAcctIdsMap
     * @param idToAllLeafMap
     * @param isRepeatIndex
     */
    private void queryAcctAllLeaf(Set<Long> acctIds, Map<Long, Set<Long>> leafIdsToAcctIdsMap,
                                  Map<Long, Set<String>> idToAllLeafMap, int isRepeatIndex) {
        // One tree level per call. Children of the current frontier are read, and the caller's
        // acctIds set is then cleared and refilled as the next frontier.
        DataSet acctSet = queryDataSet(getClass().getName(), "bd_accountview",
            "id,number, masterid, parent, isleaf", new QFilter[] {new QFilter("parent", "in", acctIds)});
        try {
            acctIds.clear();
            for (Row row : acctSet) {
                long pid = row.getLong("parent");
                long id = row.getLong("id");
                long masterId = row.getLong("masterid");
                String number = row.getString("number");
                Set<Long> acctIdSet = leafIdsToAcctIdsMap.get(pid);
                boolean isLeaf = row.getBoolean("isleaf");
                // Each child's number is credited to every starting account that its parent traces
                // back to.
                for (long acctId : acctIdSet) {
                    Set<String> allLeaf = idToAllLeafMap.computeIfAbsent(acctId, x -> new HashSet<>(8));
                    allLeaf.add(number);
                    idToAllLeafMap.put(acctId, allLeaf);
                }
                // A non-leaf child joins the next frontier by both id and master id, and inherits
                // its parent's starting accounts so deeper levels credit the same roots.
                if (!isLeaf) {
                    acctIds.add(id);
                    acctIds.add(masterId);
                    Set<Long> idSet = leafIdsToAcctIdsMap.get(id) == null ? new HashSet<>() : leafIdsToAcctIdsMap.get(id);
                    idSet.addAll(acctIdSet);
                    leafIdsToAcctIdsMap.put(id, idSet);
                    leafIdsToAcctIdsMap.put(masterId, idSet);
                }
            }
            // Recursion stops when a level yields no non-leaf children, or after more than 1000
            // levels. Example: 10→11 (non-leaf)→12 (leaf) credits 11 then 12 to 10, then stops.
            if (acctIds.isEmpty()) {
                return;
            }
            if (isRepeatIndex > 1000) {
                return;
            }
            isRepeatIndex++;
            queryAcctAllLeaf(acctIds, leafIdsToAcctIdsMap, idToAllLeafMap, isRepeatIndex);
        }finally {
            // Closes this level's DataSet on every exit path, including the early returns above.
            if(acctSet!=null)acctSet.close();
        }
    }

    private DataSet queryDataSet(String algoKey, String entityId, String sel, QFilter[] filters) {
        // Query through the ORM service with no ordering.
        DataSet assistSet = QueryServiceHelper.queryDataSet(algoKey, entityId, sel, filters, null);
        return assistSet;
    }


    /**
     * 组合维度表格行和科目，即辅助核算过滤
     *
     * @param accountAssgrp
     * @param flexToIdsMap
     * @param flexsAcctIdsMap
     */
    private void putFlexsToDsMap(Map<Long, List<Map<String, Long>>> accountAssgrp,
                                 Map<String, Set<Long>> flexToIdsMap, Map<Map<String, Long>, Set<Long>> flexsAcctIdsMap) {
        // An account with a null or empty list, or an empty map in its list, is filed under the
        // empty combination. Otherwise each of its maps is a combination key, and equal maps share
        // one account set.
        for (Map.Entry<Long, List<Map<String, Long>>> entry : accountAssgrp.entrySet()) {
            long acctId = entry.getKey();
            List<Map<String, Long>> mapList = entry.getValue();
            if (mapList == null || mapList.isEmpty()) {
                Map<String, Long> flexMap = new HashMap<>();
                this.putFlexToAcct(flexsAcctIdsMap, flexMap, acctId);
                continue;
            }
            for (Map<String, Long> singFlexs : mapList) {
                if (singFlexs == null || singFlexs.isEmpty()) {
                    Map<String, Long> flexMap = new HashMap<>();
                    putFlexToAcct(flexsAcctIdsMap, flexMap, acctId);
                } else {
                    putFlexToAcct(flexsAcctIdsMap, singFlexs, acctId);
                }
            }
            // Checked after each account, so the exception fires as soon as the distinct
            // combinations pass 200, before the remaining accounts are read.
            int flexsAcctIdsMapSize = flexsAcctIdsMap.size();
            if (flexsAcctIdsMapSize > 200) {
                throw new KDBizException(ResManager.loadKDString("查询维度组合最多为200种。", "AcctAndAssistHelper_0", "fi-gl-mservice", new Object[0]));
            }
        }
    }

    private void putFlexToAcct(Map<Map<String, Long>, Set<Long>> flexsAcctIdsMap,
                               Map<String, Long> flexMap, long acctId) {
        // Get-or-create of the account set for this exact flex-value map. The caller's map object
        // itself becomes the key.
        Set<Long> acctIds = flexsAcctIdsMap.get(flexMap) == null ? new HashSet<>()
                : flexsAcctIdsMap.get(flexMap);
        acctIds.add(acctId);
        flexsAcctIdsMap.put(flexMap, acctIds);
    }


    private Map<String, DataSet> putFlexToDSMap(Map<String, Set<Long>> flexToIdsMap) {
        Map<String, DataSet> flexToDSMap = new HashMap<>(flexToIdsMap.size());
        for (Map.Entry<String, Set<Long>> entry : flexToIdsMap.entrySet()) {
            String flex = entry.getKey();
            Set<Long> assVals = entry.getValue();
            // For each flex, reads gl_assist_bd rows of that assist type, returning "hg" as id and
            // assval under the flex's name.
            String selectFields = "hg id, assval " + flex;
            QFilter fasstype = new QFilter("asstype", "=", flex);
            QFilter fassval = null;
            // The assval filter is built only when the flex has filter values; for an empty set
            // fassval stays null when passed to and().
            if (!assVals.isEmpty()) {
                fassval = new QFilter("assval", "in", assVals);
            }

            DataSet assValSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_assist_bd",
                    selectFields, fasstype.and(fassval).toArray(), null);
            flexToDSMap.put(flex, assValSet);
        }
        return flexToDSMap;
    }


}
