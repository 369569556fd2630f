// Stand-in for the platform type kd.bos.print.core.plugin.event.CustomDataLoadEvent: not the real platform, only what the general ledger calls.
package kd.bos.print.core.plugin.event;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;

public class CustomDataLoadEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final CustomDataSource dataSource;
    private final List<DataRowSet> customDataRows = new ArrayList<>();

    public CustomDataLoadEvent(Object source, CustomDataSource dataSource) {
        super(source);
        this.dataSource = dataSource;
    }

    public CustomDataSource getDataSource() {
        return dataSource;
    }

    public List<DataRowSet> getCustomDataRows() {
        return customDataRows;
    }
}
