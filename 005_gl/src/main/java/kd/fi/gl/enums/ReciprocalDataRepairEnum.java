/*
 * Maps each category of reciprocal-data check-and-repair to a numeric string code, a localized
 * label and the simple name of its handler class. A caller holding a stored code turns it into a
 * constant with getDataRepairEnumByCode, then calls getRepairObj to get a fresh handler typed as
 * IDataCheckAndRepairService. The labels come from the static helpers at the end, each reading one
 * resource key from fi-gl-common, and the constant table calls them once, while the enum class
 * initializes. Codes run "0" to "12" in declaration order, and each helper's key suffix equals its
 * constant's code.
 */
package kd.fi.gl.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.reciprocal.datarepair.service.IDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.service.impl.AcccurrentDuplicateUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.AccountErrorUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.AcctStatusErrorUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.AmountErrorUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.AssgrpErrorUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.BeforeInitPeriodUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.NoAcccurrentUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.NoReciprocalLogUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.NoVchEntryCheckAndRepairUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.ReciAccountTableVersionUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.ReciprocalLogErrorUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.ReciprocalLogNoAcccurrentUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.WriteOffAmountErrorUnit;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 往来数据修复枚举类
 * 出错数据检测与修复统计的数据分类
 */
@SdkDeprecated
public enum ReciprocalDataRepairEnum {

    /**
     * 无凭证对应分录检查与修复
     */
    NOVCHENTRY("0", getNoVchEntryCheckAndRepairUnitDesc(), "NoVchEntryCheckAndRepairUnit"),
    /**
     * 科目有误检查与修复
     */
    ACCOUNTERROR("1", getAccountErrorUnitDesc(), "AccountErrorUnit"),
    /**
     * 维度有误检查与修复
     */
    ASSGRPERROR("2", getAssgrpErrorUnitDesc(), "AssgrpErrorUnit"),
    /**
     * 金额有误检查与修复
     */
    AMOUNTERROR("3", getAmountErrorUnitDesc(), "AmountErrorUnit"),
    /**
     * 往来账未生成检查与修复
     */
    NOACCCURRENT("4", getNoAcccurrentUnitDesc(), "NoAcccurrentUnit"),
    /**
     * 初始化期间前数据检查与修复
     */
    BEFOREINITPERIOD("5", getBeforeInitPeriodUnitDesc(),"BeforeInitPeriodUnit"),
    /**
     * 状态有误检查与修复
     */
    ACCTSTATUSERRORUNIT("6", getAcctStatusErrorUnitDesc(), "AcctStatusErrorUnit"),
    /**
     * 无对应核销日志检查与修复
     */
    NORECIPROCALLOGUNIT("7", getNoReciprocalLogUnitDesc(), "NoReciprocalLogUnit"),
    /**
     * 核销金额有误检查与修复
     */
    WRITEOFFAMOUNTERRORUNIT("8", getWriteOffAmountErrorUnitDesc(), "WriteOffAmountErrorUnit"),
    /**
     * 核销日志有误检查与处理
     */
    RECIPROCALLOGERRORUNIT("9", getReciprocalLogErrorUnitDesc(), "ReciprocalLogErrorUnit"),
    /**
     * 核销日志中无往来账记录检查与处理
     */
    RECIPROCALLOGNOACCCURRENTUNIT("10", getReciprocalLogNoAcccurrentUnitDesc(), "ReciprocalLogNoAcccurrentUnit"),
    /**
     * 往来账重复检查与处理
     */
    ACCCURRENTDUPLICATEUNIT("11", getAcccurrentDuplicateUnitDesc(), "AcccurrentDuplicateUnit"),
    /**
     * 科目表版本化记账日期补充
     */
    RECIACCOUNTTABLEVERSIONUNIT("12", getReciAccountTableVersionUnitDesc(), "ReciAccountTableVersionUnit");

    /**
     * Numeric string key, one per constant; it is matched exactly, so "1" and "11" never collide.
     */
    private String code;

    /**
     * Holds the text the helper returned at class initialization; later calls to that helper are
     * not reflected here.
     */
    private String desc;

    /**
     * Simple class name of the handler, e.g. "AccountErrorUnit" for ACCOUNTERROR; getRepairObj
     * does not read it and picks the class through its own switch instead.
     */
    private String className;

