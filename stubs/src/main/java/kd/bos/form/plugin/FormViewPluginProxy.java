// Stand-in for the platform type kd.bos.form.plugin.FormViewPluginProxy: not the real platform, only what the general ledger calls.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugins = new ArrayList<>();

    public List<IFormPlugin> getPlugIns() {
        return plugins;
    }

    public void registerPlugIn(IFormPlugin plugin) {
        plugins.add(plugin);
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractFormPlugin) {
                event.accept((AbstractFormPlugin) p);
            }
        }
    }
}
