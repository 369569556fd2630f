package kd.fi.gl.voucher.carryover.genentry;

import java.util.function.Supplier;

/**
 * The kinds of voucher entry generators, each with the way to create one.
 */
public enum EntryGeneratorType {
    /** entries carrying a balance over from one account to another */
    CarryOver(CarryOverEntryGeneratorImpl::new);

    /**
     * Called on every create, so no generator is kept by the enum.
     */
    private final Supplier<IEntryGenerator> creator;

    EntryGeneratorType(Supplier<IEntryGenerator> creator) {
        this.creator = creator;
    }

    /**
     * Package-private, so code outside the package gets generators through EntryGeneratorFactory.
     */
    IEntryGenerator create() {
        return creator.get();
    }
}
