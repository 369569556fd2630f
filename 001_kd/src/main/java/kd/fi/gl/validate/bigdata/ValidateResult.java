/*
 * Holds one validation outcome (a message, an error level and a pass flag) and merges several
 * outcomes into one. A result starts as passing with an empty message at Info level. setErrorMsg
 * marks it as failed at Error level.
 */
package kd.fi.gl.validate.bigdata;

import java.util.Arrays;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.gl.voucher.validate.VoucherValidateMsgFormatter;

public class ValidateResult {

    /**
     * 错误信息
     */
    public String msg;

    /**
     * 错误消息级别
     */
    public ErrorLevel errorLevel;

    /**
     * 是否验证通过
     */
    public boolean success;

    /**
     * 创建一个初始化的验证结果
     *
     * @return 操作结果
     */
    public static ValidateResult create(){
        // The constructor is private, so this is the only way to get a result, and it always
        // starts as a pass.
        ValidateResult vchValidateResult=new ValidateResult();
        vchValidateResult.setSuccess(Boolean.TRUE);
        vchValidateResult.setMsg("");
        vchValidateResult.setErrorLevel(ErrorLevel.Info);
        return vchValidateResult;
    }

    private ValidateResult(){}

    /**
     * 设置验证结果信息
     * @param msg msg
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * 设置错误消息级别
     * @param errorLevel 错误消息
     */
    public void setErrorLevel(ErrorLevel errorLevel) {
        this.errorLevel = errorLevel;
    }

    /**
     * 设置验证结果
     * @param success true|false
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * 设置为错误的验证结果
     * @param msg 验证信息
     * @return 校验结果
     */
    public ValidateResult setErrorMsg(String msg){
        // Returns this, so a failure can be set and returned in one expression.
        setMsg(msg);
        setErrorLevel(ErrorLevel.Error);
        setSuccess(false);
        return this;
    }

    /**
     * 合并自己的校验结果，一般用于多个校验点的聚合
     * @param result result
     * @return  当前校验信息
     */
    public ValidateResult merge(ValidateResult result) {
        // Merging can only turn success to false, never back to true; for example, a failed result
        // merged with a passing one stays failed.
        if (!result.isSuccess()) {
            setSuccess(false);
        }
        String originalMsg = getMsg();
        String toMerge = result.getMsg();
        // A blank incoming message leaves the message unchanged. A blank current message takes the
        // incoming one as it is, and two non-blank messages, such as "A" and "B", are joined in
        // that order by the voucher message formatter.
        if (StringUtils.isNotBlank(toMerge)) {
            if (StringUtils.isBlank(originalMsg)) {
                setMsg(toMerge);
            } else {
                setMsg(VoucherValidateMsgFormatter.get().join(Arrays.asList(originalMsg, toMerge)));
            }
        }
        return this;
    }
}
