// Stand-in for the platform type kd.bos.print.core.plugin.AbstractPrintPlugin: not the real platform, only what the general ledger calls.
package kd.bos.print.core.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

/** Base of print plug-ins: events are empty hooks; the extra parameters are those the print request carried. */
public class AbstractPrintPlugin {
    private Map<String, Object> extParam = new LinkedHashMap<>();

    public Map<String, Object> getExtParam() {
        return extParam;
    }

    public void setExtParam(Map<String, Object> extParam) {
        this.extParam = extParam == null ? new LinkedHashMap<>() : extParam;
    }

    public void beforeLoadData(BeforeLoadDataEvent evt) {
    }

    public void afterLoadData(AfterLoadDataEvent evt) {
    }

    public void loadCustomData(CustomDataLoadEvent evt) {
    }

    public void beforeOutputWidget(BeforeOutputWidgetEvent evt) {
    }
}
