/*
 * Wraps a form view and shows or hides one currency configuration's entry columns.
 */
package kd.fi.gl.formplugin.voucher.mc.service;

import kd.bos.form.IFormView;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;

public interface IMCVoucherFormView {
    IFormView getFormView();

    void setMCEntryColumnVisible(MulLocalConfig config, boolean visible);
}
