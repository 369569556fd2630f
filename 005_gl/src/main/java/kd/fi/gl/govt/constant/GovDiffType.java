/*
 * Maps the difference-type codes 1 to 5 to constants and answers which account types and
 * profit-and-loss types each one allows when accounts are checked; checkAcctType relies on
 * getDiffAccountTypes.
 */
package kd.fi.gl.govt.constant;

import java.util.HashSet;
import java.util.Set;

public enum GovDiffType {

    FIN_INCOME("1"),
    FIN_OUTCOME("2"),
    BUD_INCOME("3"),
    BUD_OUTCOME("4"),
    OTHER("5");

    private final String type;

    public String getType() {
        return type;
    }

    public static GovDiffType of(String type) {
        // A code outside 1 to 5 throws IllegalArgumentException with the code as its message; a
        // null code throws NullPointerException from the string switch.
        switch (type) {
            case "1":
                return GovDiffType.FIN_INCOME;
            case "2":
                return GovDiffType.FIN_OUTCOME;
            case "3":
                return GovDiffType.BUD_INCOME;
            case "4":
                return GovDiffType.BUD_OUTCOME;
            case "5":
                return GovDiffType.OTHER;
            default:
                throw new IllegalArgumentException(type);
        }
    }

    GovDiffType(String type) {
        this.type = type;
    }

    /**
     * 获取核对科目对应的差异科目关联的科目类型
     */
    public Set<String> getDiffAccountTypes() {
        // A new set is built on each call; OTHER combines the account types of all the other
        // constants.
        Set<String> diffAcctTypes = new HashSet<>(4);
        switch (this) {
            case FIN_INCOME:
            case FIN_OUTCOME:
                diffAcctTypes.add("4");
                break;
            case BUD_INCOME:
                diffAcctTypes.add("A");
                break;
            case BUD_OUTCOME:
                diffAcctTypes.add("B");
                break;
            case OTHER:

                diffAcctTypes.add("4");
                diffAcctTypes.add("A");
                diffAcctTypes.add("B");
                break;
            default:
        }
        return diffAcctTypes;
    }

    /**
     * 校验核算主体科目的损益类型
     */
    public boolean checkPlType(String plType) {
        if (this == FIN_INCOME && "1".equals(plType)) {
            return true;
        }
        // Any plType other than "1", including null, passes for FIN_OUTCOME. FIN_INCOME with "2"
        // falls through to the final ordinal test and returns false. That test depends on
        // declaration order, so BUD_INCOME, BUD_OUTCOME and OTHER always pass.
        if (this == FIN_OUTCOME && !"1".equals(plType)) {
            return true;
        }
        // 以下类型不区分该条件
        return this.ordinal() > FIN_OUTCOME.ordinal();
    }

    /**
     * 核对核算主体科目的科目类型是否满足核对条件
     */
    public boolean checkAcctType(String acctType) {
        return getDiffAccountTypes().contains(acctType);
    }

}
