// Stand-in for the platform type kd.bos.ext.fi.fcm.CheckExecutionResult: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.fcm;

import java.util.*;
import java.math.BigDecimal;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.orm.query.QFilter;

public class CheckExecutionResult implements java.io.Serializable {
    private List<CheckResultWrapper> itemCheckResultList = new ArrayList<>();
    private boolean finalApproval = true;

    public List<CheckResultWrapper> getItemCheckResultList() {
        return itemCheckResultList;
    }

    public void setItemCheckResultList(List<CheckResultWrapper> itemCheckResultList) {
        this.itemCheckResultList = itemCheckResultList;
    }

    public boolean isFinalApproval() {
        return finalApproval;
    }

    public void setFinalApproval(boolean finalApproval) {
        this.finalApproval = finalApproval;
    }

    public static class CheckResultWrapper implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private CheckItemDetail checkItem;
        private ExecuteStatus executeStatus;
        private String errMsg;
        private QFilter[] billFilters;
        private CheckResult checkResult;

        public CheckResultWrapper() {
        }

        public CheckResultWrapper(CheckItemDetail checkItem, ExecuteStatus executeStatus, String errMsg, CheckResult checkResult) {
            this.checkItem = checkItem;
            this.executeStatus = executeStatus;
            this.errMsg = errMsg;
            this.checkResult = checkResult;
            this.billFilters = checkResult == null ? null : checkResult.getBillFilters();
        }

        public CheckItemDetail getCheckItem() {
            return checkItem;
        }

        public void setCheckItem(CheckItemDetail checkItem) {
            this.checkItem = checkItem;
        }

        public ExecuteStatus getExecuteStatus() {
            return executeStatus;
        }

        public void setExecuteStatus(ExecuteStatus executeStatus) {
            this.executeStatus = executeStatus;
        }

        public String getErrMsg() {
            return errMsg;
        }

        public void setErrMsg(String errMsg) {
            this.errMsg = errMsg;
        }

        public QFilter[] getBillFilters() {
            return billFilters;
        }

        public void setBillFilters(QFilter[] billFilters) {
            this.billFilters = billFilters;
        }

        public CheckResult getCheckResult() {
            return checkResult;
        }
    }
}
