/*
 * Finds, for the gl_getbalance_api entity, the organizations on which the user holds a given
 * permission item, and that item's display name. Both lookups use the PermissionType's permId.
 */
package kd.fi.gl.util;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;

/**
 * 用户对API接口的权限分配
 */
public class InterfacePermissionService {
    /** API接口的实体ID */
    public static final String ENTITY = "gl_getbalance_api";

    /**
     * 获取用户拥有对{@link #ENTITY}实体指定权限项{@literal permissionType}的 <b>所有</b> 权限组织.
     *
     * @param permissionType 权限项
     * @return      带权限的组织，仅包含id
     */
    public static HasPermOrgResult getAllPermOrgs(PermissionType permissionType) {
        return AccSysUtil.getAllPermOrgs(ENTITY, permissionType.getPermId());
    }

    /**
     * Resolves the display name of the permission item from its id.
     */
    public static String getPermName(PermissionType permissionType) {
        return PermissionServiceHelper.getPermItemNameById(permissionType.getPermId());
    }
}
