/*
 * Builds the rows of an account balance report from a tree of summing nodes. Each node owns one
 * sum row, taken from the query context that is current when the node is built, and adds source
 * rows or its children's sum rows into it. getAllData collects each child's rows depth first,
 * links them through enhanceChildData, adds their amounts through sumChildData, and then lets
 * enhanceSumData label its own sum row or drop it. Subclasses override these three hooks. The
 * query context's row limit is shared: the factory takes one slot for each non-root node, and this
 * class gives a slot back when a row is dropped or merged away.
 */
package kd.fi.gl.report.accbalance.v2.collect.simplenode;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.util.CollectionUtils;
import kd.fi.gl.report.accbalance.AccBalEmptyRowCollUtil;
import kd.fi.gl.report.accbalance.v2.AccBalActionTracer;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.report.accbalance.v2.collect.AbstractSumTreeNode;
import kd.fi.gl.report.accbalance.v2.collect.BalanceRowList;
import kd.fi.gl.report.accbalance.v2.collect.CollectUtils;
import kd.fi.gl.report.accbalance.v2.collect.ISumNode;
import kd.fi.gl.report.accbalance.v2.collect.TreeDataCollectService;
import kd.fi.gl.report.accbalance.v2.model.BalDetailGroup;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.report.accbalance.v2.model.IBalanceRow;
import kd.fi.gl.report.accbalance.v2.model.StateChart;

