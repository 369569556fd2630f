// Stand-in for the platform type kd.fi.bd.util.TaskExecutionResult: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.io.Serializable;

public class TaskExecutionResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status {
        waiting, success, failed, fast_failed, skip
    }

    private Status status = Status.waiting;
    private T data;
    private String msg;
    private String failedMsg;
    private String msgCode;
    private int scheduleSeq;

    public TaskExecutionResult() {
    }

    public TaskExecutionResult(Status status, T data, String msg) {
        this.status = status;
        this.data = data;
        if (status == Status.failed || status == Status.fast_failed) {
            this.failedMsg = msg;
        } else {
            this.msg = msg;
        }
    }

    public static <T> TaskExecutionResult<T> succeed(T data, String msg) {
        return new TaskExecutionResult<>(Status.success, data, msg);
    }

    public static <T> TaskExecutionResult<T> failed(T data, String failedMsg) {
        return new TaskExecutionResult<>(Status.failed, data, failedMsg);
    }

    public static <T> TaskExecutionResult<T> fastFailed(T data, String failedMsg) {
        return new TaskExecutionResult<>(Status.fast_failed, data, failedMsg);
    }

    public static <T> TaskExecutionResult<T> skip(T data, String msg) {
        return new TaskExecutionResult<>(Status.skip, data, msg);
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getFailedMsg() {
        return failedMsg;
    }

    public void setFailedMsg(String failedMsg) {
        this.failedMsg = failedMsg;
    }

    public String getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(String msgCode) {
        this.msgCode = msgCode;
    }

    public int getScheduleSeq() {
        return scheduleSeq;
    }

    public void setScheduleSeq(int scheduleSeq) {
        this.scheduleSeq = scheduleSeq;
    }

    @Override
    public String toString() {
        return status + ":" + data + (failedMsg == null ? "" : " " + failedMsg);
    }
}
