// Stand-in for the platform type kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl: not the real platform, only what the general ledger calls.
package kd.bos.ext.permission.mservice;

import java.util.List;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionUpgradeServiceImpl {
    /** Users with the existing permission item on the existing entity get the new items on the new entity. */
    public void addPermItemsByExistPermItem(String existPermItemId, String existEntityTypeId, String existAppId,
            String newEntityTypeId, String newAppId, List<String> newPermItemIds) {
        PermissionServiceHelper.copyGrants(existEntityTypeId, existPermItemId, newEntityTypeId, newPermItemIds);
    }
}
