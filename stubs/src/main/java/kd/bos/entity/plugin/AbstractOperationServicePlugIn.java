// Stand-in for the platform type kd.bos.entity.plugin.AbstractOperationServicePlugIn: not the real platform, only what the general ledger calls.
package kd.bos.entity.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

public abstract class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    protected Map<String, Object> operateMeta = new HashMap<>();
    protected OperateOption operateOption;
    protected OperationResult operationResult;
    /** The data entities the operation is currently working on (set by the operation runner before each event). */
    protected DynamicObject[] dataEntities = new DynamicObject[0];

    public void setContext(MainEntityType billEntityType, Map<String, Object> operateMeta, OperateOption option) {
        this.billEntityType = billEntityType;
        this.operateMeta = operateMeta == null ? new HashMap<>() : operateMeta;
        this.operateOption = option;
    }

    public MainEntityType getBillEntityType() { return billEntityType; }
    public Map<String, Object> getOperateMeta() { return operateMeta; }
    public OperateOption getOption() { return operateOption; }
    public OperationResult getOperationResult() { return operationResult; }
    public void setOperationResult(OperationResult operationResult) { this.operationResult = operationResult; }

    public DynamicObject[] getDataEntities() { return dataEntities; }
    public void setDataEntities(DynamicObject[] dataEntities) { this.dataEntities = dataEntities; }

    public String getOperationKey() {
        Object key = operateMeta.get("key");
        return key == null ? null : key.toString();
    }

    public void initializeOperationResult(OperationResult result) {
        this.operationResult = result;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void rollbackOperation(RollbackOperationArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public void onReturnOperation(ReturnOperationArgs e) {
    }
}
