// Stand-in for the platform type kd.bos.db.splittingread.RWContext: not the real platform, only what the general ledger calls.
package kd.bos.db.splittingread;

/** A read/write splitting scope; reads and writes go to the same embedded database here. */
public class RWContext implements AutoCloseable {
    private final String name;

    public RWContext(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void close() {
    }

    /** Opens read/write splitting scopes. */
    public static class Factory {
        public RWContext create(String name) {
            return new RWContext(name);
        }
    }
}
