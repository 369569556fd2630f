// Stand-in for the platform type kd.bos.cache.DistributeCacheHAPolicy: not the real platform, only what the general ledger calls.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private final boolean readFromMaster;
    private final boolean writeToAll;

    public DistributeCacheHAPolicy(boolean readFromMaster, boolean writeToAll) {
        this.readFromMaster = readFromMaster;
        this.writeToAll = writeToAll;
    }

    public boolean isReadFromMaster() {
        return readFromMaster;
    }

    public boolean isWriteToAll() {
        return writeToAll;
    }
}
