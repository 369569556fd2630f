// Stand-in for the platform type kd.bos.form.control.events.ProgresssListener: not the real platform, only what the general ledger calls.
package kd.bos.form.control.events;

public interface ProgresssListener {
    default void onProgress(ProgressEvent evt) {
    }
}
