// Stand-in for the platform type kd.bos.print.core.plugin.AbstractPrintSeniorPlugin: not the real platform, only what the general ledger calls.
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.DataVisitorEvent;

public class AbstractPrintSeniorPlugin extends AbstractPrintPlugin {
    public void beforeInitDataVisitor(DataVisitorEvent event) {
    }
}
