// Stand-in for the platform type kd.fi.bd.consts.MappingTypeEnum: not the real platform, only what the general ledger calls.
package kd.fi.bd.consts;

public enum MappingTypeEnum {
    PRIMARY_SECONDARY("1"), COMMON("2");

    private final String value;

    MappingTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
