// Stand-in for the platform type kd.fi.bd.assign.AssignServiceHelper: not the real platform, only what the general ledger calls.
package kd.fi.bd.assign;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.fi.bd.util.BdStore;

/** Assigns accounts ('bd_accountview') of a create org to use orgs: 'bd_accountview_usereg' rows. */
public class AssignServiceHelper {
    public static final String USE_REG_ENTITY = "bd_accountview_usereg";

    public static AssignResult assign(long createOrgId, List<Long> useOrgIds, List<Long> dataIds, String ctrlStrategy) {
        AssignResult result = new AssignResult();
        ORM orm = ORM.create();
        int done = 0;
        for (Long dataId : dataIds) {
            if (BdStore.byId("bd_accountview", dataId) == null) {
                result.getMsgs().add("data " + dataId + " does not exist");
                continue;
            }
            for (Long org : useOrgIds) {
                DynamicObject row = orm.newDynamicObject(USE_REG_ENTITY);
                row.set("useorg", org);
                row.set("dataid", dataId);
                row.set("createorg", createOrgId);
                row.set("ctrlstrategy", ctrlStrategy);
                ORM.storeSave(row);
                done++;
            }
        }
        if (!result.getMsgs().isEmpty()) {
            result.setResultType(done == 0 ? AssignResult.ResultType.failed : AssignResult.ResultType.partSuccess);
        }
        return result;
    }
}
