// Stand-in for the platform type kd.bos.template.orgctrl.service.PrintTemplateService: not the real platform, only what the general ledger calls.
package kd.bos.template.orgctrl.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Print templates the current user may use, by form; kept in memory. */
public class PrintTemplateService {
    private final Map<String, Map<String, String>> templates = new ConcurrentHashMap<>();

    public void addTemplate(String formNumber, String templateId, String name) {
        templates.computeIfAbsent(formNumber, k -> new LinkedHashMap<>()).put(templateId, name);
    }

    public Map<String, String> getUserPermPrintTemplateMap(String formNumber) {
        return new LinkedHashMap<>(templates.getOrDefault(formNumber, new LinkedHashMap<>()));
    }
}
