// Stand-in for the platform type kd.bos.print.core.plugin.event.AfterLoadDataEvent: not the real platform, only what the general ledger calls.
package kd.bos.print.core.plugin.event;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;

public class AfterLoadDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final PrtDataSource dataSource;
    private List<DataRowSet> dataRowSets;

    public AfterLoadDataEvent(Object source, PrtDataSource dataSource, List<DataRowSet> dataRowSets) {
        super(source);
        this.dataSource = dataSource;
        this.dataRowSets = dataRowSets == null ? new ArrayList<>() : dataRowSets;
    }

    public PrtDataSource getDataSource() {
        return dataSource;
    }

    public List<DataRowSet> getDataRowSets() {
        return dataRowSets;
    }

    public void setDataRowSets(List<DataRowSet> dataRowSets) {
        this.dataRowSets = dataRowSets;
    }
}
