// Stand-in for the platform type kd.bos.orm.query.WithDistinctable: not the real platform, only what the general ledger calls.
package kd.bos.orm.query;

public class WithDistinctable implements Distinctable {
    private static final WithDistinctable INSTANCE = new WithDistinctable();

    public static WithDistinctable get() {
        return INSTANCE;
    }

    @Override
    public boolean isDistinct() {
        return true;
    }
}
