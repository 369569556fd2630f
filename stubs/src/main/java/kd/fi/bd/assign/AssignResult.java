// Stand-in for the platform type kd.fi.bd.assign.AssignResult: not the real platform, only what the general ledger calls.
package kd.fi.bd.assign;

import java.util.ArrayList;
import java.util.List;

public class AssignResult {
    public enum ResultType {
        success, partSuccess, failed
    }

    private ResultType resultType = ResultType.success;
    private final List<String> msgs = new ArrayList<>();

    public ResultType getResultType() {
        return resultType;
    }

    public void setResultType(ResultType resultType) {
        this.resultType = resultType;
    }

    public List<String> getMsgs() {
        return msgs;
    }
}
