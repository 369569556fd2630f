/*
 * Builds the organization level of the tree. Each node holds one org long number and a single
 * summary row adding up the summary rows of its child nodes and of the row lists attached as leaf
 * data. getAllData emits that summary row first, then the children's rows and the attached lists,
 * with each child summary pointing at it through pid. The root, with an empty long number, only
 * flattens its children and sets attached rows to pid 0. getAllData ends by calling close, so a
 * node's output is built once.
 */
package kd.fi.gl.report.accbalance.v2.collect.treenode;

import java.util.LinkedList;
import java.util.List;

import kd.fi.gl.report.accbalance.v2.AccBalActionTracer;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.report.accbalance.v2.collect.AbstractSumTreeNode;
import kd.fi.gl.report.accbalance.v2.collect.BalanceRowList;
import kd.fi.gl.report.accbalance.v2.collect.CollectUtils;
import kd.fi.gl.report.accbalance.v2.collect.ISumNode;
import kd.fi.gl.report.accbalance.v2.model.BalSumGroup;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.report.accbalance.v2.model.RowType;

public class OrgSumTreeNode extends AbstractSumTreeNode<String, BalanceRowList, BalanceRowList> {

    private final String orgLongNum;
    private BalanceRow sumData;
    private final Long orgId;
    private final AccBalQueryContext context = AccBalQueryContext.getCurrent();
    private final AccBalActionTracer tracer = AccBalActionTracer.get();
    private final List<BalanceRowList> leafRowLists = new LinkedList<>();

    public OrgSumTreeNode(String orgLongNum, Long orgId, int level) {
        this.orgLongNum = orgLongNum;
        this.orgId = orgId;
        sumData = BalanceRow.create(context);
        // Org level counts from the context's minimum parent level. A node at that level gets 0,
        // and the root, built one level lower, gets -1.
        sumData.setOrgLevel(level - context.getMinParentLevel());
        tracer.logCreatingNode(this);
        setLevel(level);
    }

    @Override
    public String getValue() {
        return orgLongNum;
    }

    @Override
    public BalanceRowList getAllData() {
        List<BalanceRow> res = new LinkedList<>();
        if (!"".equals(orgLongNum)) {
            getChildren().forEach((k, child) -> {
                BalanceRowList childData = child.getAllData();
                // Each child summary points at this node's summary row, and its amounts are added
                // after its rows are copied. This node's total therefore covers every child.
                childData.getSumData().setPid(sumData.getRowId());
                res.addAll(childData.getAllData());
                CollectUtils.sumAmtTo(sumData, childData.getSumData(), AccBalQueryContext.getCurrent().getStateChart());
            });
            sumData.setOrgLongNum(orgLongNum);
            sumData.setSumRow(true);
            // The sum group pairs this node's org id with the account mid and currency held on
            // sumData after summing.
            sumData.setBalSumGroup(BalSumGroup.createGrp(context, orgId, sumData.getAccountMid(), sumData.getCurrencyId()));
            sumData.setRowType(RowType.ORG_SUMMARY);
            leafRowLists.forEach(leafRowList -> {
                res.addAll(leafRowList.getAllData());
            });
            res.add(0, sumData);
        } else {
            getChildren().values().stream().map(ISumNode::getAllData).map(BalanceRowList::getAllData).forEach(res::addAll);
            leafRowLists.forEach(leafRowList -> {
                List<BalanceRow> allData = leafRowList.getAllData();
                for (BalanceRow row : allData) {
                    row.setPid(0);
                    res.add(row);
                }
            });
        }
        tracer.logReturnData(this, res);
        // close swaps in a new sumData instead of clearing the old one, so the summary row already
        // placed in res is not altered.
        close();
        return new BalanceRowList(orgLongNum, res);
    }

    @Override
    public void close() {
        super.close();
        sumData = BalanceRow.create(context);
        leafRowLists.clear();
    }

    @Override
    protected void setLeafData(BalanceRowList sources) {
        sources.getAllData().forEach(r -> {
            // Attached rows sit one org level below this node. Their amounts are added here at
            // attach time, not in getAllData.
            r.setOrgLevel(sumData.getOrgLevel() + 1);
        });
        sources.getSumData().setPid(sumData.getRowId());
        CollectUtils.sumAmtTo(sumData, sources.getSumData(), context.getStateChart());
        leafRowLists.add(sources);
    }
}
