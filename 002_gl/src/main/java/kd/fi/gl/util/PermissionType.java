/*
 * Lists the API permission items. Each constant carries the permission item id that
 * InterfacePermissionService passes to the permission lookups.
 */
package kd.fi.gl.util;

/**
 * API权限
 */
public enum  PermissionType {

    /**
     * 查询科目余额的权限
     */
    ACCT("3OZ=J8KKZ0=D"),

    /**
     * 查询现金流量科目余额的权限
     */
    ACCTCF("3OZ=L+XXCFLE"),

    /**
     * 查询余额表账龄的权限
     */
    ACCTAGE("3OZ=N/UGJQ8R"),

    /**
     * API接口实体的基础权限
     */
    API("3OZ=R8DC9+C9"),


    ;


    private final String permId;

    PermissionType(String permId) {
        this.permId = permId;
    }

    public String getPermId() {
        return permId;
    }
}
