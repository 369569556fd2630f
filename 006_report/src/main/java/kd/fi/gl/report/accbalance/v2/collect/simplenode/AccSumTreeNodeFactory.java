/*
 * Describes each level of the summing tree with three lists that run in step, indexed by level:
 * the node class, a function that builds the node, and a function that extracts the grouping key
 * from a row. Levels 0 and 1 are always root and account. The StateChart flags then append
 * currency, org and detail group in that order, so the level of each optional type depends on the
 * query. createChildNode derives the new level from its parent, takes a row-limit slot for every
 * non-root node, and wires in level, factory and parent. extractChildValue returns the key a
 * source row is grouped by at the child level, or null past the last level.
 */
package kd.fi.gl.report.accbalance.v2.collect.simplenode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.report.accbalance.v2.collect.INodeFactory;
import kd.fi.gl.report.accbalance.v2.collect.ISumNode;
import kd.fi.gl.report.accbalance.v2.model.BalDetailGroup;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.report.accbalance.v2.model.IBalanceRow;
import kd.fi.gl.report.accbalance.v2.model.StateChart;

public class AccSumTreeNodeFactory implements INodeFactory<Object, IBalanceRow, List<BalanceRow>> {

    /**
     * All three lists receive exactly one entry per level inside the constructor, so a given index
     * means the same level in each of them.
     */
    private final List<Function<IBalanceRow, Object>> valueExtractor;
    private final List<Function<IBalanceRow, AbstractAccBalNode>> nodeCreators;
    private final List<Class<? extends AbstractAccBalNode>> nodeTypes;
    private final AccBalQueryContext context;

    public AccSumTreeNodeFactory(AccBalQueryContext context){
        this.context = context;
        StateChart stateChart = context.getStateChart();
        nodeTypes = new ArrayList<>();
        nodeCreators = new ArrayList<>();
        valueExtractor = new ArrayList<>();
        /*
         * 0 -> 根节点
         * 1 -> 科目节点
         * 之后按需依次为：币别、组织、明细组
         */
        nodeTypes.add(RootNode.class);
        nodeCreators.add(r -> new RootNode());
        valueExtractor.add(r -> null);

        nodeTypes.add(LeafAccountNode.class);
        nodeCreators.add(balRow -> {
            // The node stores the mid and long number that getShowAcctMidAndLongNum maps the row's
            // account to, which may differ from the row's own account mid.
            Tuple<Long, String> tuple = context.getShowAcctMidAndLongNum(balRow.getAccountMid());
            return new LeafAccountNode(tuple.item1, tuple.item2);
        });
        valueExtractor.add(balRow -> {
            Tuple<Long, String> midAndLongNum = context.getShowAcctMidAndLongNum(balRow.getAccountMid());
            // The grouping key is the displayed long number, or null when needShowAcctNum rejects
            // it.
            return context.needShowAcctNum(midAndLongNum.item2) ? midAndLongNum.item2 : null;
        });


        if (stateChart.isShowCurrency()){
            nodeTypes.add(CurrencyNode.class);
            nodeCreators.add(r -> new CurrencyNode(r.getCurrencyId()));
            /*直接用id作为分组值*/
            valueExtractor.add(IBalanceRow::getCurrencyId);
        }

        if (stateChart.isShowOrg()){
            nodeTypes.add(LeafOrgNode.class);
            nodeCreators.add(r -> new LeafOrgNode(r.getOrgId()));
            /*直接用id作为分组值*/
            valueExtractor.add(IBalanceRow::getOrgId);
        }

        // A detail-group level exists when quantities, common assist dimensions or an assist group
        // query are requested.
        boolean showDetail = stateChart.isShowQty() || stateChart.isShowComAssist() || stateChart.isQueryAssgrp();
        if (showDetail){
            nodeTypes.add(DetailGroupNode.class);
            nodeCreators.add(r -> {
                // 如果查询辅助核算而本科目不需要显示，则直接设置为0
                boolean showAssist = stateChart.isQueryAssgrp() && context.needShowAssist(getAcctLongNum(r));
                return new DetailGroupNode(
                        BalDetailGroup.createGrp(
                            context,
                            r.getMeasureUnit(),
                            showAssist ? r.getAssgrpId() : 0L,
                            r.getComAssistIds()
                        )
                    );
            });
            valueExtractor.add(r -> {
                boolean showAssist = stateChart.isQueryAssgrp() && context.needShowAssist(getAcctLongNum(r));
                return BalDetailGroup.createGrp(
                    context,
                    r.getMeasureUnit(),
                    showAssist ? r.getAssgrpId() : 0L,
                    r.getComAssistIds()
                );
            });
        }
    }

    @Override
    public ISumNode<IBalanceRow, List<BalanceRow>> createRoot() {
        return createChildNode(null, null);
    }

    @Override
    public ISumNode<IBalanceRow, List<BalanceRow>> createChildNode(ISumNode<IBalanceRow, List<BalanceRow>> parentNode,
        IBalanceRow sourceRow) {
        // A null parent means the root is being created at level 0.
        int childLevel = parentNode == null ? 0 : parentNode.getLevel() + 1;
        if (childLevel > valueExtractor.size()){
            return null;
        }
        /*既然父节点都存在，那么如果limit到了，直接返回child = null就好了，无需理会后面的统计逻辑*/
        if (parentNode != null && !context.getRowLimit().tryDecrement()){
            return null;
        }
        // 按层级创建对应类型的节点
        AbstractAccBalNode childNode = nodeCreators.get(childLevel)
            .apply(sourceRow);
        childNode.setLevel(childLevel);
        childNode.setNodeFactory(this);
        childNode.setParent(parentNode);
        return childNode;
    }

    private String getAcctLongNum(IBalanceRow sourceRow){
        // This reuses the account extractor, so it returns null whenever the account number is not
        // shown.
        return (String) valueExtractor.get(1).apply(sourceRow);
    }

    @Override
    public Object extractChildValue(ISumNode<IBalanceRow, List<BalanceRow>> parentNode, IBalanceRow sourceRow) {
        // parentNode must be non-null here, unlike in createChildNode.
        int childLayer = parentNode.getLevel() + 1;
        // 下层不需要拆分了，就返回null
        if (childLayer >= valueExtractor.size()){
            return null;
        }
        return valueExtractor.get(childLayer).apply(sourceRow);
    }

    public Class<? extends AbstractAccBalNode> getNodeType(int layer){
        // A null return tells AbstractAccBalNode and LeafAccountNode that there is no deeper
        // level.
        return layer < nodeTypes.size() ? nodeTypes.get(layer) : null;
    }
}
