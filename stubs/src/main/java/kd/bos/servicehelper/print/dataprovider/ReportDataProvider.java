// Stand-in for the platform type kd.bos.servicehelper.print.dataprovider.ReportDataProvider: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.print.dataprovider;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.kingdee.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PrintServicePluginProxy;

/** Print data of a report page: the page, its entity type, the custom fields the print template uses, its plug-ins. */
public class ReportDataProvider implements IPrintDataProvider {
    private final String pageId;
    private final MainEntityType entityType;
    private final Map<String, Set<String>> customFields;
    private final PrintServicePluginProxy pluginProxy;

    public ReportDataProvider(String pageId, MainEntityType entityType, Map<String, Set<String>> customFields, PrintServicePluginProxy pluginProxy) {
        this.pageId = pageId;
        this.entityType = entityType;
        this.customFields = customFields == null ? new HashMap<>() : customFields;
        this.pluginProxy = pluginProxy;
    }

    public String getPageId() {
        return pageId;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public Map<String, Set<String>> getCustomFields() {
        return customFields;
    }

    public PrintServicePluginProxy getPluginProxy() {
        return pluginProxy;
    }
}
