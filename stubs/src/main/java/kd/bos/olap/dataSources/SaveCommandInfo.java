// Stand-in for the platform type kd.bos.olap.dataSources.SaveCommandInfo: not the real platform, only what the general ledger calls.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class SaveCommandInfo extends CommandInfo {
    private String[] measures = new String[0];
    private String[] dimensions = new String[0];
    private List<FixedDimension> fixedDimensions = new ArrayList<>();

    public String[] getMeasures() {
        return measures;
    }

    public void setMeasures(String... measures) {
        this.measures = measures;
    }

    public String[] getDimensions() {
        return dimensions;
    }

    public void setDimensions(String[] dimensions) {
        this.dimensions = dimensions;
    }

    public List<FixedDimension> getFixedDimensions() {
        return fixedDimensions;
    }

    public void setFixedDimensions(List<FixedDimension> fixedDimensions) {
        this.fixedDimensions = fixedDimensions == null ? new ArrayList<>() : fixedDimensions;
    }
}
