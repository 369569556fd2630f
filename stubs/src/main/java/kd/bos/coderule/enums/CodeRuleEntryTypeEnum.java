// Stand-in for the platform type kd.bos.coderule.enums.CodeRuleEntryTypeEnum: not the real platform, only what the general ledger calls.
package kd.bos.coderule.enums;

/**
 * A code rule row's type, by the code a stored rule's ruleentry.attributetype holds, as the general ledger reads it
 * (GLBreakPointUtil): 1 fixed text, 2 a date field, 4 or 8 a field, 16 the sequence; 64 a random number.
 */
public enum CodeRuleEntryTypeEnum {
    TYPE_CONST("1"), TYPE_DATE_FIELD("2"), TYPE_ITEM_FIELD("8", "4"), TYPE_SEQ("16"), TYPE_RANDOM_NUMBER("64");

    private final String value;
    private final String[] others;

    CodeRuleEntryTypeEnum(String value, String... others) {
        this.value = value;
        this.others = others;
    }

    public String getValue() {
        return value;
    }

    public static CodeRuleEntryTypeEnum getEnums(String value) {
        for (CodeRuleEntryTypeEnum e : values()) {
            if (e.value.equals(value) || e.name().equals(value) || java.util.Arrays.asList(e.others).contains(value)) {
                return e;
            }
        }
        return null;
    }
}
