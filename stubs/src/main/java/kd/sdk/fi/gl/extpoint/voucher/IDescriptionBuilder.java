// Stand-in for the platform type kd.sdk.fi.gl.extpoint.voucher.IDescriptionBuilder: not the real platform, only what the general ledger calls.
package kd.sdk.fi.gl.extpoint.voucher;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDescriptionBuilder {
    String build(DynamicObject entry);
}
