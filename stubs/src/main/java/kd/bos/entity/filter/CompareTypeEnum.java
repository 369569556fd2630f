// Stand-in for the platform type kd.bos.entity.filter.CompareTypeEnum: not the real platform, only what the general ledger calls.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("=", "="), NOTEQUAL("!=", "!="), GREATER(">", ">"), GREATEROREQUAL(">=", ">="), LESS("<", "<"),
    LESSOREQUAL("<=", "<="), IN("in", "in"), NOTIN("not in", "not in"), LIKE("like", "like"),
    ISNULL("is null", "is null"), ISNOTNULL("is not null", "is not null");

    private final String id;
    private final String operator;

    CompareTypeEnum(String id, String operator) {
        this.id = id;
        this.operator = operator;
    }

    public String getId() {
        return id;
    }

    /** The QFilter compare operator of this compare type. */
    public String getOperator() {
        return operator;
    }

    public static CompareTypeEnum getById(String id) {
        for (CompareTypeEnum e : values()) {
            if (e.id.equalsIgnoreCase(id) || e.name().equalsIgnoreCase(id)) {
                return e;
            }
        }
        return null;
    }
}
