// Stand-in for the platform type kd.bos.form.control.events.UploadEvent: not the real platform, only what the general ledger calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String callbackKey;
    private final Object[] urls;

    public UploadEvent(Object source, String callbackKey, Object[] urls) {
        super(source);
        this.callbackKey = callbackKey;
        this.urls = urls == null ? new Object[0] : urls;
    }

    public String getCallbackKey() {
        return callbackKey;
    }

    public Object[] getUrls() {
        return urls;
    }
}
