/*
 * Wraps an operation's options to read boolean variables, and offers static global switches read
 * from bill parameters, each defaulting to true.
 */
package kd.fi.gl.voucher.option;

import kd.bos.dataentity.OperateOption;
import kd.fi.bd.util.BillParamUtil;

/**
 * 由操作参数生成的凭证选项，以及凭证相关的全局开关
 */
public class VoucherOption {

    private static final String GL_APP_ID = "83bfebc8000017ac";

    private final OperateOption option;

    public VoucherOption(OperateOption option) {
        this.option = option;
    }

    /** 提交、删除时是否校验余额更新日志 */
    public static boolean checkBalLog() {
        return BillParamUtil.getBooleanValue(GL_APP_ID, "fi.gl.voucher.checkballog", true);
    }

    /** 是否校验单价不能为负数 */
    public static boolean enablePriceCheck() {
        return BillParamUtil.getBooleanValue(GL_APP_ID, "fi.gl.voucher.pricecheck", true);
    }

    private boolean isTrue(String name) {
        // A variable counts only when present and its value parses as true. Boolean.parseBoolean
        // ignores case, so "TRUE" gives true while "yes" or "false" give false. A null option
        // always gives false.
        return option != null && option.containsVariable(name)
                && Boolean.parseBoolean(option.getVariableValue(name, Boolean.TRUE.toString()));
    }

    /** 不受已结账期间限制（只要带了此变量即忽略） */
    public boolean isIgnorePeriod() {
        // Unlike isTrue, the value is not read, so ignorePeriod set to "false" still returns true.
        return option != null && option.containsVariable("ignorePeriod");
    }

    /** 不校验现金流量（主表、补充表）平衡 */
    public boolean noVerifyBal() {
        return isTrue("noverifybal");
    }

    /** 忽略“不存在现金科目但主表项目有值”的校验 */
    public boolean isIgnoreMainCFItemCheck() {
        return isTrue("ignoremaincfitemcheck");
    }

    /** 接口新增的分录允许使用不可手工录入的科目 */
    public boolean isIgnoreManual() {
        return isTrue("ignoreManual");
    }

    /** 校验时标记的“存在往来核算科目”，存于操作参数，供同一操作的插件读取 */
    public boolean existsCurrentAccount() {
        return isTrue("existsCurrentAccount");
    }

    public void markExistsCurrentAccount() {
        // The flag is written into the wrapped option, so a later existsCurrentAccount on any
        // wrapper of that same option returns true; with a null option nothing is recorded.
        if (option != null) {
            option.setVariableValue("existsCurrentAccount", Boolean.TRUE.toString());
        }
    }
}
