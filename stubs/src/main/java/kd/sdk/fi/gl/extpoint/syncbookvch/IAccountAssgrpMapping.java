// Stand-in for the platform type kd.sdk.fi.gl.extpoint.syncbookvch.IAccountAssgrpMapping: not the real platform, only what the general ledger calls.
package kd.sdk.fi.gl.extpoint.syncbookvch;

import java.util.List;

public interface IAccountAssgrpMapping {
    List<AccountAssgrpMapping> dealMapping(AccountAssgrpMappingParam param);
}
