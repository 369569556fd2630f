// Stand-in for the platform type kd.bos.schedule.api.MessageHandler: not the real platform, only what the general ledger calls.
package kd.bos.schedule.api;

import java.util.Map;

public interface MessageHandler {
    void handle(String taskId, Map<String, Object> message);
}
