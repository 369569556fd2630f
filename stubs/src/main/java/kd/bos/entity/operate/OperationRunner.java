// Stand-in only (no such platform type): runs an operation's plug-ins and validators over data entities in the platform order.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;

public class OperationRunner {
    /** The bill status a status-changing operation gives its data, set after beforeExecuteOperationTransaction. */
    private static final Map<String, String> STATUS_CHANGE = Map.of("submit", "B", "audit", "C", "unsubmit", "A",
            "unaudit", "B", "cancel", "D", "anticancel", "B");

    private final String operationKey;
    private final MainEntityType entityType;
    private final OperateOption option;
    private final List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
    private final List<AbstractValidator> extraValidators = new ArrayList<>();
    private Consumer<DynamicObject[]> action;
    private String operationName;

    public OperationRunner(String operationKey, MainEntityType entityType, OperateOption option) {
        this.operationKey = operationKey;
        this.entityType = entityType;
        this.option = option == null ? OperateOption.create() : option;
        this.operationName = operationKey;
    }

    public OperationRunner addPlugIn(AbstractOperationServicePlugIn plugIn) {
        plugIns.add(plugIn);
        return this;
    }

    public OperationRunner addValidator(AbstractValidator validator) {
        extraValidators.add(validator);
        return this;
    }

    /** The operation's own work (for example a save), run inside the transaction between begin and end. */
    public OperationRunner setAction(Consumer<DynamicObject[]> action) {
        this.action = action;
        return this;
    }

    public OperationRunner setOperationName(String operationName) {
        this.operationName = operationName;
        return this;
    }

    public static OperationResult run(String operationKey, MainEntityType entityType, DynamicObject[] dataEntities,
            OperateOption option, AbstractOperationServicePlugIn... plugIns) {
        OperationRunner runner = new OperationRunner(operationKey, entityType, option);
        for (AbstractOperationServicePlugIn p : plugIns) {
            runner.addPlugIn(p);
        }
        return runner.execute(dataEntities);
    }

