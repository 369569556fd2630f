// Stand-in for the platform type kd.bos.form.control.events.UploadListener: not the real platform, only what the general ledger calls.
package kd.bos.form.control.events;

public interface UploadListener {
    default void beforeUpload(BeforeClickEvent evt) {
    }

    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }

    default void remove(UploadEvent evt) {
    }
}
