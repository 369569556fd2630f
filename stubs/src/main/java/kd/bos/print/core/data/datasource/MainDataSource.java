// Stand-in for the platform type kd.bos.print.core.data.datasource.MainDataSource: not the real platform, only what the general ledger calls.
package kd.bos.print.core.data.datasource;

import java.util.ArrayList;
import java.util.List;

public class MainDataSource extends PrtDataSource {
    private List<PrtDataSource> childrenDs = new ArrayList<>();

    public MainDataSource() {
    }

    public MainDataSource(String dsName) {
        super(dsName);
    }

    public List<PrtDataSource> getChildrenDs() {
        return childrenDs;
    }

    public void setChildrenDs(List<PrtDataSource> childrenDs) {
        this.childrenDs = childrenDs;
    }
}
