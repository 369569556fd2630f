// Stand-in for the platform type kd.bos.entity.operate.DefaultEntityOperate: not the real platform, only what the general ledger calls.
package kd.bos.entity.operate;

import java.util.LinkedHashSet;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;

public class DefaultEntityOperate extends kd.bos.form.operate.FormOperate {
    private final Set<Object> operateIds = new LinkedHashSet<>();
    private int batchSize = 1000;

    protected Set<Object> getOperateIds() {
        return operateIds;
    }

    public void setOperateIds(Set<Object> ids) {
        operateIds.clear();
        operateIds.addAll(ids);
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    protected boolean needSplitBatch() {
        return getOperateIds().size() > getBatchSize();
    }

    protected boolean beforeInvokeOperation(OperationResult result) {
        return true;
    }

    protected void showSuccessMessage() {
        if (getView() != null) {
            getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "DefaultEntityOperate_0", "bos-entity-core"));
        }
    }
}
