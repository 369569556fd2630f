// Stand-in for the platform type kd.bos.entity.plugin.PrintServicePluginProxy: not the real platform, only what the general ledger calls.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;

public class PrintServicePluginProxy {
    private final List<AbstractPrintServicePlugin> plugins = new ArrayList<>();

    public PrintServicePluginProxy(List<Map<String, Object>> pluginMetas) {
        for (Map<String, Object> meta : pluginMetas) {
            Object className = meta.get("className");
            if (className == null) {
                continue;
            }
            try {
                Object p = Class.forName(className.toString()).getDeclaredConstructor().newInstance();
                if (p instanceof AbstractPrintServicePlugin) {
                    plugins.add((AbstractPrintServicePlugin) p);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create print plug-in " + className, e);
            }
        }
    }

    public List<AbstractPrintServicePlugin> getPlugins() { return plugins; }

    public void fireCustomPrintDataEntities(CustomPrintDataEntitiesArgs e) {
        for (AbstractPrintServicePlugin p : plugins) {
            p.customPrintDataEntities(e);
        }
    }
}
