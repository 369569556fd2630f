// Stand-in for the platform type kd.bos.bd.pojo.CtrlStrategyEnum: not the real platform, only what the general ledger calls.
package kd.bos.bd.pojo;

public enum CtrlStrategyEnum {
    CU_ASSIGN("1"), GLOBAL_SHARE("2"), CU_SHARE("3"), FREE_ASSIGN("5"), PRIVATE("6"), SHARE_ASSIGN("7");

    private final String ctrlStrategy;

    CtrlStrategyEnum(String ctrlStrategy) {
        this.ctrlStrategy = ctrlStrategy;
    }

    public String getCtrlStrategy() {
        return ctrlStrategy;
    }

    public static CtrlStrategyEnum of(String ctrlStrategy) {
        for (CtrlStrategyEnum e : values()) {
            if (e.ctrlStrategy.equals(ctrlStrategy)) {
                return e;
            }
        }
        return null;
    }
}
