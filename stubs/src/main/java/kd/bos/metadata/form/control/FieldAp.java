// Stand-in for the platform type kd.bos.metadata.form.control.FieldAp: not the real platform, only what the general ledger calls.
package kd.bos.metadata.form.control;

import java.util.Map;
import kd.bos.metadata.entity.commonfield.Field;

public class FieldAp extends kd.bos.metadata.form.ControlAp {
    private Field field;
    private boolean fireUpdEvt;

    public Field getField() { return field; }
    public void setField(Field field) { this.field = field; }
    public boolean isFireUpdEvt() { return fireUpdEvt; }
    public void setFireUpdEvt(boolean fireUpdEvt) { this.fireUpdEvt = fireUpdEvt; }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        if (field != null) {
            putIf(map, "fieldId", field.getKey());
            putIf(map, "fieldType", field.getClass().getSimpleName());
            map.put("mi", field.isMustInput());
        }
        if (fireUpdEvt) {
            map.put("fireupdevt", true);
        }
        return map;
    }
}