    public OperationResult execute(DynamicObject[] dataEntities) {
        OperationResult result = new OperationResult();
        Map<String, Object> meta = new HashMap<>();
        meta.put("key", operationKey);
        meta.put("name", operationName);
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.setContext(entityType, meta, option);
            p.initializeOperationResult(result);
        }
        setData(dataEntities);
        Object[] ids = Arrays.stream(dataEntities).map(DynamicObject::getPkValue).toArray();
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs(ids);
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.onPreparePropertys(prepare);
        }

        List<AbstractValidator> validators = new ArrayList<>(extraValidators);
        AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs(dataEntities, validators);
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.onAddValidators(addArgs);
        }
        List<AbstractValidator> ordered = new ArrayList<>(addArgs.getValidators());
        for (AbstractValidator v : ordered) {
            v.setOption(option);
            v.initializeConfiguration();
        }
        ordered.sort(Comparator.comparing((AbstractValidator v) -> v.getValidatePriority().ordinal())
                .thenComparingInt(AbstractValidator::getSeq));

        Set<Integer> failed = new LinkedHashSet<>();
        for (AbstractValidator v : ordered) {
            // rows that failed are not handed on, so none of a validator's rows has failed yet (its context holds no error)
            ValidateContext context = new ValidateContext(entityType);
            List<ExtendedDataEntity> rows = new ArrayList<>();
            for (int i = 0; i < dataEntities.length; i++) {
                if (!failed.contains(i)) {
                    rows.add(new ExtendedDataEntity(dataEntities[i], i, 0));
                }
            }
            if (rows.isEmpty()) {
                break;
            }
            if (v.getEntityKey() == null && entityType != null) {
                v.setEntityKey(entityType.getName());
            }
            v.setOperateKey(operationKey);
            v.setOperationName(operationName);
            v.setOption(option);
            v.setValidateContext(context);
            v.setDataEntities(rows.toArray(new ExtendedDataEntity[0]));
            v.setValidateResult(new ValidateResult());
            v.initialize();
            v.validate();
            ValidateResult vr = v.getValidateResult();
            vr.setValidatorKey(v.getClass().getName());
            vr.getAllErrorInfo().forEach(info -> {
                if (info.getLevel() == ErrorLevel.Error || info.getLevel() == ErrorLevel.FatalError) {
                    failed.add(info.getDataEntityIndex());
                }
            });
            context.getValidateResults().addValidateError(vr);
            result.addValidateResult(vr);
        }

        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            if (!failed.contains(i)) {
                passed.add(dataEntities[i]);
            }
        }
        DynamicObject[] work = passed.toArray(new DynamicObject[0]);
        setData(work);
        if (work.length > 0) {
            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, work);
            for (AbstractOperationServicePlugIn p : plugIns) {
                p.beforeExecuteOperationTransaction(before);
            }
            if (before.isCancel()) {
                OperateErrorInfo info = new OperateErrorInfo("cancel", ErrorLevel.Error, null);
                info.setMessage(before.getCancelMessage());
                result.addErrorInfo(info);
                work = new DynamicObject[0];
            } else {
                work = before.getDataEntities();
            }
            setData(work);
        }
        if (work.length > 0) {
            // the operation's transaction, unless it runs in one already: its writes (SQL, the store) roll back as a whole
            kd.bos.db.tx.TXHandle tx = kd.bos.db.tx.TX.inTX() ? null : kd.bos.db.tx.TX.requiresNew(operationKey);
            try {
                String status = STATUS_CHANGE.get(operationKey == null ? "" : operationKey.toLowerCase());
                for (DynamicObject obj : status == null ? new DynamicObject[0] : work) {
                    obj.set("billstatus", status);
                }
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, work);
                for (AbstractOperationServicePlugIn p : plugIns) {
                    p.beginOperationTransaction(begin);
                }
                work = begin.getDataEntities();
                setData(work);
                if (action != null) {
                    action.accept(work);
                }
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, work);
                for (AbstractOperationServicePlugIn p : plugIns) {
                    p.endOperationTransaction(end);
                }
                work = end.getDataEntities();
                setData(work);
            } catch (RuntimeException ex) {
                if (tx != null) {
                    tx.markRollback();
                }
                RollbackOperationArgs rollback = new RollbackOperationArgs(operationKey, work);
                for (AbstractOperationServicePlugIn p : plugIns) {
                    p.rollbackOperation(rollback);
                }
                OperateErrorInfo info = new OperateErrorInfo("exception", ErrorLevel.FatalError, null);
                info.setMessage(ex.getMessage());
                result.addErrorInfo(info);
                work = new DynamicObject[0];
            } finally {
                if (tx != null) {
                    tx.close();
                }
            }
        }
        if (work.length > 0) {
            AfterOperationArgs after = new AfterOperationArgs(operationKey, work);
            for (AbstractOperationServicePlugIn p : plugIns) {
                p.afterExecuteOperationTransaction(after);
            }
        }
        for (DynamicObject obj : work) {
            result.getSuccessPkIds().add(obj.getPkValue());
            String no = new ExtendedDataEntity(obj, 0, 0).getBillNo();
            if (no != null) {
                result.getBillNos().put(obj.getPkValue(), no);
            }
        }
        result.setBillCount(dataEntities.length);
        boolean hasError = result.getAllErrorOrValidateInfo().stream()
                .anyMatch(i -> i.getLevel() == ErrorLevel.Error || i.getLevel() == ErrorLevel.FatalError);
        result.setSuccess(result.isSuccess() && !hasError && work.length >= dataEntities.length); // a plug-in may split an object (a book for several orgs)
        ReturnOperationArgs ret = new ReturnOperationArgs(result);
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.onReturnOperation(ret);
        }
        return result;
    }

    private void setData(DynamicObject[] data) {
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.setDataEntities(data);
        }
    }
}
