/*
 * Stand-in for the host platform: a progress bar. Once started, each tick (the client's poll)
 * asks the listeners for the progress, which the bar then shows; a bar at 100 is done and gets no
 * more ticks.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /** Stand-in: the percent shown. */
    public int getPercent() {
        return percent;
    }

    /** Stand-in: one tick of a started bar that is not done; the listeners set the progress shown. */
    public void tick() {
        if (!started || percent >= 100) {
            return;
        }
        ProgressEvent event = new ProgressEvent(this);
        event.setProgress(percent);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(event);
        }
        percent = event.getProgress();
    }
}
