package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/**
 * Progress screen for the background tasks: a text line and a gauge of 10 steps. The tasks call
 * it from their own thread.
 */
public final class ProgressListener extends Form {

    public StringItem text;
    public Gauge gauge;

    public ProgressListener(final AppModel engine, final AppController controller, final String title) {
        super(title);
        text = new StringItem(null, "");
        // Non-interactive with a maximum of 10, so a step of 0..10 is used as the gauge value
        // unchanged.
        gauge = new Gauge(null, false, 10, 0);
        append(text);
        append(gauge);
    }

    /**
     * Starts a task's display with the gauge at 0. A blank title keeps the current one, because
     * runInBackground passes " " or "". The tasks move the gauge themselves, so `timeout` changes
     * nothing here.
     */
    public final void setMessage(final String title, final String text, final boolean timeout) {
        // title must not be null, or trim throws.
        if (title.trim().length() > 0) {
            setTitle(title);
        }
        this.text.setText(text);
        gauge.setValue(0);
    }

    /**
     * Moves the gauge to `step` (0..10). A null text keeps the current line; with a `total` the
     * line ends with "done/total". The items change on the display's event thread, because
     * MicroEmulator's event queue can fail on a repaint asked for from the task's thread.
     */
    public final void reportProgress(final int phase, final int total, final int done, final int step, final String text) {
        // The arguments are final and captured, so the runnable shows this call's values even when
        // it runs later.
        AppController.display.callSerially(new Runnable() {
            public void run() {
                if (text != null) {
                    // Text "Sending" with total 5 and done 2 shows "Sending 2/5"; total 0 shows
                    // the text alone.
                    ProgressListener.this.text.setText((total > 0) ? text + " " + done + "/" + total : text);
                }
                gauge.setValue(step);
            }
        });
    }
}
