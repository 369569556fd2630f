/*
 * Keeps three voucher fields in step: markError sets errorstatus "1" and stores the message,
 * removeError resets it to "0" with an empty message, and the submit step moves status "1" on to
 * "2".
 */
package kd.fi.gl.voucher.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class VoucherMarkErrorUtil {

    protected static void removeError(DynamicObject ... vchDyns) {
        for(DynamicObject vchDyn : vchDyns) {
            vchDyn.set("errorstatus", "0");
            vchDyn.set("errormsg", "");
        }
    }

    /**
     * 提交处理
     */
    protected static void touchStatusWhenSubmit(DynamicObject ... vchDyns) {
        for(DynamicObject vchDyn : vchDyns) {
            String errorStatus = vchDyn.getString("errorstatus");
            // Only "1" and blank statuses change here, so "1" becomes "2", blank or null becomes
            // "0", and "0" or "2" stay as they are.
            if("1".equals(errorStatus)) {
                vchDyn.set("errorstatus", "2");
            } else if(StringUtils.isBlank(errorStatus)) {
                vchDyn.set("errorstatus", "0");
            }
        }
    }

    protected static void markError(DynamicObject vchDyn, String errorMsg) {
        vchDyn.set("errorstatus", "1");
        vchDyn.set("errormsg", errorMsg);
    }
}
