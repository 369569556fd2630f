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

    /** The field's edit control: a base-data field's a BasedataEdit, a text field's a TextEdit. */
    @Override
    public kd.bos.form.control.Control buildRuntimeControl() {
        kd.bos.form.field.FieldEdit edit;
        if (field instanceof kd.bos.metadata.entity.businessfield.BasedataField) {
            kd.bos.form.field.BasedataEdit b = new kd.bos.form.field.BasedataEdit();
            b.setBaseEntityId(((kd.bos.metadata.entity.businessfield.BasedataField) field).getBaseEntityId());
            edit = b;
        } else if (field instanceof kd.bos.metadata.entity.commonfield.TextField) {
            edit = new kd.bos.form.field.TextEdit();
        } else {
            return super.buildRuntimeControl();
        }
        edit.setKey(getKey());
        edit.setFieldKey(field.getKey());
        edit.setMustInput(field.isMustInput());
        edit.setVisible(!isHidden());
        return edit;
    }
}
