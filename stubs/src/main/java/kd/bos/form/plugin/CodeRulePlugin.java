// Stand-in for the platform type kd.bos.form.plugin.CodeRulePlugin: not the real platform, only what the general ledger calls.
package kd.bos.form.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CodeRulePlugin extends AbstractFormPlugin {
    public String getClassName() {
        return getClass().getName();
    }
}
