// Stand-in for the platform type kd.bos.form.field.FieldEdit: not the real platform, only what the general ledger calls.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    protected String fieldKey;
    protected IDataEntityProperty property;
    protected boolean mustInput;
    protected LocaleString caption;

    public FieldEdit() {
    }

    public FieldEdit(String key) {
        super(key);
    }

    public String getFieldKey() {
        return fieldKey == null ? key : fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /** The property set on the control, else the view's model property of its field. */
    public IDataEntityProperty getProperty() {
        if (property == null && view != null && view.getModel() != null) {
            return view.getModel().getProperty(getFieldKey());
        }
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Enables or locks the field on one entry row (policy names who asked: the stand-in keeps it with the state). */
    public void setEnable(String policy, boolean enable, int rowIndex) {
        if (view != null) {
            view.setEnable(enable, rowIndex, getKey());
        }
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
