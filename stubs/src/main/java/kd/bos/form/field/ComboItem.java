// Stand-in for the platform type kd.bos.form.field.ComboItem: not the real platform, only what the general ledger calls.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem implements java.io.Serializable {
    private LocaleString caption;
    private String value;
    private boolean disable;
    private boolean itemVisible = true;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }
}
