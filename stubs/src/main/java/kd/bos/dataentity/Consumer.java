// Stand-in for the platform type kd.bos.dataentity.Consumer: not the real platform, only what the general ledger calls.
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T t);
}
