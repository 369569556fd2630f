// Stand-in for the platform type kd.bos.form.field.FlexEdit: not the real platform, only what the general ledger calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class FlexEdit extends FieldEdit {
    private IDataModel flexModel;
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final Map<Integer, Object> flexModelValues = new LinkedHashMap<>();

    public IDataModel getFlexModel() {
        return flexModel;
    }

    public void setFlexModel(IDataModel flexModel) {
        this.flexModel = flexModel;
    }

    public void registerBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public void setFlexModelValue(Object pk, int row) {
        flexModelValues.put(row, pk);
    }

    public Object getFlexModelValue(int row) {
        return flexModelValues.get(row);
    }
}
