// Stand-in for the platform type kd.bos.entity.list.GroupBySummaryResult: not the real platform, only what the general ledger calls.
package kd.bos.entity.list;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.datamodel.NumberPrecision;

public class GroupBySummaryResult extends SummaryResult {
    private int groupCount;
    private List<AmountGroupInfo> amountGroupInfos = new ArrayList<>();

    public int getGroupCount() { return groupCount; }
    public void setGroupCount(int groupCount) { this.groupCount = groupCount; }
    public List<AmountGroupInfo> getAmountGroupInfos() { return amountGroupInfos; }
    public void setAmountGroupInfos(List<AmountGroupInfo> amountGroupInfos) { this.amountGroupInfos = amountGroupInfos; }

    public GroupBySummaryResult(String fieldName, NumberPrecision precision, int groupCount, AmountGroupInfo info) {
        setFieldName(fieldName);
        setNumberPrecision(precision);
        setResult(precision == null ? null : precision.getResult());
        this.groupCount = groupCount;
        amountGroupInfos.add(info);
    }
}
