package kd.fi.gl.util;

import kd.fi.gl.enums.PermItemEnum;

/**
 * The operation rights a caller asks for when it looks up the organizations a user may work on.
 */
public enum PermissonType {

    VIEW(PermItemEnum.VIEW),

    NEW(PermItemEnum.ADDNEW),

    EXPORT(PermItemEnum.EXPORTEXCEL);

    /**
     * The permission item id from PermItemEnum.
     */
    private final String permId;

    PermissonType(String permId) {
        this.permId = permId;
    }

    public String getPermId() {
        return permId;
    }
}
