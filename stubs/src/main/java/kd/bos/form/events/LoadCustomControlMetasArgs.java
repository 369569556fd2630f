// Stand-in for the platform type kd.bos.form.events.LoadCustomControlMetasArgs: not the real platform, only what the general ledger calls.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Map<String, Object>> items = new ArrayList<>();
    private String formWidth;
    private String formHeight;

    public LoadCustomControlMetasArgs(Object source) {
        super(source);
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }

    public String getFormWidth() {
        return formWidth;
    }

    public void setFormWidth(String formWidth) {
        this.formWidth = formWidth;
    }

    public String getFormHeight() {
        return formHeight;
    }

    public void setFormHeight(String formHeight) {
        this.formHeight = formHeight;
    }
}
