/*
 * Always passes without reading any data.
 */
package kd.fi.gl.checktools;

import kd.bos.ext.fi.ai.FIDataCheckTask;

/**
 * 凭证分录无主体数据核查，当前不做检查，直接通过
 */
public class VoucherEntryNoHeadCheckTask implements FIDataCheckTask {


    @Override
    public boolean execute() {

        return true;

    }

}
