// Stand-in for the platform type kd.fi.bd.enhance.treetask.TreeDepthFirstScheduleExecutor: not the real platform, only what the general ledger calls.
package kd.fi.bd.enhance.treetask;

import java.util.stream.Stream;

import kd.fi.bd.cfversion.addassist.CfitemAddingAssistValidateTaskImpl;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.util.TaskExecutionResult.Status;

/**
 * Runs a task on each node of a task tree, children and dependencies first; a node whose children or
 * dependencies failed is not run and gets "fast_failed"; a node already marked "skip" is not run.
 */
public class TreeDepthFirstScheduleExecutor {
    private final DependBiTreeNode<CfitemContext> root;
    private int seq;

    public TreeDepthFirstScheduleExecutor(DependBiTreeNode<CfitemContext> root) {
        this.root = root;
    }

    public void execute(CfitemAddingAssistValidateTaskImpl task) {
        seq = 0;
        run(root, task, new java.util.HashSet<>());
    }

    private void run(DependBiTreeNode<CfitemContext> node, CfitemAddingAssistValidateTaskImpl task,
            java.util.Set<DependBiTreeNode<CfitemContext>> done) {
        if (!done.add(node)) {
            return;
        }
        for (BiTreeNode<Long, CfitemContext> c : node.getChild()) {
            run((DependBiTreeNode<CfitemContext>) c, task, done);
        }
        for (DependBiTreeNode<CfitemContext> d : node.getDependencies()) {
            run(d, task, done);
        }
        if (node.getProxyNode() != null) {
            run(node.getProxyNode(), task, done);
        }
        node.setScheduleSeq(++seq);
        CfitemContext ctx = node.getData();
        boolean lowerFailed = Stream.concat(node.getChild().stream(), node.getDependencies().stream())
                .map(n -> n.getData().getExecutionResult().getStatus())
                .anyMatch(s -> s == Status.failed || s == Status.fast_failed);
        if (lowerFailed) {
            TaskExecutionResult<kd.fi.bd.vo.CashflowItemOrgVo> r = ctx.getExecutionResult();
            r.setStatus(Status.fast_failed);
            return;
        }
        if (node.getProxyNode() != null) {
            ctx.getExecutionResult().setStatus(node.getProxyNode().getData().getExecutionResult().getStatus());
            return;
        }
        if (ctx.getExecutionResult().getStatus() == Status.skip) { // a node marked skipped (the form's own item) is not run
            return;
        }
        TaskExecutionResult<kd.fi.bd.vo.CashflowItemOrgVo> result = task.execute(ctx);
        if (result != null) {
            ctx.setExecutionResult(result);
        }
    }
}
