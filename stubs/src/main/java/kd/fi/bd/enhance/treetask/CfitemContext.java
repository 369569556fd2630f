// Stand-in for the platform type kd.fi.bd.enhance.treetask.CfitemContext: not the real platform, only what the general ledger calls.
package kd.fi.bd.enhance.treetask;

import kd.bos.dataentity.Tuple;
import kd.fi.bd.cfversion.addassist.CfitemAssistAddingContext;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.CashflowItemOrgVo;
import kd.fi.bd.vo.CashflowItemVo;
import kd.fi.bd.vo.OrgVO;

/** One task of the assist adding: a cash flow item in an org. */
public class CfitemContext {
    private final Tuple<BiTreeNode<String, CashflowItemVo>, BiTreeNode<Long, OrgVO>> data;
    private final CfitemAssistAddingContext assistAddingContext;
    private TaskExecutionResult<CashflowItemOrgVo> executionResult;

    public CfitemContext(BiTreeNode<String, CashflowItemVo> itemNode, BiTreeNode<Long, OrgVO> orgNode,
            CfitemAssistAddingContext assistAddingContext) {
        this.data = Tuple.create(itemNode, orgNode);
        this.assistAddingContext = assistAddingContext;
        CashflowItemOrgVo vo = new CashflowItemOrgVo(getAccountNumber(), getOrgId());
        this.executionResult = new TaskExecutionResult<>(TaskExecutionResult.Status.waiting, vo, null);
    }

    public Tuple<BiTreeNode<String, CashflowItemVo>, BiTreeNode<Long, OrgVO>> getData() {
        return data;
    }

    public CfitemAssistAddingContext getAssistAddingContext() {
        return assistAddingContext;
    }

    public TaskExecutionResult<CashflowItemOrgVo> getExecutionResult() {
        return executionResult;
    }

    public void setExecutionResult(TaskExecutionResult<CashflowItemOrgVo> executionResult) {
        this.executionResult = executionResult;
    }

    public String getAccountNumber() {
        return data.item1.getData().getNumber();
    }

    public long getOrgId() {
        return data.item2.getId();
    }

    @Override
    public String toString() {
        return getOrgId() + ":" + getAccountNumber();
    }
}
