// Stand-in for the platform type kd.bos.form.control.ProgressBar: not the real platform, only what the general ledger calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private int percent;
    private String text;
    private boolean running;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public int getPercent() {
        return percent;
    }

    public String getText() {
        return text;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    /** One tick of the client timer: asks the listeners for the progress and keeps what they set. */
    public int tick() {
        ProgressEvent e = new ProgressEvent(this, percent);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        percent = e.getProgress();
        if (e.getText() != null) {
            text = e.getText();
        }
        if (percent >= 100) {
            running = false;
        }
        return percent;
    }
}
