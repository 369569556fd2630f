// Stand-in for the platform type com.kingdee.bos.ctrl.reportone.r1.print.data.IPrintDataProvider: not the real platform, only what the general ledger calls.
package com.kingdee.bos.ctrl.reportone.r1.print.data;

public interface IPrintDataProvider {
}
