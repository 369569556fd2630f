// Stand-in for the platform type kd.bos.bill.IBillView: not the real platform, only what the general ledger calls.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
}