    /**
     * Invoked only for the thirteen constants above, with desc already resolved by a helper call.
     */
    ReciprocalDataRepairEnum(String code, String desc, String className) {
        this.code = code;
        this.desc = desc;
        this.className = className;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Scans values() with String.equals, so a null or unknown code yields null rather than an
     * exception: "10" returns RECIPROCALLOGNOACCCURRENTUNIT and "13" returns null. Callers must
     * null-check the result before calling getRepairObj on it.
     */
    public static ReciprocalDataRepairEnum getDataRepairEnumByCode(String code) {
        for (ReciprocalDataRepairEnum repairEnum : ReciprocalDataRepairEnum.values()) {
            if (repairEnum.getCode().equals(code)) {
                return repairEnum;
            }
        }
        return null;
    }

    /**
     * 通过枚举获取实现类
     *
     * @return 对应的检查与修复实现
     */
    public IDataCheckAndRepairService getRepairObj() {

        // Each call builds a new handler instance, so two callers never share a handler object
        // through this method.
        IDataCheckAndRepairService repairUnit;
        ReciprocalDataRepairEnum repairEnum = ReciprocalDataRepairEnum.this;

        // Switches on the receiving constant, which cannot be null; the cases cover all thirteen
        // constants, with NOACCCURRENT and BEFOREINITPERIOD listed in swapped order, which does
        // not change the result.
        switch (repairEnum) {
            case NOVCHENTRY:
                repairUnit = new NoVchEntryCheckAndRepairUnit();
                break;
            case ACCOUNTERROR:
                repairUnit = new AccountErrorUnit();
                break;
            case ASSGRPERROR:
                repairUnit = new AssgrpErrorUnit();
                break;
            case AMOUNTERROR:
                repairUnit = new AmountErrorUnit();
                break;
            case BEFOREINITPERIOD:
                repairUnit = new BeforeInitPeriodUnit();
                break;
            case NOACCCURRENT:
                repairUnit = new NoAcccurrentUnit();
                break;
            case ACCTSTATUSERRORUNIT:
                repairUnit = new AcctStatusErrorUnit();
                break;
            case NORECIPROCALLOGUNIT:
                repairUnit = new NoReciprocalLogUnit();
                break;
            case WRITEOFFAMOUNTERRORUNIT:
                repairUnit = new WriteOffAmountErrorUnit();
                break;
            case RECIPROCALLOGERRORUNIT:
                repairUnit = new ReciprocalLogErrorUnit();
                break;
            case RECIPROCALLOGNOACCCURRENTUNIT:
                repairUnit = new ReciprocalLogNoAcccurrentUnit();
                break;
            case ACCCURRENTDUPLICATEUNIT:
                repairUnit = new AcccurrentDuplicateUnit();
                break;
            case RECIACCOUNTTABLEVERSIONUNIT:
                repairUnit = new ReciAccountTableVersionUnit();
                break;
            // Reached only by a constant added to the enum without a matching case, in which case
            // the method returns null.
            default:
                repairUnit = null;
                break;
        }

        return repairUnit;
    }

    /**
     * 无凭证对应分录检查与修复描述
     */
    public static String getNoVchEntryCheckAndRepairUnitDesc() {
        // Called once for NOVCHENTRY while the enum initializes, and callable directly for a fresh
        // lookup that can differ from the stored desc.
        return ResManager.loadKDString("无凭证分录", "ReciprocalDataRepairEnum_0", "fi-gl-common");
    }

    /**
     * 科目有误检查与修复描述
     */
    public static String getAccountErrorUnitDesc() {
        return ResManager.loadKDString("科目有误", "ReciprocalDataRepairEnum_1", "fi-gl-common");
    }

    /**
     * 维度有误检查与修复描述
     */
    public static String getAssgrpErrorUnitDesc() {
        return ResManager.loadKDString("维度有误", "ReciprocalDataRepairEnum_2", "fi-gl-common");
    }

    /**
     * 金额有误检查与修复描述
     */
    public static String getAmountErrorUnitDesc() {
        return ResManager.loadKDString("金额有误", "ReciprocalDataRepairEnum_3", "fi-gl-common");
    }

    /**
     * 往来账未生成检查与修复描述
     */
    public static String getNoAcccurrentUnitDesc() {
        // Label for NOACCCURRENT, code "4"; it is stored in desc once during class initialization.
        return ResManager.loadKDString("往来账记录未生成。", "ReciprocalDataRepairEnum_4", "fi-gl-common");
    }

    /**
     * 初始化期间前数据检查与修复描述
     */
    public static String getBeforeInitPeriodUnitDesc() {
        return ResManager.loadKDString("初始化期间前数据", "ReciprocalDataRepairEnum_5", "fi-gl-common");
    }

    /**
     * 状态有误检查与修复描述
     */
    public static String getAcctStatusErrorUnitDesc() {
        return ResManager.loadKDString("状态有误", "ReciprocalDataRepairEnum_6", "fi-gl-common");
    }

    /**
     * 无对应核销日志检查与修复描述
     */
    public static String getNoReciprocalLogUnitDesc() {
        return ResManager.loadKDString("无对应核销日志。", "ReciprocalDataRepairEnum_7", "fi-gl-common");
    }

    /**
     * 核销金额有误检查与修复描述
     */
    public static String getWriteOffAmountErrorUnitDesc() {
        return ResManager.loadKDString("核销金额有误", "ReciprocalDataRepairEnum_8", "fi-gl-common");
    }

    /**
     * 核销日志有误检查与处理描述
     */
    public static String getReciprocalLogErrorUnitDesc() {
        return ResManager.loadKDString("核销日志对应往来账有误。", "ReciprocalDataRepairEnum_9", "fi-gl-common");
    }

    /**
     * 核销日志中无往来账记录检查与处理描述
     */
    public static String getReciprocalLogNoAcccurrentUnitDesc() {
        // Label for RECIPROCALLOGNOACCCURRENTUNIT, code "10", read from key suffix _10.
        return ResManager.loadKDString("核销日志中无往来账记录。", "ReciprocalDataRepairEnum_10", "fi-gl-common");
    }

    /**
     * 往来账重复检查与处理描述
     */
    public static String getAcccurrentDuplicateUnitDesc() {
        return ResManager.loadKDString("往来账记录重复。", "ReciprocalDataRepairEnum_11", "fi-gl-common");
    }

    /**
     * 科目表版本化记账日期补充描述
     */
    public static String getReciAccountTableVersionUnitDesc() {
        // Label for RECIACCOUNTTABLEVERSIONUNIT, the last constant, code "12".
        return ResManager.loadKDString("科目表版本化记账日期补充", "ReciprocalDataRepairEnum_12", "fi-gl-common");
    }
}
