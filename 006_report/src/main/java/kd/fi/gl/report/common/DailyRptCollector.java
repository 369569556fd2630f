/*
 * Aggregates daily-report rows into grouped sums at leaf-account, parent-account and total levels,
 * then returns them as one DataSet with account columns added. collectData maps each fetched row's
 * account master id onto an account node, climbing the account tree when needed. It then
 * accumulates the row into two private raw schemas copied from the leaf and parent layouts. finish
 * must run afterwards: it nets balances, drops zero rows, replays the survivors into the SumSchema
 * chains, merges those chains, nets again, sorts and joins account data. Row positions come from
 * RowMeta indexes resolved once in the constructor.
 */
package kd.fi.gl.report.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.dataset.GroupKey;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.util.GLUtil;

public class DailyRptCollector {

    private static final Log logger = LogFactory.getLog(DailyRptCollector.class);
    //汇总结构
    private final SumSchema sumSchema;
    /**
     * Account nodes keyed by master id; their ids become the id filter of the account lookup in
     * getSelAllAcctSet.
     */
    private final Map<Object, TreeNode> accMasterIdMap;
    /**
     * Account nodes keyed by account id; rows at the output stage must carry an id present here,
     * since level, dc and parent lookups use the result without a null check.
     */
    private final Map<Object, TreeNode> accIdMap;
    private final AccountTreeNode accountTreeNode;
    private final RowMeta rowMeta;
    private final MulOrgQPRpt qpRpt;
    /**
     * Positions of account and assgrp in a row, -1 when the field is absent; the assgrp reset in
     * collectData tolerates -1, the account lookups do not.
     */
    private int accountIndex;
    private int assgrpIndex;
    private Map<String, String> errorMap = new HashMap<>();
    /**
     * Private copies that start with empty maps, level 1 and no parent, so raw rows are collected
     * apart from SumSchema data until filterData replays them.
     */
    private DataSchema rawDataSchema;
    private DataSchema rawParentDataSchema;
    /**
     * Count positions feed filterAmount and closing-balance positions feed filterBalance.
     */
    private List<Integer> countIndexes;
    private List<Integer> endIndexes;

    /**
     * Debit and credit balance positions are paired by list index: entry i of each list has the
     * same prefix and suffix, e.g. predebitlocal with precreditlocal.
     */
    private List<Integer> debitBalanceIndexes;

    private List<Integer> creditBalanceIndexes;

    public DailyRptCollector(CollectorParam param) {
        accountTreeNode = param.getAccountTreeNode();
        accMasterIdMap = accountTreeNode.getAccMasterIdMap();
        accIdMap = accountTreeNode.getAccIdMap();
        rowMeta = param.getRowMeta();
        sumSchema = param.getSumSchema();
        qpRpt = param.getParam();
        accountIndex = rowMeta.getFieldIndex("account", false);
        assgrpIndex = rowMeta.getFieldIndex("assgrp", false);

        countIndexes = new ArrayList<>();
        endIndexes = new ArrayList<>();
        debitBalanceIndexes = new ArrayList<>();
        creditBalanceIndexes = new ArrayList<>();
        putIt(countIndexes, rowMeta.getFieldIndex("debitcount", false));
        putIt(countIndexes, rowMeta.getFieldIndex("creditcount", false));
        // Closing-balance fields; absent ones are skipped by putIt, so filterBalance checks only
        // those present.
        String endField = "todebitfor,tocreditfor,todebitlocal,tocreditlocal,todebitqty,tocreditqty";
        for (String s : endField.split(",")) {
            putIt(endIndexes, rowMeta.getFieldIndex(s, false));
        }
        // Builds up to eight pairs from pre/to and for/local/qty/rpt. Debit and credit are added
        // separately, so the lists stay paired only while each debit field's credit counterpart is
        // also in the row meta.
        String prefix = "pre,to";
        String suffix = "for,local,qty,rpt";
        for (String pre : prefix.split(",")) {
            for (String suf : suffix.split(",")) {
                putIt(debitBalanceIndexes, rowMeta.getFieldIndex(String.join("", pre, "debit", suf), false));
                putIt(creditBalanceIndexes, rowMeta.getFieldIndex(String.join("", pre, "credit", suf), false));
            }
        }
        rawDataSchema = sumSchema.getLeafDataSchema().copy();
        rawParentDataSchema = sumSchema.getParentDataSchema().copy();
    }

