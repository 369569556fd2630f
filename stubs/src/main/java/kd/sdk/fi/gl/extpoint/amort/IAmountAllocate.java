// Stand-in for the platform type kd.sdk.fi.gl.extpoint.amort.IAmountAllocate: not the real platform, only what the general ledger calls.
package kd.sdk.fi.gl.extpoint.amort;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IAmountAllocate {
    void dealDestEntries(List<DynamicObject> destEntries, List<DynamicObject> targetEntries, DynamicObject amortScheme);
}
