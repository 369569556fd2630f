// Stand-in for the platform type kd.bos.form.ICloseCallBack: not the real platform, only what the general ledger calls.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {
    default void closedCallBack(ClosedCallBackEvent e) {
    }
}
