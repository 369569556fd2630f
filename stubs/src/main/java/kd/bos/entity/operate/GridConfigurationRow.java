// Stand-in for the platform type kd.bos.entity.operate.GridConfigurationRow: not the real platform, only what the general ledger calls.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

public class GridConfigurationRow implements java.io.Serializable {
    private String fieldKey;
    private boolean hide;
    private List<GridConfigurationRow> children = new ArrayList<>();

    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
    public boolean isHide() { return hide; }
    public void setHide(boolean hide) { this.hide = hide; }
    public List<GridConfigurationRow> getChildren() { return children; }
    public void setChildren(List<GridConfigurationRow> children) { this.children = children; }
}
