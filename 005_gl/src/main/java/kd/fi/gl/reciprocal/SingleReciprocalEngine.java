package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the write-off of one batch (task) of a scheme: reversal vouchers against each other first,
 * then entries of equal amount, then the rest in order.
 */
public class SingleReciprocalEngine {

    private final ReciprocalScheme scheme;

    private final RcpTask task;

    public SingleReciprocalEngine(ReciprocalScheme scheme, RcpTask task) {
        this.scheme = scheme;
        this.task = task;
    }

    public void run() {
        // False marks a real run; the simulation engine passes true on the same constructor.
        ReciprocalContext context = new ReciprocalContext(scheme, false);
        context.setCurTask(task);
        // All units share one context and run in the order getUnits gives.
        for (AbstractReciprocalLogicUnit unit : getUnits()) {
            unit.doAction(context);
        }
    }

    /**
     * A new list of new units on each call. ReciprocalSimulateEngine builds the same three units
     * itself, so a change here has to be made there too.
     */
    static List<AbstractReciprocalLogicUnit> getUnits() {
        List<AbstractReciprocalLogicUnit> units = new ArrayList<>(3);
        units.add(new VchAgainstWriteOffLogicUnit());
        units.add(new AmtEqlWriteOffLogicUnit());
        units.add(new AmtNoEqlWriteOffLogicUnit());
        return units;
    }
}
