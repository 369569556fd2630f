// Stand-in for the platform type kd.sdk.fi.gl.extpoint.voucher.IVoucherReversalDescPlugin: not the real platform, only what the general ledger calls.
package kd.sdk.fi.gl.extpoint.voucher;

import kd.bos.dataentity.entity.DynamicObject;

public interface IVoucherReversalDescPlugin {
    IDescriptionBuilder getDescriptionBuilder(DynamicObject voucher);
}