    /**
     * Drops the -1 that getFieldIndex gives for a missing field, so later loops index only
     * existing columns.
     */
    private void putIt(List<Integer> list, int idx) {
        if (idx != -1) {
            list.add(idx);
        }
    }

    /**
     * Reads every row through function and skips null results; the account slot holds a master id
     * that is rewritten to an account id before accumulation.
     */
    public void collectData(DataSet dataSource, DataFetchFunction function) {
        for (Row row : dataSource) {
            Object[] values = function.fetch(row);
            if (values == null) {
                continue;
            }

            // Direct hit: the master id belongs to the report's account set, so the row goes to
            // outPutRawData unchanged apart from its id.
            TreeNode account = accountTreeNode.getAccMasterIdMap().get(values[accountIndex]);

            if (account != null) {
                values[accountIndex] = account.getId();
                outPutRawData(values);
                continue;
            }
            //在master里没找到，在all里找一找，找着了，顺着往上找，直到找到与account也就是master数据表一致的节点，再对account赋新值
            //该节点下属没参与的合并项，也就被合并成了新值
            account = accountTreeNode.getAllMasterIdMap().get(values[accountIndex]);
            int i = 0;
            //最多往上找15次，如果还是没找到，就退出
            while (account != null && accountTreeNode.getAccNumIdMap().get(account.getPropValue("number")) == null) {
                account = accountTreeNode.getAllMasterIdMap().get(account.getId()).getParent();
                if (++i >= 15) {
                    logger.info("foreach 15 time still not found, force quit");
                    return;
                }
            }
            // An unknown master id skips only this row.
            if (account == null) {
                logger.info("masterid " + values[accountIndex] + "not found!");
                continue;
            }
            // account在acc里没找到就去accnum里找
            if (accountTreeNode.getAccIdMap().get(account.getId()) == null) {
                account = accountTreeNode.getAccNumIdMap().get(account.getPropValue("number"));
            }
            values[accountIndex] = account.getId();
            boolean isLeaf = (boolean) account.getPropValue("isleaf");
            // Rows on a non-leaf account lose their assist group and aggregate under the account
            // alone.
            if (!isLeaf && assgrpIndex != -1) {
                values[assgrpIndex] = null;
            }
            if (isLeaf) {
                outPutRawData(values);
            } else {
                outPutParentRawData(values, account);
            }
        }
    }

    /**
     * Replays one filtered leaf row into the leaf schema chain, the parent chain for its ancestors
     * and the total schema, in that order.
     */
    private void outPutData(Object[] value) {
        outPutLeafData(value);
        outPutParentData(value);
        outPutTotalData(value);
    }

    //输出leaf数据
    private void outPutRawData(Object[] value) {
        // Accounts within the chosen level, or any account when leaf accounts are shown,
        // accumulate under their own id; deeper accounts are rolled up to their ancestor at the
        // chosen level.
        if (qpRpt.isShowLeafAccount() || filterAccountLevel(value)) {
            Object[] val = rawDataSchema.outPutData(value);
            // null means the raw schema hit its size limit and the key was new; the row then goes
            // straight to the leaf dimension, parent and total schemas without passing filterData.
            if (val == null) {
                outPutLeafDimData(value);
                outPutParentData(value);
                outPutTotalData(value);
            }
        } else {
            outPutParentRawData(value, accIdMap.get(value[accountIndex]).getParent());
        }
    }

