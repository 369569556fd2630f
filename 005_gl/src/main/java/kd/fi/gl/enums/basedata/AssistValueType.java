/*
 * Maps the string code stored for an accounting-dimension value type to a constant, with helpers
 * that test a code against a single type.
 */
package kd.fi.gl.enums.basedata;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 核算维度值类型
 */
public enum AssistValueType {
    /**不核算
     */
    none("-1"),
    /**
     * 基础资料
     */
    baseData("1"),
    /**
     * 辅助资料
     */
    assistData("2"),
    /**
     * 手工录入
     */
    manualTxt("3");

    private final String value;

    AssistValueType(String value) {
        this.value = value;
    }

    /**
     * Codes "1" to "3" map to their types. Any other code, including "-1", yields none, while a
     * null type throws NullPointerException from the string switch.
     */
    public static AssistValueType getTypeEnum(String type){
        switch (type){
            case "1":
                return baseData;
            case "2":
                return assistData;
            case "3":
                return manualTxt;
        }
        return none;
    }

    /**
     * 是否手录类型
     */
    @SdkDeprecated
    public static boolean isManualTxt(String type){
        // A null type returns false here and in the two checks below.
        return manualTxt.value.equals(type);
    }

    /**
     * 是否基础资料类型
     */
    @SdkDeprecated
    public static boolean isBaseData(String type){
        return baseData.value.equals(type);
    }

    /**
     * 是否辅助资料类型
     */
    public static boolean isAssistData(String type){
        return assistData.value.equals(type);
    }
}
