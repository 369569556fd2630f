/*
 * Copies an existing permission item's grants onto new permission items for a new entity type
 * through the permission upgrade service, with source and target in the same application.
 */
package kd.fi.gl.upgradeservice.utils;

import java.util.Arrays;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;

public class UpgradePermUtils {
	/**
	 * Passed as both the source and the target application ID.
	 */
	private static final String APPID_GL = "83bfebc8000017ac";

	public static void addPermission(PermissionUpgradeServiceImpl permissionUpgradeService, String existPermItemID,
			String existEntityTypeID, String newEntityTypeID, String... newPermItemIds) {
		// A null or empty list of new items returns early, so the service is never called with
		// nothing to add.
		if(newPermItemIds == null || newPermItemIds.length == 0) {
			return;
		}
		permissionUpgradeService.addPermItemsByExistPermItem(existPermItemID, existEntityTypeID, APPID_GL,
				newEntityTypeID, APPID_GL, Arrays.asList(newPermItemIds));
	}
}