    //向上递归输出父级数据
    private void outPutParentRawData(Object[] value, TreeNode parentNode) {
        if (parentNode == null) {
            return;
        }
        // Climbs until the node's level equals the report account level: with account level 2, a
        // level-4 row is recorded once under its level-2 ancestor's id. A null parent ends the
        // walk with no output.
        if ((int) parentNode.getPropValue("level") == qpRpt.getAccountLevel()) {
            Object[] parentValue = getParentValue(value, parentNode);
            Object[] val = rawParentDataSchema.outPutData(parentValue);
            if (val == null) {
                outPutParentDimData(parentValue);
                outPutParentData(parentValue);
                outPutTotalData(parentValue);
            }
        } else {
            outPutParentRawData(getParentValue(value, parentNode), parentNode.getParent());
        }
    }

    //输出leaf数据
    private void outPutLeafData(Object[] value) {
        // The assist/quantity filter only decides whether new groups may be created; putIfPresent
        // is true, so existing groups still receive the sums.
        if (qpRpt.isShowLeafAccount() || filterAccountLevel(value)) {
            sumSchema.getLeafDataSchema().outPutData(value, x -> filterAssistAndQty(value), true);
            outPutDimData(sumSchema.getLeafDataSchema().getParent(), value);
        }
    }

    private void outPutLeafDimData(Object[] value) {
        outPutDimData(sumSchema.getLeafDataSchema().getParent(), value);
    }

    private void outPutParentDimData(Object[] value) {
        outPutDimData(sumSchema.getParentDataSchema().getParent(), value);
    }

    //输出总数据
    private void outPutTotalData(Object[] value) {
        sumSchema.getTotalDataSchema().outPutData(value);
    }

    //输出父级数据,有科目汇总的过滤
    private void outPutParentData(Object[] value) {
        // Ancestor rows are produced only when leaf-only display is off.
        if (!qpRpt.isShowLeafAccount()) {
            outPutParentDataHelper(value, accIdMap.get(value[accountIndex]).getParent());
        }
    }

    //输出本级和父级数据,有科目汇总的过滤
    private void outPutSelfAndParentData(Object[] value) {
        if (!qpRpt.isShowLeafAccount()) {
            // Starts at the account's own node, so a parent-level raw row is written under its own
            // id and under every ancestor.
            outPutParentDataHelper(value, accIdMap.get(value[accountIndex]));
        }
    }

    //向上递归输出父级数据
    private void outPutParentDataHelper(Object[] value, TreeNode parentNode) {
        if (parentNode == null) {
            return;
        }
        // Every ancestor at or above the chosen level gets a copy keyed by its id, and the walk
        // goes on to the root. With quantities shown, an account whose leaves lack quantities
        // neither creates nor updates parent groups; otherwise only the size limit blocks new
        // groups and existing ones keep summing.
        if (filterAccountLevel(parentNode)) {
            Object[] parentValue = getParentValue(value, parentNode);
            DataSchema parentDataSchema = sumSchema.getParentDataSchema();
            parentDataSchema.outPutData(parentValue, x -> filterQty(value), !qpRpt.isShowQty());
            outPutDimData(parentDataSchema.getParent(), parentValue);
        }
        outPutParentDataHelper(value, parentNode.getParent());
    }

    //科目下级是否含辅助或数量
    private boolean filterAssistAndQty(Object[] value) {
        // With neither assist nor quantity shown every account qualifies; otherwise the node's
        // leaf flags decide, combined with OR when both options are on.
        if (!qpRpt.isShowAssist() && !qpRpt.isShowQty()) {
            return true;
        }
        TreeNode node = accIdMap.get(value[accountIndex]);
        if (qpRpt.isShowAssist() && qpRpt.isShowQty()) {
            return (boolean) node.getPropValue("isLeafHasAssist") || (boolean) node.getPropValue("isLeafHasQty");
        } else if (qpRpt.isShowAssist()) {
            return (boolean) node.getPropValue("isLeafHasAssist");
        } else {
            return (boolean) node.getPropValue("isLeafHasQty");
        }
    }