public abstract class AbstractAccBalNode
    extends AbstractSumTreeNode<Object, IBalanceRow, List<BalanceRow>> {
    protected final AccBalQueryContext context = AccBalQueryContext.getCurrent();
    private final AccBalActionTracer tracer = AccBalActionTracer.get();
    private final Object             value;
    /**求和行，和子节点的非求和行无关，始终位于子节点返回数据的首行*/
    protected BalanceRow mySumRow;

    /**
     * value is the key this node was split on, as the factory supplies it: the displayed account
     * long number, a currency id, an org id, a detail group, or a fresh Object for the root.
     */
    public AbstractAccBalNode(Object value) {
        this.value = value;
        mySumRow = BalanceRow.create(context);
        tracer.logCreatingNode(this);
    }

    // 设置childRow的属性(非求和行)
    // 包括: 添加pid等信息构建树结构，设置余额组级别的属性等
    protected void enhanceChildData(BalanceRowList childRows) {
        // A child with no rows has no sum row to link. mySumRow is null on the multi-level path,
        // so linking is skipped there as well.
        if (mySumRow != null && !childRows.getAllData()
            .isEmpty()) {
            // 子节点的求和行挂到本节点的求和行下
           childRows.getSumData().setPid(mySumRow.getRowId());
        }
    }

    // 1.可能不显示sumRow 2.设置特殊行属性
    protected BalanceRow enhanceSumData(BalanceRow mySumRow, List<BalanceRow> childRows) {
        // mySumRow here is the parameter, not the field, and the caller stores whatever is
        // returned. A null result means this node shows no sum row.
        if (mySumRow != null) {
            StateChart stateChart = context.getStateChart();

            // A node with child rows is a real summary. An empty node keeps its row only when
            // assist dimensions are shown without an assist group query, or when the row carries
            // an amount.
            if ( !childRows.isEmpty()){
                mySumRow.setSumRow(true);
            } else {
                // 如果是非辅助维度统计，且自己为空，则肯定不需要显示sumRow
                final boolean showERow = !stateChart.isShowAssist() || stateChart.isQueryAssgrp();
                if (showERow && !CollectUtils.hasAmt(mySumRow, context.getCheckAmtGetters())) {
                    // Dropping the row returns its slot to the row limit, so the freed slot is
                    // available to later nodes.
                    mySumRow = null;
                    context.getRowLimit().increment();
                } else if (stateChart.isShowRptCurr()) {
                    CollectUtils.setRptAmt(mySumRow,context.getRptRate());
                }
            }
            if (mySumRow != null) {
                Class<? extends ISumNode> childType = getChildType();
                if (DetailGroupNode.class.equals(childType) && CollectionUtils.isNotEmpty(childRows)) {
                    mySumRow.setLink(false);
                }
                // The row counts as a detail row only when this node was given no children, for
                // example at the deepest configured level.
                mySumRow.setDetailRow(getChildren().isEmpty());
            }
        }
       return mySumRow;
    }

    protected void sumChildData(BalanceRow mySumRow, BalanceRowList singleChildData){
        CollectUtils.sumAmtTo(mySumRow, singleChildData.getSumData(), context.getStateChart());
    }

    @Override
    protected void setLeafData(IBalanceRow balanceRow){
        // Rows reaching this node directly as a leaf are added into the sum row through
        // CollectUtils.sumAmtTo. Some subclasses replace this with their own summing.
        CollectUtils.sumAmtTo(mySumRow, balanceRow, context.getStateChart());
    }

    @Override
    public List<BalanceRow> getAllData(){
        // LinkedList keeps the later add(0, mySumRow) cheap.
        List<BalanceRow> res = new LinkedList<>();

        Map<Object, ISumNode<IBalanceRow, List<BalanceRow>>> children = getChildren();

        // 1.确定要返回的层级
        Class<? extends AbstractAccBalNode> childType =
                ((AccSumTreeNodeFactory) getNodeFactory()).getNodeType(getLevel() + 1);

        StateChart stateChart = context.getStateChart();
        // The root never takes a row-limit slot in the factory, and it never adds a sum row to its
        // result.
        boolean isNotRoot = !(this instanceof RootNode);
        if ( childType != null && TreeDataCollectService.showMultiLevelNode(childType, stateChart)) {
            // 2. 从子节点获取数据(直接从孙子节点获取数据) 并映射到对应组织
            List<BalanceRowList> data = new LinkedList<>();
            children.forEach((value, childNode) -> data.add(new BalanceRowList(value, (List) childNode.getAllData())));
            // 在合并后sum行就为空
            mySumRow = null;

            if (isNotRoot) {
                // This gives back the slot this node took when the factory created it, because its
                // sum row will not be emitted.
                context.getRowLimit().increment();
            }

            tracer.logBuildingMultiLevelData(this, data);

            // 3. 构建多组织层级节点(父子类型相同)
            List<BalanceRowList> multiLevelData =
                    TreeDataCollectService.buildMultiLevelData(childType, data, context);

            // 4. 增强与合链
            multiLevelData.forEach(rowList -> {
                enhanceChildData(rowList);
                res.addAll(rowList.getAllData());
            });
        } else {
            // 对所有子节收集数据，并始终只讲sumrow的引用向上传递
            children.forEach((value, childNode) -> {
                // An empty child list is added as a no-op and contributes nothing to the sum.
                BalanceRowList childRows = new BalanceRowList(value, (List) childNode.getAllData());
                // LinkedList并不减慢addAll过程，ArrayList在长度不够才会一次性分配长度较大的数组
                if (CollectionUtils.isNotEmpty(childRows.getAllData())) {
                    enhanceChildData(childRows);
                    // todo 如果可以实现仅累加到子节点的childRows,只在get的时候构建具体数据,这里的sumTo在有些情况的拆分维度下可以提高一点点性能
                    //  但无法满足根据期初期末等状态添加求和行的需求，或者对于这些状态要额外再构建一套树，用指针区分，同样无法改善性能
                    //  故这货的性能需要在具体实现中优化
                    sumChildData(mySumRow, childRows);
                }
                res.addAll(childRows.getAllData());

            });
        }

        if (isNotRoot){
             // Both the return value and the field are kept, because subclasses may return null to
             // hide the row.
             mySumRow = enhanceSumData(mySumRow, res);

             //合计行存在则添加到res中
             if (mySumRow != null) {
                 // This check must run before the sum row is inserted, because it counts only the
                 // child rows in res.
                 tryClearSingleEmptyGrpRow(childType, res);
                 // Index 0 keeps the sum row ahead of its children, as the mySumRow field comment
                 // requires.
                 res.add(0, mySumRow);
             }
        }
        tracer.logReturnData(this, res);

        close();
        return res;
    }

    /**
     * 如果只有一行空明细组行，且该科目不显示空行时，清空res，
     * 并把求和行作为明细行
     */
    private void tryClearSingleEmptyGrpRow(Class<? extends AbstractAccBalNode> childType, List<BalanceRow> res) {
        if (DetailGroupNode.class.equals(childType)) {
            // Example: a detail-group child that returns exactly one row whose group equals
            // BalDetailGroup.EMPTY triggers the collapse, unless isShowEmptyRow allows empty rows
            // for the account.
            boolean isSingleEmptyGrpRow = res.size() == 1 && res.get(0).getBalDetailGroup().equals(BalDetailGroup.EMPTY);
            // getParentAccountNode must find a LeafAccountNode ancestor. Detail groups always sit
            // below the account level in the factory's order, so one exists here.
            Long acctMid = getParentAccountNode().getAcctMid();
            if (isSingleEmptyGrpRow && !AccBalEmptyRowCollUtil.isShowEmptyRow(acctMid, context)) {
                res.clear();
                // 计算汇总行时要跳过
                mySumRow.setSumRow(false);
                // 子行已清空，自己作为明细行
                mySumRow.setDetailRow(true);
            }
        }
    }

    /**
     * The walk starts at this node itself, so calling it on a LeafAccountNode returns that node.
     * The loop has no stop at the root.
     */
    public LeafAccountNode getParentAccountNode(){
        ISumNode<IBalanceRow, List<BalanceRow>> accountNode = this;
        while (!(accountNode instanceof LeafAccountNode)){
            accountNode = accountNode.getParent();
        }
        return (LeafAccountNode) accountNode;
    }

    @Override
    public Object getValue(){
        return value;
    }

}
