// Stand-in for the platform type kd.bos.print.core.plugin.event.BeforeLoadDataEvent: not the real platform, only what the general ledger calls.
package kd.bos.print.core.plugin.event;

import java.util.EventObject;

import kd.bos.print.core.data.datasource.PrtDataSource;

public class BeforeLoadDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final PrtDataSource dataSource;
    private boolean cancel;

    public BeforeLoadDataEvent(Object source, PrtDataSource dataSource) {
        super(source);
        this.dataSource = dataSource;
    }

    public PrtDataSource getDataSource() {
        return dataSource;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
