package kd.fi.gl.voucher.carryover.genentry;

/**
 * Gives a new entry generator of a kind; a generator keeps the source it is built with, so each
 * source gets its own.
 */
public class EntryGeneratorFactory {

    private EntryGeneratorFactory() {
    }

    public static IEntryGenerator get(EntryGeneratorType type) {
        // Each call makes a new generator; none is shared between sources.
        return type.create();
    }
}
