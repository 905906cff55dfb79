package client;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppController;
import unnamed.AppModel;
import unnamed.StoreException;

// The start class: the MIDlet that the JAD names in MIDlet-1.
public final class Budwire extends MIDlet {
    private static Budwire midlet;
    private static AppModel model;

    /**
     * Builds the model and the controller from the JAD settings, once: a call after pauseApp
     * finds them built and keeps the screen shown.
     */
    protected final void startApp() throws MIDletStateChangeException {
        if (model != null) {
            return;
        }
        // quit reaches this instance and its model only through the statics set here.
        midlet = this;
        try {
            model = new AppModel(getAppProperty("Server-URL"), getAppProperty("Product-Name"),
                    getAppProperty("Product-Vendor"), getAppProperty("Product-Home"),
                    getAppProperty("Support-Email"), getAppProperty("Product-Icon"),
                    getAppProperty("Product-Title"), getAppProperty("Categories"),
                    getAppProperty("Session-Limit"), getAppProperty("Module"));
        } catch (StoreException se) {
            // startApp may throw only MIDletStateChangeException, so a store failure at start is
            // passed on as one and keeps its message.
            throw new MIDletStateChangeException(se.getMessage());
        }
        new AppController(this, model, getAppProperty("Loading-Title"), getAppProperty("Loading-Text"),
                getAppProperty("Exit-Label"), getAppProperty("Commands-A"), getAppProperty("Commands-B"));
    }

    protected final void pauseApp() {
    }

    /**
     * Nothing is flushed here; only quit writes the records out.
     */
    protected final void destroyApp(boolean unconditional) {
    }

    /**
     * Closes the stores and ends the MIDlet.
     */
    public static void quit() {
        try {
            // A failed flush is dropped so that notifyDestroyed is still reached.
            model.flushRecords();
        } catch (StoreException ignore) {
        }
        midlet.notifyDestroyed();
    }
}
