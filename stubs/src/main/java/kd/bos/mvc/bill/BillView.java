// Stand-in for the platform type kd.bos.mvc.bill.BillView: not the real platform, only what the general ledger calls.
package kd.bos.mvc.bill;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.StoreSupport;

/** A plain bill view: a form view of a bill (its model holds the bill). */
public class BillView extends FormView implements IBillView {
    public BillView() {
    }

    public BillView(String entityId) {
        super(entityId, null);
    }

    @Override
    protected FormShowParameter newShowParameter() {
        return new BillShowParameter();
    }

    /** A bill opened by pk opens in edit status. */
    @Override
    public boolean open() {
        if (formShowParameter.getStatus() == null && pkId() != null) {
            formShowParameter.setStatus(OperationStatus.EDIT);
        }
        return super.open();
    }

    /**
     * The bill named by the show parameter's pk, loaded from the store (afterLoadData), else a new bill with an
     * empty (0) primary key (afterCreateNewData).
     */
    private Object copyFrom;

    /** Stand-in only: the bill opens as a copy of the stored bill of this pk (the copy operation's new bill). */
    public void setCopyFrom(Object pk) {
        this.copyFrom = pk;
    }

    @Override
    protected void createData(EventObject e) {
        if (copyFrom != null) { // a copy: the stored bill's data as a new bill (no ids), then afterCopyData
            List<DynamicObject> found = StoreSupport.loadByIds(getEntityId(), new Object[] {copyFrom});
            if (found.isEmpty()) {
                throw new IllegalArgumentException("no " + getEntityId() + " with id " + copyFrom + " in the store");
            }
            DynamicObject copy = StoreSupport.copy(found.get(0));
            copy.set(copy.getDataEntityType().getPrimaryKey() == null ? "id" : copy.getDataEntityType().getPrimaryKey().getName(), 0L);
            copy.getValues().values().forEach(v -> {
                if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                    ((kd.bos.dataentity.entity.DynamicObjectCollection) v).forEach(row -> row.set("id", 0L));
                }
            });
            copy.getDataEntityState().setFromDatabase(false);
            ((AbstractFormDataModel) getModel()).setDataEntity(copy);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            pluginProxy.fire(p -> p.afterCopyData(e));
            return;
        }
        Object pk = pkId();
        if (pk == null) {
            newData();
            DynamicObject bill = getModel().getDataEntity();
            IDataEntityProperty pkProp = bill.getDataEntityType().getPrimaryKey();
            if (bill.getPkValue() == null && (pkProp == null || !String.class.equals(pkProp.getPropertyType()))) {
                bill.set(pkProp == null ? "id" : pkProp.getName(), 0L);
            }
            afterCreateNewData(e);
            return;
        }
        List<DynamicObject> found = StoreSupport.loadByIds(getEntityId(), new Object[] {pk});
        if (found.isEmpty()) {
            throw new IllegalArgumentException("no " + getEntityId() + " with id " + pk + " in the store");
        }
        ((AbstractFormDataModel) getModel()).setDataEntity(StoreSupport.copy(found.get(0)));
        getModel().setDataChanged(false);
        ((BillShowParameter) formShowParameter).setBillStatus(BillOperationStatus.EDIT);
        pluginProxy.fire(p -> p.afterLoadData(e));
    }

    /** A bill's new: the model gets a new bill (its defaults, afterCreateNewData) in add-new status, shown again. */
    @Override
    protected void formOperation(String operateKey) {
        if (!"new".equalsIgnoreCase(operateKey)) {
            super.formOperation(operateKey);
            return;
        }
        copyFrom = null;
        ((BillShowParameter) formShowParameter).setPkId(null);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        ((BillShowParameter) formShowParameter).setBillStatus(BillOperationStatus.ADDNEW);
        createData(new EventObject(this));
        updateView();
    }

    private Object pkId() {
        return formShowParameter instanceof BillShowParameter ? ((BillShowParameter) formShowParameter).getPkId() : null;
    }
}
