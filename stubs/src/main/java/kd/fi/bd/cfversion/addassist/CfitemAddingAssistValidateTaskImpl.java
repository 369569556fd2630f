// Stand-in for the platform type kd.fi.bd.cfversion.addassist.CfitemAddingAssistValidateTaskImpl: not the real platform, only what the general ledger calls.
package kd.fi.bd.cfversion.addassist;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.enhance.treetask.CfitemContext;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.CashflowItemOrgVo;

/** Checks one (org, item) task of the assist adding: the item exists there and the assist types exist. */
public class CfitemAddingAssistValidateTaskImpl {
    public TaskExecutionResult<CashflowItemOrgVo> execute(CfitemContext taskContext) {
        CfitemAssistAddingContext context = taskContext.getAssistAddingContext();
        CashflowItemOrgVo vo = new CashflowItemOrgVo(taskContext.getAccountNumber(), taskContext.getOrgId());
        Optional<DynamicObject> item = getCurrentCfitemObj(taskContext.getAccountNumber(), taskContext.getOrgId(), context);
        if (!item.isPresent()) {
            TaskExecutionResult<CashflowItemOrgVo> skip = TaskExecutionResult.skip(vo, null);
            skip.setMsgCode("S001");
            return skip;
        }
        vo.setItemId(item.get().getLong("id"));
        for (AssistEntryVO assist : context.getAddingAssitList()) {
            if (!context.getAssistIdDynObjMap().containsKey(assist.getId())) {
                return TaskExecutionResult.failed(vo, "assist type " + assist.getId() + " does not exist");
            }
        }
        return TaskExecutionResult.succeed(vo, null);
    }

    protected Optional<DynamicObject> getCurrentCfitemObj(String number, Long orgId, CfitemAssistAddingContext context) {
        return context.getAddingAssistService().findItem(orgId, number, context.getVersionDate());
    }
}
