/*
 * Sets the text of a label control that it looks up by key on the wrapped form view.
 */
package kd.fi.gl.formplugin.voucher;

import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class VoucherEditLabelManager {

    private final IFormView view;

    protected VoucherEditLabelManager(IFormView view) {
        this.view = view;
    }

    private Label getLabel(String labelKey) {
        // The cast requires the key to name a Label control.
        return (Label) view.getControl(labelKey);
    }

    protected void setLableText(String labelKey, String text) {
        Label label = getLabel(labelKey);
        label.setText(text);
    }
}
