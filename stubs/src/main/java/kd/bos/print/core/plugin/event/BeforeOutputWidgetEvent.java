// Stand-in for the platform type kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent: not the real platform, only what the general ledger calls.
package kd.bos.print.core.plugin.event;

import java.util.EventObject;

public class BeforeOutputWidgetEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String widgetKey;

    public BeforeOutputWidgetEvent(Object source, String widgetKey) {
        super(source);
        this.widgetKey = widgetKey;
    }

    public String getWidgetKey() {
        return widgetKey;
    }
}
