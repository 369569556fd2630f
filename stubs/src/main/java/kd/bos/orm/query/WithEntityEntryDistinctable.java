// Stand-in for the platform type kd.bos.orm.query.WithEntityEntryDistinctable: not the real platform, only what the general ledger calls.
package kd.bos.orm.query;

public class WithEntityEntryDistinctable implements Distinctable {
    private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

    public static WithEntityEntryDistinctable get() {
        return INSTANCE;
    }

    @Override
    public boolean isDistinct() {
        return true;
    }
}
