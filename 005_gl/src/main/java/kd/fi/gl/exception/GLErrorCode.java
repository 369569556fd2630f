/*
 * Holds the general-ledger error codes as static ErrorCode constants, each pairing a code with a
 * message loaded from the fi-gl-common resource bundle. Several messages contain a %s placeholder.
 * Constants built through create get the fi.gl. prefix, while the four numbered constants at the
 * top use their GLErrorCode_ codes directly. buildParamErrCode formats its message at once instead
 * of leaving placeholders.
 */
package kd.fi.gl.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 总账异常码类
 * 
 */
@SdkDeprecated
public class GLErrorCode {

    /**
     * The constructor throws, so no instance can be made even by reflection; all members are
     * static.
     */
    private GLErrorCode() {
        throw new IllegalStateException("error code class");
    }

    /** 通用业务异常错误码 */
    public static final ErrorCode BIZ_ERR = new ErrorCode("GLErrorCode_99",
        ResManager.loadKDString("通用业务异常", "GLErrorCode_99", "fi-gl-common"));

    /** 系统错误码 */
    public static final ErrorCode SYS_ERR = new ErrorCode("GLErrorCode_100",
        ResManager.loadKDString("系统异常", "GLErrorCode_100", "fi-gl-common"));

    /** 功能未实现 */
    public static final ErrorCode NOT_IMPLEMENT = new ErrorCode("GLErrorCode_102",
        ResManager.loadKDString("尚未实现或暂不支持", "GLErrorCode_102", "fi-gl-common"));

    /** 非预期的可能是数据本身有问题的异常 */
    public static final ErrorCode DATA_ERR = new ErrorCode("GLErrorCode_103",
        ResManager.loadKDString("数据问题，请联系开发检查数据。", "GLErrorCode_103", "fi-gl-common"));

    /**
     * Prefixes the key, so create("common", ...) yields the code fi.gl.common.
     */
    private static ErrorCode create(String code, String msg) {
        return new ErrorCode("fi.gl." + code, msg);
    }

    /**
     * The message is only a %s placeholder, so the whole text comes from whatever value fills it.
     */
    public static final ErrorCode common = GLErrorCode.create("common", "%s");

    /** 参数错误：参数（ %1$s）错误: %2$s */
    public static ErrorCode buildParamErrCode(String paramName, String msg) {
        // The message is formatted immediately: buildParamErrCode("period", "empty") substitutes
        // period and empty into the loaded pattern under code GLErrorCode_101, and each call
        // builds a new ErrorCode.
        return new ErrorCode("GLErrorCode_101", String.format(
            ResManager.loadKDString("参数（ %1$s）错误: %2$s", "GLErrorCode_101", "fi-gl-common"), paramName, msg));
    }

    /**
     * Each of these messages is loaded once, during class initialization, and then stays fixed in
     * its constant.
     */
    private static String getCanNotGetRptRateMsg() {
    	return ResManager.loadKDString("无法获取折算报告币汇率，%s未维护对应汇率值，请先行维护。", "GLErrorCode_0", "fi-gl-common");
    }

    public static final ErrorCode canNotGetRptRate = create("canNotGetLocalRate", getCanNotGetRptRateMsg());

    private static String getCanNotGetLocalRateMsg() {
    	return ResManager.loadKDString("无法获取折算本位币汇率，%s未维护对应汇率值，请先行维护。","GLErrorCode_1", "fi-gl-common");
    }

    public static final ErrorCode canNotGetLocalRate = create("canNotGetLocalRate", getCanNotGetLocalRateMsg());

    private static String getNotCurToRptRateMsg() {
    	return ResManager.loadKDString("币种没有设置对报告币的汇率关系：%s","GLErrorCode_2", "fi-gl-common");
    }

    public static final ErrorCode notCurToRptRate = create("notCurToRptRate", getNotCurToRptRateMsg());

    private static String getNotCurToLocRateMsg() {
    	return ResManager.loadKDString("币种没有设置对本位币的汇率关系：%s","GLErrorCode_3", "fi-gl-common");
    }

    public static final ErrorCode notCurToLocRate = create("notCurToRptRate", getNotCurToLocRateMsg());

    private static String getNoLocalExtableMsg() {
    	return ResManager.loadKDString("账簿缺少基本核算汇率表。","GLErrorCode_4", "fi-gl-common");
    }

    public static final ErrorCode NOLOCALEXTABLE = create("NOLOCALEXTABLE", getNoLocalExtableMsg());

    private static String getNoAdjExtableMsg() {
    	return ResManager.loadKDString("账簿%s未设置期末调汇汇率表。","GLErrorCode_5", "fi-gl-common");
    }

    public static final ErrorCode NOADJEXTABLE = create("NOADJEXTABLE", getNoAdjExtableMsg());

    private static String getHasNoPostVoucherMsg() {
    	return ResManager.loadKDString("本期存在未过账凭证。","GLErrorCode_6", "fi-gl-common");
    }

    public static final ErrorCode hasNoPostVoucher = create("hasNoPostVoucher", getHasNoPostVoucherMsg());

    private static String getBeginPeriodCantMoreThanEndPeriodMsg() {
    	return ResManager.loadKDString("开始期间不能大于结束期间。","GLErrorCode_7", "fi-gl-common");
    }

    public static final ErrorCode beginPeriodCantMoreThanEndPeriod = create("beginPeriodCantMoreThanEndPeriod", getBeginPeriodCantMoreThanEndPeriodMsg());

}
