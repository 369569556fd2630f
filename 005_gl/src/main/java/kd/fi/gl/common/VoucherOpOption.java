/*
 * Holds key names for voucher generation options and keeps the edit-action flag in the per-thread
 * cache, where setEditAction stores it under EDIT_ACTION.
 */
package kd.fi.gl.common;

import kd.bos.cache.ThreadCache;

/**
 *
 * 凭证生成选项
 * 
 */
public class VoucherOpOption {

    public static final String EDIT_ACTION = "edit_action";
    
    public static final String IS_DAP_VOUCHER = "isdap";

    public static final String INVOKE_BY_SYNBOOK = "sysvoucher";

    /**
     * 是否是手工编辑操作触发，始终返回true
     * 
     * @return Boolean
     */
    public static boolean isEditAction() {
        return Boolean.TRUE;
    }
    
    public static void setEditAction(Boolean value) {
        ThreadCache.put(EDIT_ACTION, value);
    }
}
