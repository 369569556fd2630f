/*
 * Builds the account level of the balance report tree. Each node stands for one account long
 * number and folds balance rows from deeper account nodes into per-group summary rows, which it
 * returns ahead of the rows they sum. A leaf-account node keeps the row list handed to
 * setLeafData. A non-leaf node feeds rows into sumData through addDataRow, both when leaf data
 * arrives and while getAllData walks its children. getAllData then links each summary row to its
 * parent summary row through pid and stamps the node's level, while the root at level 0 only
 * concatenates its children's output.
 */
package kd.fi.gl.report.accbalance.v2.collect.treenode;

import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.fi.gl.report.accbalance.v2.AccBalActionTracer;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.report.accbalance.v2.collect.AbstractSumTreeNode;
import kd.fi.gl.report.accbalance.v2.collect.BalanceRowList;
import kd.fi.gl.report.accbalance.v2.collect.CollectUtils;
import kd.fi.gl.report.accbalance.v2.collect.TreeNodeUtil;
import kd.fi.gl.report.accbalance.v2.model.BalDetailGroup;
import kd.fi.gl.report.accbalance.v2.model.BalGroup;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.report.accbalance.v2.model.RowType;
import kd.fi.gl.report.accbalance.v2.model.StateChart;

import org.apache.commons.lang3.StringUtils;

public class AccountSumTreeNode extends AbstractSumTreeNode<String, BalanceRowList, List<BalanceRow>> {

    /**
     * Summary rows keyed by group. The comparator's order fixes the order of the output rows and
     * which parent row ids are already known when pid is resolved.
     */
    private final Map<BalGroup, BalanceRow> sumData = new TreeMap<>(BalGroup.COMPARATOR);

    private BalanceRowList leafAcctData;
    private final String acctLongNum;
    private final Long acctMid;
    private final boolean isLeafAcct;
    private final AccBalQueryContext context = AccBalQueryContext.getCurrent();
    private final AccBalActionTracer tracer = AccBalActionTracer.get();
    private final StateChart stateChart = context.getStateChart();
    /**
     * Key used instead of BalDetailGroup.EMPTY for rows that are not DETAIL_SUMMARY. It has
     * EMPTY's measure unit and assist ids but assist group id -999. getAllData turns it back into
     * EMPTY on output and uses it as the parent key of DETAIL_SUMMARY rows.
     */
    private final BalDetailGroup summaryEmptyGrp;

    public AccountSumTreeNode(String acctLongNum, Long acctMid, int level, boolean isLeafAcct) {
        this.summaryEmptyGrp = BalDetailGroup.createGrp(context, BalDetailGroup.EMPTY.getMeasureUnit(),
                -999L, BalDetailGroup.EMPTY.getComAssistIds());
        this.acctLongNum = acctLongNum;
        this.acctMid = acctMid;
        this.isLeafAcct = isLeafAcct;
        tracer.logCreatingNode(this);
        setLevel(level);
    }

    @Override
    public String getValue() {
        return acctLongNum;
    }

    @Override
    protected void setLeafData(BalanceRowList balanceRowList) {
        // A leaf account's rows go out unchanged in getAllData apart from their account level.
        // Only the list's sum row is retyped, as ACCT_SUMMARY.
        if (isLeafAcct) {
            //保存叶子数据，不参与计算，终点为新的根节点把它连接起来
            leafAcctData = balanceRowList;
            leafAcctData.getSumData().setRowType(RowType.ACCT_SUMMARY);
        } else {
            //将下级科目汇总行的汇总数据逐行累加极为本级汇总行数据
            balanceRowList.getAllData().forEach(this::addDataRow);
        }
    }

    void addDataRow(BalanceRow balRow) {
        // The group takes the account from this node and assist group id 0 rather than from the
        // row. Rows from different sub-accounts with the same org, currency, unit and common
        // assist ids therefore merge into one sum row.
        BalGroup balGroup = new BalGroup(context, balRow.getOrgId(), balRow.getOrgLongNum(), acctMid,
                acctLongNum, balRow.getCurrencyId(), balRow.getMeasureUnit(),
                0L, balRow.getComAssistIds());
        if (isSummaryEmptyDetailGrp(balRow.getRowType(), balGroup)) {
            balGroup = new BalGroup(context, balGroup.getOrgId(), balGroup.getOrgLongNum(),
                    balGroup.getAccountId(), balGroup.getAcctLongNum(), balGroup.getCurrencyId(),
                    summaryEmptyGrp.getMeasureUnit(), summaryEmptyGrp.getAssgrpId(), summaryEmptyGrp.getComAssistIds());
        }
        BalanceRow sumRow = sumData.get(balGroup);
        if (sumRow == null) {
            // Each new group costs one unit of the query's row limit. Once the limit is spent,
            // rows of new groups are dropped without summing, while rows of existing groups still
            // add up.
            if (!context.getRowLimit().tryDecrement()) {
                return;
            }
            sumRow = BalanceRow.create(context);
            // The first row seen for a group fixes the sum row's type, org level, detail-org flag
            // and local currency.
            sumRow.setRowType(balRow.getRowType());
            sumRow.setOrgLevel(balRow.getOrgLevel());
            sumRow.setDetailOrg(balRow.isDetailOrg());
            sumRow.setLocalCurr(balRow.getLocalCurr());
            sumData.put(balGroup, sumRow);
        }
        CollectUtils.sumTo(sumRow, balRow, stateChart);
    }

