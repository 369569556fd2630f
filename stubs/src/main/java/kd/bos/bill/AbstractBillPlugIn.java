// Stand-in for the platform type kd.bos.bill.AbstractBillPlugIn: not the real platform, only what the general ledger calls.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
