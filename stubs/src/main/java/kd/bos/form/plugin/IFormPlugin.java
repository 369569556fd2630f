// Stand-in for the platform type kd.bos.form.plugin.IFormPlugin: not the real platform, only what the general ledger calls.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {
    void setView(IFormView view);

    IFormView getView();

    default String getPluginName() {
        return getClass().getName();
    }

    default void setPluginName(String name) {
    }
}
