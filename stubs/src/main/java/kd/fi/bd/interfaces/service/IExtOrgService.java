// Stand-in for the platform type kd.fi.bd.interfaces.service.IExtOrgService: not the real platform, only what the general ledger calls.
package kd.fi.bd.interfaces.service;

import java.util.List;

public interface IExtOrgService {
    List<Long> getAllSubordinateOrgs(String viewType, Long orgId, boolean includeSelf);

    boolean isLeafOrg(long orgId, long viewId);
}
