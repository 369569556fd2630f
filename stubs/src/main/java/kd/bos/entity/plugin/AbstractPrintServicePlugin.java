// Stand-in for the platform type kd.bos.entity.plugin.AbstractPrintServicePlugin: not the real platform, only what the general ledger calls.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;

public abstract class AbstractPrintServicePlugin {
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
    }
}