    //科目下级是否含数量
    private Boolean filterQty(Object[] value) {
        if (qpRpt.isShowQty()) {
            TreeNode node = accIdMap.get(value[accountIndex]);
            return (boolean) node.getPropValue("isLeafHasQty");
        }
        return true;
    }

    private Object[] getParentValue(Object[] value, TreeNode parentNode) {
        Object parentId = parentNode.getId();
        // Clones so the caller's row keeps its own account id; only the account slot differs.
        Object[] parentValue = value.clone();
        parentValue[accountIndex] = parentId;
        return parentValue;
    }

    /**
     * Writes the row into each schema up the parent chain; a null schema ends the recursion.
     */
    private void outPutDimData(DataSchema schema, Object[] value) {
        if (schema == null) {
            return;
        }
        schema.outPutData(value);
        outPutDimData(schema.getParent(), value);
    }

    //判断科目等级
    private boolean filterAccountLevel(Object[] value) {
        // Inclusive comparison: with account level 3, accounts at levels 1 to 3 pass.
        return (int) accIdMap.get(value[accountIndex]).getPropValue("level") <= qpRpt.getAccountLevel();
    }

    private boolean filterAccountLevel(TreeNode node) {
        return (int) node.getPropValue("level") <= qpRpt.getAccountLevel();
    }

    /**
     * Call after collectData. filterData empties the raw schemas into SumSchema first, so a second
     * call replays nothing new.
     */
    public DataSet finish() {
        filterData();

        //合并数据
        Map<GroupKey, Object[]> allData = new HashMap<>();
        // Merges the leaf and parent chains into one map; keys begin with the schema level, so
        // rows with equal dimension values from schemas of different levels stay separate, while
        // equal keys are summed.
        putAll(allData, sumSchema.getLeafDataSchema());
        putAll(allData, sumSchema.getParentDataSchema());

        //反向修整余额方向
        Iterator<Map.Entry<GroupKey, Object[]>> leafIter = allData.entrySet().iterator();
        while (leafIter.hasNext()) {
            // Summing already netted rows can put amounts on both sides again, so balances are
            // netted once more.
            mergeBalanceAmount(leafIter.next().getValue());
        }

        List<Object[]> sort = sort(allData);
        // addAccountInfo sorts this DataSet again, by account number and the enabled dimensions.
        DataSet subTotal = Algo.create(this.getClass().getName()).createDataSet(sort.iterator(), rowMeta);
        subTotal = addAccountInfo(subTotal);

        // Totals skip the second netting and the level sort and are appended after the subtotals.
        DataSet total = Algo.create(this.getClass().getName()).createDataSet(sumSchema.getTotalDataSchema().getData().values().iterator(), rowMeta);
        return subTotal.union(addAccountInfo(total));
    }

    //修整余额方向并转为正数
    private void mergeBalanceAmount(Object[] value) {
        // By direction: for an account whose dc is "1" the net stays on debit and may go negative
        // (debit 30, credit 100 gives debit -70, credit 0); otherwise on credit. Without it the
        // sign picks the side: debit 100, credit 30 gives debit 70, credit 0; debit 30, credit 100
        // gives debit 0, credit 70.
        if (qpRpt.isShowDataByDC()) {
            TreeNode node = accIdMap.get(value[accountIndex]);
            String accDc = (String) node.getPropValue("dc");
            for (int i = 0; i < debitBalanceIndexes.size(); i++) {
                Integer debitIndex = debitBalanceIndexes.get(i);
                Integer creditIndex = creditBalanceIndexes.get(i);
                if ("1".equals(accDc)) {
                    value[debitIndex] = RptUtil.subtract(value[debitIndex], value[creditIndex]);
                    value[creditIndex] = BigDecimal.ZERO;
                } else {
                    value[creditIndex] = RptUtil.subtract(value[creditIndex], value[debitIndex]);
                    value[debitIndex] = BigDecimal.ZERO;
                }
            }
        } else {
            for (int i = 0; i < debitBalanceIndexes.size(); i++) {
                Integer debitIndex = debitBalanceIndexes.get(i);
                Integer creditIndex = creditBalanceIndexes.get(i);
                Object val = RptUtil.subtract(value[debitIndex], value[creditIndex]);
                // A null net leaves the pair untouched here, whereas setBalanceAmount zeroes both.
                if (val != null) {
                    BigDecimal valB = (BigDecimal) val;
                    if (valB.compareTo(BigDecimal.ZERO) >= 0) {
                        value[debitIndex] = valB;
                        value[creditIndex] = BigDecimal.ZERO;
                    } else {
                        value[debitIndex] = BigDecimal.ZERO;
                        value[creditIndex] = valB.negate();
                    }
                }
            }
        }
    }

