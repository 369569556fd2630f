// Stand-in for the platform type kd.bos.form.control.OperationColumn: not the real platform, only what the general ledger calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.operatecol.OperationColItem;

public class OperationColumn extends Control {
    private List<OperationColItem> operationColItems = new ArrayList<>();

    public List<OperationColItem> getOperationColItems() {
        return operationColItems;
    }

    public void setOperationColItems(List<OperationColItem> operationColItems) {
        this.operationColItems = operationColItems;
    }
}
