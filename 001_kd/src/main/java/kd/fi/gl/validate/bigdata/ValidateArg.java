package kd.fi.gl.validate.bigdata;

/**
 * 校验生命周期参数：一个范围一个参数，子参数由父参数构造。
 * A cancel set on a parent is seen by all its children; a child's cancel stays on the child.
 */
public class ValidateArg {

    private final ValidateScope scope;

    private final ValidateArg parent;

    private boolean cancel;

    /**
     * A root argument has no parent, so only its own flag decides isCancel.
     */
    public ValidateArg(ValidateScope scope) {
        this(scope, null);
    }

    public ValidateArg(ValidateScope scope, ValidateArg parent) {
        this.scope = scope;
        this.parent = parent;
    }

    public ValidateScope getScope() {
        return scope;
    }

    public ValidateArg getParent() {
        return parent;
    }

    public boolean isCancel() {
        return cancel || (parent != null && parent.isCancel());
    }

    /**
     * Clearing the flag does not undo a cancel set on an ancestor; isCancel still returns true.
     */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
