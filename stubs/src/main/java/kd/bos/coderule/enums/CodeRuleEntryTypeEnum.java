// Stand-in for the platform type kd.bos.coderule.enums.CodeRuleEntryTypeEnum: not the real platform, only what the general ledger calls.
package kd.bos.coderule.enums;

public enum CodeRuleEntryTypeEnum {
    TYPE_CONST("1"), TYPE_DATE_FIELD("2"), TYPE_ITEM_FIELD("3"), TYPE_SEQ("4"), TYPE_RANDOM_NUMBER("5");

    private final String value;

    CodeRuleEntryTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static CodeRuleEntryTypeEnum getEnums(String value) {
        for (CodeRuleEntryTypeEnum e : values()) {
            if (e.value.equals(value) || e.name().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
