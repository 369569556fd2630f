/*
 * Links each kind of upstream document a voucher can relate to with a numeric string value and an
 * entity identifier, and resolves a constant from either one by a linear scan that returns null
 * when nothing matches.
 */
package kd.fi.gl.enums;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 凭证关联的上游单据枚举类
 */
public enum VoucherRelationTypeEnum {

    /** 凭证 */
    STERILISATION("1", "gl_voucher"),
    /** 自动转账实例单据 */
    AUTO_TRANS("2", "gl_autotrans"),
    /** 转损益单据 */
    TRANS_PL_PROGRAM("3", "gl_transplprogram"),
    /** 调汇单据 */
    ADJUST_EXCHANGE("4", "gl_adjustexchangerate"),
    /** 凭证摊销单据 */
    VOUCHER_AMORTIZATION("5", "gl_voucheramortacheme");

    /**
     * Numeric string key, "1" to "5" in declaration order.
     */
    private final String value;
    private final String entityId;

    VoucherRelationTypeEnum(String value, String entityId) {
        this.value = value;
        this.entityId = entityId;
    }

    public String getValue() {
        return value;
    }

    @SdkDeprecated
    public String getEntityId() {
        return entityId;
    }

    /**
     * 获取凭证关联单据枚举类
     *
     * @param entity 关联单据标识
     * @return 结果
     */
    public static VoucherRelationTypeEnum getType(String entity) {
        // Matches the entity identifier with String.equals, so "gl_autotrans" gives AUTO_TRANS,
        // while null or an unknown identifier gives null.
        for (VoucherRelationTypeEnum voucherRelationTypeEnum : VoucherRelationTypeEnum.values()) {
            if (voucherRelationTypeEnum.getEntityId().equals(entity)) {
                return voucherRelationTypeEnum;
            }
        }
        return null;
    }

    @SdkDeprecated
    public static VoucherRelationTypeEnum getTypeByValue(String value) {

        // Same scan keyed on value: "5" returns VOUCHER_AMORTIZATION and "6" returns null.
        for (VoucherRelationTypeEnum voucherRelationTypeEnum : VoucherRelationTypeEnum.values()) {
            if (voucherRelationTypeEnum.getValue().equals(value)) {
                return voucherRelationTypeEnum;
            }
        }
        return null;
    }
}
