/*
 * Consumes queued notice messages: a String payload is read as JSON into a NoticeQueueParam and
 * handed to NoticeTaskDispatcher, and any other payload type is skipped.
 */
package kd.fi.gl.voucher.jms;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.fi.gl.notice.NoticeQueueParam;
import kd.fi.gl.notice.NoticeTaskDispatcher;
import kd.fi.gl.util.GLUtil;

public class AcNoticeConsumer implements MessageConsumer {
    
    
    private static final Log LOGGER = LogFactory.getLog(AcNoticeConsumer.class);
    
    @Override
    public void onMessage(Object msg, String messageId, boolean resend, MessageAcker acker) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Recevied Message: %s, msgId=%s, resend=%s", msg, messageId, resend));
        }
        // The message is acknowledged in the finally block whether dispatch succeeds, throws or is
        // skipped, so a failed message is logged and rethrown but still acked.
        try {
            if (msg instanceof String) {
                NoticeQueueParam param = SerializationUtils.fromJsonString((String) msg, NoticeQueueParam.class);
                NoticeTaskDispatcher.dispatch(param);
            }
        } catch (Exception ex) {
            LOGGER.error(GLUtil.printError(ex));
            throw ex;
        } finally {
            acker.ack(messageId);
        }
    }
}
