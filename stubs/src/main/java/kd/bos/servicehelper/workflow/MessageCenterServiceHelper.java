// Stand-in for the platform type kd.bos.servicehelper.workflow.MessageCenterServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** The message centre keeps sent messages in memory and logs them to the console. */
public class MessageCenterServiceHelper {
    private static final Log LOG = LogFactory.getLog(MessageCenterServiceHelper.class);
    private static final List<MessageInfo> SENT = Collections.synchronizedList(new ArrayList<>());

    public static Map<String, Object> batchSendMessages(List<MessageInfo> messages) {
        int n = 0;
        if (messages != null) {
            for (MessageInfo m : messages) {
                SENT.add(m);
                LOG.info("message to {}: {} - {}", m.getUserIds(), m.getMessageTitle(), m.getMessageContent());
                n++;
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("count", n);
        return result;
    }

    public static Long sendMessage(MessageInfo message) {
        batchSendMessages(Collections.singletonList(message));
        return (long) SENT.size();
    }

    public static List<MessageInfo> getSentMessages() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }
}