    private boolean isSummaryEmptyDetailGrp(RowType rowType, BalGroup balGroup) {
        return rowType != RowType.DETAIL_SUMMARY && balGroup.getBalDetailGroup().equals(BalDetailGroup.EMPTY);
    }

    @Override
    public List<BalanceRow> getAllData() {
        LinkedList<BalanceRow> res = new LinkedList<>();
        int curAcctLevel = getLevel();
        boolean isRoot = curAcctLevel == 0;
        getChildren().forEach((longNum, child) -> {
            if (isRoot) {
                res.addAll(child.getAllData());
            } else {
                child.getAllData().forEach(childRow -> {
                    // Only rows exactly one account level deeper are summed here. At level 1, a
                    // level-2 row is added but level-3 rows are not, since the level-2 node
                    // already folded them into its own summary rows.
                    if (childRow.getAccountLevel() - 1 == curAcctLevel) {
                        addDataRow(childRow);
                    }
                    // Every child row, summed or not, is still passed up, so the output keeps the
                    // full detail beneath the summaries.
                    res.add(childRow);
                });
            }
        });
        if (isLeafAcct && (leafAcctData != null)) {
            leafAcctData.getAllData().forEach(row -> {
                // Leaf rows take this node's level, so the parent node sees them as one level
                // deeper and sums them.
                row.setAccountLevel(curAcctLevel);
                res.add(row);
            });
        } else if (!isRoot) {
            Map<BalGroup, Integer> grp2RowId = new HashMap<>(sumData.size());
            Deque<BalanceRow> sumRows = new LinkedList<>();
            sumData.forEach((balGrp, sumRow) -> {
                sumRow.setBalSumGroup(balGrp.getBalSumGroup());
                // Rows keyed by summaryEmptyGrp go out with the ordinary EMPTY detail group.
                if (balGrp.getBalDetailGroup().equals(summaryEmptyGrp)) {
                    sumRow.setBalDetailGroup(BalDetailGroup.EMPTY);
                } else {
                    sumRow.setBalDetailGroup(balGrp.getBalDetailGroup());
                }
                sumRow.setOrgLongNum(balGrp.getOrgLongNum());
                sumRow.setAcctLongNum(acctLongNum);
                // grp2RowId holds only groups visited earlier in the comparator order. A parent
                // that sorts after its child is not found, and the child gets pid -1.
                grp2RowId.put(balGrp, sumRow.getRowId());
                BalGroup parentGrp = null;
                // DETAIL_SUMMARY rows hang under the summaryEmptyGrp row of the same org, account
                // and currency. Other rows hang under that key for the parent org, found by
                // cutting the org long number one level.
                if (sumRow.getRowType() == RowType.DETAIL_SUMMARY) {
                    parentGrp = new BalGroup(context, balGrp.getOrgId(), balGrp.getOrgLongNum(),
                            balGrp.getAccountId(), balGrp.getAcctLongNum(), balGrp.getCurrencyId(), summaryEmptyGrp);
                } else {
                    String parentLongNum = TreeNodeUtil.getParentOrgLongNum(balGrp.getOrgLongNum());
                    if (parentLongNum != null) {
                        // The parent's level is its count of '!' separators. A parent below the
                        // minimum parent level, or one without a known org id, leaves parentGrp
                        // null and the pid untouched.
                        int parentLevel = StringUtils.countMatches(parentLongNum, '!');
                        Long parentOrgId = context.getOrgIdByLongNum(parentLongNum);
                        if (parentLevel >= context.getMinParentLevel() && parentOrgId != null) {
                            parentGrp = new BalGroup(context, parentOrgId, parentLongNum,
                                    balGrp.getAccountId(), balGrp.getAcctLongNum(), balGrp.getCurrencyId(), summaryEmptyGrp);
                        }
                    }
                }
                if (parentGrp != null) {
                    // The parent group may have no sum row; only an existing one is marked.
                    BalanceRow parentRow = sumData.get(parentGrp);
                    if (parentRow != null) {
                        parentRow.setSumRow(true);
                    }
                    Integer pid = grp2RowId.getOrDefault(parentGrp, -1);
                    sumRow.setPid(pid);
                }
                sumRow.setAccountLevel(curAcctLevel);
                sumRows.add(sumRow);
            });
            // Taking rows from the back of sumRows and adding each to the front of res puts all
            // summary rows ahead of the child rows in their original order. With sums [A,B] and
            // res [c1], this gives [B,c1], then [A,B,c1].
            while (!sumRows.isEmpty()) {
                res.addFirst(sumRows.pollLast());
            }
        }
        tracer.logReturnData(this, res);
        return res;
    }

    @Override
    public void close() {
        super.close();
        leafAcctData = null;
        sumData.clear();
    }

    public Long getAcctMid() {
        return acctMid;
    }

    public boolean isLeafAcct() {
        return isLeafAcct;
    }
}
