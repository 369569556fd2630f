/*
 * Ways to auto-fill a voucher's cash flow item, each identified by a lower-case code.
 */
package kd.fi.gl.enums;

/**
 * 现金流量项目自动回填类型.
 */
public enum CfItemFillingType {

    /**
     * 根据会计科目维度信息获取.
     */
    ACCOUNT_ASSGRP_FILLED("account_assgrp_filled"),

    /**
     * 根据最后一次手工录入的现金流量项目获取，如借方 5001 (应付账款) 贷方 1001（库存现金）维度[供应商 A]录入现金流量项目
     * 后财务人员在录入新凭证时只录入借方 5001 (应付账款) 维度[供应商 A] 然后录入贷方 1001（库存现金）时会带入相同的现金流量项目
     */
    HISTORICAL_CFITEM_ASSGRP_FILLED("historical_cfitem_assgrp_filled"),

    /**
     * 不自动回填.
     */
    NO_AUTO_FILLED("no_auto_filled");

    private String code;
    CfItemFillingType(String code) {
        this.code = code;
    }

    /**
     * 获取现金流量项目回填类型，未匹配时返回不自动回填。
     */
    public static CfItemFillingType getFilledType(String code) {
        // Exact, case-sensitive match on the code, e.g. "account_assgrp_filled" gives
        // ACCOUNT_ASSGRP_FILLED, while "ACCOUNT_ASSGRP_FILLED" or null falls through to the
        // default.
        for (CfItemFillingType value : CfItemFillingType.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return CfItemFillingType.NO_AUTO_FILLED;
    }

    public String getCode() {
        return code;
    }
}
