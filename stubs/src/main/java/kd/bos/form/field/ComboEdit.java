// Stand-in for the platform type kd.bos.form.field.ComboEdit: not the real platform, only what the general ledger calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    protected List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    /** The items, also as the client's state of the control ("st": a [value, caption] list an item). */
    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
        if (view != null) {
            List<List<Object>> st = new ArrayList<>();
            this.comboItems.forEach(i -> st.add(java.util.Arrays.asList(i.getValue(), i.getCaption() == null ? null : i.getCaption().getLocaleValue())));
            view.getService(kd.bos.form.IClientViewProxy.class).getControlMetaState(getKey()).put("st", st);
        }
    }
}
