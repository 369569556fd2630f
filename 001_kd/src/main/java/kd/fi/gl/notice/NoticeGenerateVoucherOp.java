/*
 * Registers NoticeGenerateVoucherValidator for this operation. When DebugTrace is enabled, it logs
 * a start marker and an end marker around that registration, and logs nothing otherwise.
 */
package kd.fi.gl.notice;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;

public class NoticeGenerateVoucherOp extends AbstractOperationServicePlugIn {

    private static final Log LOG = LogFactory.getLog(NoticeGenerateVoucherOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        if (DebugTrace.enable()) {
            LOG.info("NoticeGenerateVoucherOp_start");
        }
        e.addValidator(new NoticeGenerateVoucherValidator());
        if (DebugTrace.enable()) {
            LOG.info("NoticeGenerateVoucherOp_end");
        }
    }

}
