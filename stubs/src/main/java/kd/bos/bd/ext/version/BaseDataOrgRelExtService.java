// Stand-in for the platform type kd.bos.bd.ext.version.BaseDataOrgRelExtService: not the real platform, only what the general ledger calls.
package kd.bos.bd.ext.version;

public class BaseDataOrgRelExtService {
}
