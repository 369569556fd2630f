/*
 * Builds the general ledger's shared error codes: each constant pairs a code prefixed with
 * "fi.gl." with a localized message template that takes one %s argument.
 */
package kd.fi.gl.formplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 总账公共错误类
 */
public class FIGLErrorCode {
    /**
     * Prefixes the short code, so "nextPeriodNotSetted" becomes "fi.gl.nextPeriodNotSetted".
     */
    private static ErrorCode create(String code, String message) {
        return new ErrorCode("fi.gl." + code, message);
    }

    private static String getNextPeriodNotSetted() {
        return ResManager.loadKDString("下一期间%s未设置\ufffd??", "FIGLErrorCode_0", "fi-gl-formplugin");
    }

    private static String getCanNotGetLocalRate() {
        return ResManager.loadKDString("无法获取折算本位币汇率。“%s”未维护对应汇率值，请先维护。", "FIGLErrorCode_1", "fi-gl-formplugin");
    }

    private static String getNotCurToRptRate() {
        return ResManager.loadKDString("币种未设置报告币汇率关系：%s。", "FIGLErrorCode_2", "fi-gl-formplugin");
    }

    /**
     * The message text is loaded once, when the class initializes, not on each use.
     */
    public static final ErrorCode  nextPeriodNotSetted = create("nextPeriodNotSetted",getNextPeriodNotSetted());
    public static final ErrorCode  canNotGetLocalRate = create("canNotGetLocalRate",getCanNotGetLocalRate());
    public static final ErrorCode  notCurToRptRate = create("notCurToRptRate",getNotCurToRptRate());

}
