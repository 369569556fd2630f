/*
 * Base for reciprocal logic units: doAction stores the context, records this class's name as the
 * current unit, then runs execute.
 */
package kd.fi.gl.reciprocal;

public abstract class AbstractReciprocalLogicUnit {

    protected ReciprocalContext context;

    public void doAction(ReciprocalContext ctx) {
        setContext(ctx);
        context.setCurUnit(this.getClass().getName());
        execute();
    }

    /**
     * 执行该单元
     */
    protected abstract void execute();

    public void setContext(ReciprocalContext context) {
        this.context = context;
    }
}
