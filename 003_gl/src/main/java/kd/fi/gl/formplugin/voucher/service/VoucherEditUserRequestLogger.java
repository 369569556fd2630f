/*
 * Writes one info log per thread with the API request parameters of a voucher edit call, together
 * with the page id and voucher id. logRequest swallows every exception, so logging can never break
 * the calling operation. A thread-local flag skips later calls on the same thread once a log has
 * been written.
 */
package kd.fi.gl.formplugin.voucher.service;

import kd.bos.api.ApiRequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ThreadLocals;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

public class VoucherEditUserRequestLogger {

    /**
     * The flag starts as false on each thread and is set to true after the first successful log.
     */
    private static final ThreadLocal<Boolean> HAS_TRIGGERED = ThreadLocals.create(false);

    private static final Log logger = LogFactory.getLog(VoucherEditUserRequestLogger.class);
    private final VoucherEditView voucherEditView;

    public VoucherEditUserRequestLogger(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    public void logRequest() {
        try {
            logRequestInternal();
        } catch (Exception ignored) {
        }
    }

    private void logRequestInternal() {
        if (HAS_TRIGGERED.get()) {
            return;
        }
        ApiRequestContext apiRequestContext = ApiRequestContext.get();
        if (apiRequestContext == null) {
            // With no API request context, nothing is logged and the flag stays false, so a later
            // call on this thread can still log.
            return;
        }
        long voucherId = this.voucherEditView.getValueGetter().getId();
        String requestParams = apiRequestContext.getParameterMap().toString();
        logger.info("gl batchInvokeAction request parameters，pageId：'{}', voucherId：'{}', params：'{}'", voucherEditView.getVchFormView().getPageId(),
                voucherId, requestParams);
        // The flag is set only after the log call; if an earlier step throws, it stays false and
        // the next call tries again.
        HAS_TRIGGERED.set(Boolean.TRUE);
    }
}