    //过滤原始数据并输出，已处理的随即移除
    private void filterData() {
        // Each raw entry is removed once processed, so both raw schemas end up empty.
        Iterator<Map.Entry<GroupKey, Object[]>> iterator = rawDataSchema.getData().entrySet().iterator();
        // Directions keyed by master id; an account missing here falls back to the dc on its tree
        // node.
        Map<Long, String> accMasterIdAndDCMap = ReportUtils.getActAndDCMap(qpRpt.getPorg(), qpRpt.getAccountTable());
        while (iterator.hasNext()) {
            Map.Entry<GroupKey, Object[]> next = iterator.next();
            Object[] value = next.getValue();
            setBalanceAmount(value, accMasterIdAndDCMap);
            // Rows failing the zero filters are dropped; survivors take the leaf or parent replay
            // path.
            if (filter(value)) {
                outPutData(value);
            }
            iterator.remove();
        }

        iterator = rawParentDataSchema.getData().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<GroupKey, Object[]> next = iterator.next();
            Object[] value = next.getValue();
            setBalanceAmount(value, accMasterIdAndDCMap);
            if (filter(value)) {
                // Parent-level raw rows feed the parent chain and the total, never the leaf
                // schema.
                outPutSelfAndParentData(value);
                outPutTotalData(value);
            }
            iterator.remove();
        }
    }

    private void setBalanceAmount(Object[] value, Map<Long, String> accMasterIdAndDCMap) {
        String accDc = accMasterIdAndDCMap.get(value[accountIndex]);
        if (accDc == null) {
            TreeNode node = accIdMap.get(value[accountIndex]);
            accDc = (String) node.getPropValue("dc");
        }
        for (int i = 0; i < debitBalanceIndexes.size(); i++) {
            Integer debitIndex = debitBalanceIndexes.get(i);
            Integer creditIndex = creditBalanceIndexes.get(i);
            if (qpRpt.isShowDataByDC()) {
                if ("1".equals(accDc)) {
                    value[debitIndex] = RptUtil.subtract(value[debitIndex], value[creditIndex]);
                    value[creditIndex] = BigDecimal.ZERO;
                } else {
                    value[creditIndex] = RptUtil.subtract(value[creditIndex], value[debitIndex]);
                    value[debitIndex] = BigDecimal.ZERO;
                }
            } else {
                BigDecimal balAmt = (BigDecimal) RptUtil.subtract(value[debitIndex], value[creditIndex]);
                if (balAmt != null) {
                    // A zero net takes the else branch, where negating leaves both sides zero.
                    if (balAmt.compareTo(BigDecimal.ZERO) > 0) {
                        value[debitIndex] = balAmt;
                        value[creditIndex] = BigDecimal.ZERO;
                    } else {
                        value[debitIndex] = BigDecimal.ZERO;
                        value[creditIndex] = balAmt.negate();
                    }
                } else {
                    value[debitIndex] = BigDecimal.ZERO;
                    value[creditIndex] = BigDecimal.ZERO;
                }
            }
        }
    }

    //是否输出
    private boolean filter(Object[] value) {
        // With both options a row passes if it has activity or a non-zero closing balance; with
        // one option that test alone applies; with neither every row passes.
        if (qpRpt.isNoZeroAmount()) {
            if (qpRpt.isNoZeroBalance()) {
                return filterAmount(value) || filterBalance(value);
            }
            return filterAmount(value);
        } else {
            if (qpRpt.isNoZeroBalance()) {
                return filterBalance(value);
            }
        }
        return true;
    }

    //过滤余额，只要有一个不为零则输出
    private boolean filterBalance(Object[] value) {
        // Any closing-balance field that is non-null and non-zero keeps the row.
        for (Integer endIndex : endIndexes) {
            Object val = value[endIndex];
            if (val == null || ((BigDecimal) val).compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            return true;
        }
        return false;
    }

    //过滤发生，只要有一个有发生默认为输出
    private boolean filterAmount(Object[] value) {
        for (Integer countIndex : countIndexes) {
            Object val = value[countIndex];
            // Counts are read as int; any positive debit or credit count keeps the row.
            if (val == null || (int) val <= 0) {
                continue;
            }
            return true;
        }
        return false;
    }

    private DataSet addAccountInfo(DataSet ds) {
        DataSet selAllAcctSet = getSelAllAcctSet();
        // Left join keeps rows whose account is absent from the lookup, with null account columns;
        // the result holds every input column plus number, name, dc, level and isleaf.
        DataSet finish = ds.join(selAllAcctSet, JoinType.LEFT).on("account", "id").select(
                GLUtil.getDataSetCols(ds).toArray(new String[]{}), new String[]{"number", "name", "dc", "level", "isleaf"}).finish();

        List<String> orderList = new ArrayList<>();
        orderList.add("number");
        // After account number, sort keys follow the enabled dimensions in a fixed order.
        if (qpRpt.isShowCurrency()) {
            orderList.add("currencyid");
        }
        if (qpRpt.isShowOrg()) {
            orderList.add("orgid");
        }
        if (qpRpt.isShowAssist()) {
            orderList.add("assgrp");
        }
        if (qpRpt.isShowQty()) {
            orderList.add("measureunit");
        }
        finish = finish.orderBy(orderList.toArray(new String[]{}));
        return finish;
    }

    private DataSet getSelAllAcctSet() {
        // In full-name mode fullname is read under the alias name, so the joined column set does
        // not change.
        String selectFields = String.format("id,number,%s name,dc,level,isleaf", qpRpt.isShowAccountFullName() ? "fullname" : "name");
        List<Long> ids = accMasterIdMap.values().stream().map(x -> x.getId()).collect(Collectors.toList());
        return QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account", "bd_accountview", selectFields,
                new QFilter[]{new QFilter("id", "in", ids)}, null);
    }

    /**
     * Walks the schema and its parents. The first occurrence of a key stores that schema's own
     * array; later ones are added into it with the current schema's sum indexes, so merged values
     * share arrays with the schema data.
     */
    private void putAll(Map<GroupKey, Object[]> data, DataSchema dataSchema) {
        if (dataSchema != null) {
            Map<GroupKey, Object[]> schemaData = dataSchema.getData();
            for (Map.Entry<GroupKey, Object[]> groupKeyEntry : schemaData.entrySet()) {
                data.compute(groupKeyEntry.getKey(), (k, v) -> {
                    if (v == null) {
                        return groupKeyEntry.getValue();
                    }
                    return dataSchema.sum(v, groupKeyEntry.getValue());
                });
            }
            putAll(data, dataSchema.getParent());
        }
    }

    private List<Object[]> sort(Map<GroupKey, Object[]> data) {
        // Orders ascending by the level in key slot 0; entries with the same level are not ordered
        // further here.
        return data.entrySet().stream().sorted((e1, e2) -> {
            Object[] k1 = e1.getKey().getIds();
            Object[] k2 = e2.getKey().getIds();
            return (int) k1[0] - (int) k2[0];
        }).map(Map.Entry::getValue).collect(Collectors.toList());
    }

    public Map<String, String> getErrorMap() {
        return errorMap;
    }


}
