// Stand-in for the platform type kd.bos.extension.Holder: not the real platform, only what the general ledger calls.
package kd.bos.extension;

public class Holder<T> {
    private T value;

    public Holder() {
    }

    public Holder(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
