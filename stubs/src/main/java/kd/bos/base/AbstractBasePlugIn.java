// Stand-in for the platform type kd.bos.base.AbstractBasePlugIn: not the real platform, only what the general ledger calls.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
