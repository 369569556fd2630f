/*
 * Wraps a GLBreakPointUtil.saveVouchers call as a Callable so it can run on an executor; call
 * returns true whenever saveVouchers returns normally.
 */
package kd.fi.gl.opplugin;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.util.GLBreakPointUtil;

class SaveVoucherThread implements Callable<Boolean> {
    private final List<Object[]> paramList;
    private final List<DynamicObject> voucherBreakPointList;

    public SaveVoucherThread(List<Object[]> paramList, List<DynamicObject> voucherBreakPointList) {
        this.paramList = paramList;
        this.voucherBreakPointList = voucherBreakPointList;
    }

    @Override
    public Boolean call() {
        // The breakpoint list is copied into an array for saveVouchers.
        GLBreakPointUtil.saveVouchers(paramList, voucherBreakPointList.toArray(new DynamicObject[0]), "gl_checkbreakpoint_adjustbillno");
        return true;
    }
}
