// Stand-in for the platform type kd.bos.entity.operate.DefaultEntityOperate: not the real platform, only what the general ledger calls.
package kd.bos.entity.operate;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.IListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class DefaultEntityOperate extends kd.bos.form.operate.FormOperate {
    private final Set<Object> operateIds = new LinkedHashSet<>();
    private int batchSize = 1000;

    private Map<String, Object> opMeta;

    /** Takes the operation's metadata: its key ("key"), type ("type"), entity ("entityId") when given. */
    public void initialize(Map<String, Object> opMeta) {
        this.opMeta = opMeta;
        if (opMeta == null) {
            return;
        }
        Object key = opMeta.containsKey("key") ? opMeta.get("key") : opMeta.get("operationKey");
        if (key != null) {
            setOperateKey(String.valueOf(key));
        }
        Object type = opMeta.containsKey("type") ? opMeta.get("type") : opMeta.get("operationType");
        if (type != null) {
            setOperateType(String.valueOf(type));
        }
        Object entity = opMeta.get("entityId");
        if (entity != null) {
            setEntityId(String.valueOf(entity));
        }
    }

    public Map<String, Object> getOpMeta() {
        return opMeta;
    }

    public String getType() {
        return getOperateType();
    }

    /**
     * Runs the operation from its view: beforeInvokeOperation may stop it; the data are the ids set, else the
     * list's selected rows, else the bill's own id; the entity operation then runs through the operation service.
     */
    public OperationResult execute() {
        OperationResult result = new OperationResult();
        if (!beforeInvokeOperation(result)) {
            result.setSuccess(false);
            return result;
        }
        if (getOperateIds().isEmpty()) {
            if (getView() instanceof IListView) {
                for (ListSelectedRow row : ((IListView) getView()).getSelectedRows()) {
                    operateIds.add(row.getPrimaryKeyValue());
                }
            } else if (getView() != null && getView().getModel() instanceof IBillModel) {
                Object pk = ((IBillModel) getView().getModel()).getPKValue();
                if (pk != null) {
                    operateIds.add(pk);
                }
            }
        }
        if (getOption() == null) {
            setOption(OperateOption.create());
        }
        if (getEntityId() == null && getView() != null) {
            setEntityId(getView().getEntityId());
        }
        result = OperationServiceHelper.executeOperate(getOperateKey(), getEntityId(), getOperateIds().toArray(), getOption());
        if (result.isSuccess()) {
            showSuccessMessage();
        }
        return result;
    }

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
