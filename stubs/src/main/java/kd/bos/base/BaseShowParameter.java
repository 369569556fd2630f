// Stand-in for the platform type kd.bos.base.BaseShowParameter: not the real platform, only what the general ledger calls.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
