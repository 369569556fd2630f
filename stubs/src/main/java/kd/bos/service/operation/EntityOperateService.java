// Stand-in for the platform type kd.bos.service.operation.EntityOperateService: not the real platform, only what the general ledger calls.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * An operation service: initialize, prepare fields, validate, then executeOperate over the data, then release.
 */
public abstract class EntityOperateService {
    protected Map<String, Object> operateMetaMap = new HashMap<>();
    private MainEntityType billEntityType;
    private String operationKey;
    private DynamicObject[] dataEntities = new DynamicObject[0];
    private OperateOption option = new OperateOption();
    private OperationResult operationResult = new OperationResult();

    public void initialize(MainEntityType entityType, String operationKey, DynamicObject[] dataEntities) {
        this.billEntityType = entityType;
        this.operationKey = operationKey;
        this.dataEntities = dataEntities == null ? new DynamicObject[0] : dataEntities;
        if (entityType != null && operationKey != null) {
            Map<String, Object> meta = EntityMetadataCache.getDataEntityOperate(entityType.getName(), operationKey);
            if (meta != null) {
                operateMetaMap = new HashMap<>(meta);
            }
        }
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public String getOpName() {
        Object name = operateMetaMap.get("name");
        return name == null ? operationKey : String.valueOf(name);
    }

    public OperationContext getOperationContext() {
        return new OperationContext(operationKey, getOpName());
    }

    /** What the running operation is: its key and name. */
    public static class OperationContext {
        private final String operationKey;
        private final String opName;

        public OperationContext(String operationKey, String opName) {
            this.operationKey = operationKey;
            this.opName = opName;
        }

        public String getOperationKey() {
            return operationKey;
        }

        public String getOpName() {
            return opName;
        }
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option == null ? new OperateOption() : option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    protected void preparePropertys(List<String> fieldKeys) {
    }

    protected void addDefaultValidator(List<AbstractValidator> validators) {
    }

    protected abstract void executeOperate(DynamicObject[] objs);

    protected void release() {
    }

    /** Runs the operation over the data entities given to initialize (around the plug-ins wired to it, if any). */
    public OperationResult execute() {
        List<AbstractOperationServicePlugIn> plugIns = billEntityType == null ? new ArrayList<>()
                : OperationServiceHelper.plugIns(billEntityType.getName(), operationKey);
        if (!plugIns.isEmpty()) {
            OperationRunner runner = new OperationRunner(operationKey, billEntityType, option).setAction(this::executeOperate);
            plugIns.forEach(runner::addPlugIn);
            List<AbstractValidator> validators = new ArrayList<>();
            addDefaultValidator(validators);
            validators.forEach(runner::addValidator);
            try {
                return operationResult = runner.execute(dataEntities);
            } finally {
                release();
            }
        }
        operationResult = new OperationResult();
        operationResult.setSuccess(true);
        preparePropertys(new ArrayList<>());
        List<AbstractValidator> validators = new ArrayList<>();
        addDefaultValidator(validators);
        List<DynamicObject> passed = new ArrayList<>();
        ExtendedDataEntity[] rows = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            rows[i] = new ExtendedDataEntity(dataEntities[i], i, 0);
        }
        java.util.Set<Integer> failed = new java.util.HashSet<>();
        for (AbstractValidator v : validators) {
            v.setDataEntities(rows);
            v.setEntityKey(billEntityType == null ? null : billEntityType.getName());
            v.setOperateKey(operationKey);
            v.setOption(option);
            ValidateResult vr = new ValidateResult();
            v.setValidateResult(vr);
            v.validate();
            if (!vr.getAllErrorInfo().isEmpty()) {
                operationResult.addValidateResult(vr);
                vr.getAllErrorInfo().forEach(err -> {
                    Object idx = null;
                    try {
                        idx = err.getClass().getMethod("getDataEntityIndex").invoke(err);
                    } catch (ReflectiveOperationException e) {
                        idx = null;
                    }
                    if (idx instanceof Integer) {
                        failed.add((Integer) idx);
                    }
                });
            }
        }
        for (int i = 0; i < dataEntities.length; i++) {
            if (!failed.contains(i)) {
                passed.add(dataEntities[i]);
            }
        }
        if (passed.size() < dataEntities.length) {
            operationResult.setSuccess(false);
        }
        try {
            if (!passed.isEmpty()) {
                executeOperate(passed.toArray(new DynamicObject[0]));
                for (DynamicObject o : passed) {
                    operationResult.getSuccessPkIds().add(o.getPkValue());
                }
            }
        } finally {
            release();
        }
        operationResult.setBillCount(dataEntities.length);
        return operationResult;
    }

    /** Loads the objects with the given ids and runs the operation over them. */
    public OperationResult excute(Object[] ids) throws Exception {
        List<DynamicObject> objs = new ArrayList<>();
        if (ids != null && billEntityType != null) {
            for (Object id : ids) {
                DynamicObject o = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id, billEntityType.getName());
                if (o != null) {
                    objs.add(o);
                }
            }
        }
        this.dataEntities = objs.toArray(new DynamicObject[0]);
        return execute();
    }
}
