package unnamed;

/**
 * The one background task. `init` picks the action and the states to go to; `run` does the work
 * on its own thread and ends by setting the success state, or the failure state with the error
 * shown. While it runs, SyncClient reports through `reportProgress` (the engine's `prefs`).
 */
public final class ActionTask implements Runnable {
    /**
     * Every init overwrites all fields, so the shared instance holds one task's settings at a
     * time.
     */
    private static ActionTask instance;

    private AppModel engine;
    private AppController controller;
    private ProgressListener progressListener;
    private Account profile;
    private int action;
    private String arg1;
    private String arg2;
    private short okState;
    private short failState;

    // The text shown for the current phase
    private String text;

    public static ActionTask getInstance() {
        if (instance == null) {
            instance = new ActionTask();
        }
        return instance;
    }

    /**
     * Actions: 0 start, 10 register a new profile, 11 log in with the code in arg1, 12 save an
     * edited profile, 20 load the tables, 30 upload the queue, 31 full exchange, 50/51 check the
     * number arg1 (prefix) arg2 (number), 70 exchange contacts. An okState of -1 sets no state.
     */
    public final void init(AppModel engine, AppController controller, ProgressListener progressListener, Account profile,
            int action, String arg1, String arg2, short okState, short failState) {
        this.engine = engine;
        this.controller = controller;
        this.progressListener = progressListener;
        this.profile = profile;
        this.action = action;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.okState = okState;
        this.failState = failState;
        // Cleared so that a first report with newPhase false shows no text left from an earlier
        // task.
        this.text = "";
        // Set on each init so that SyncClient's reports reach this task's listener.
        engine.prefs = this;
    }

    public final void run() {
        try {
            switch (action) {
            case 0:
                engine.run();
                // initialize sets the first state itself, or the error screen (2).
                controller.initialize();
                // Returns before okState and showResult, since the next state is already set.
                return;
            case 10:
                // sync saves the profile once the server has taken it.
                engine.sync(profile, true);
                // Starts over as at launch: the stored profile (now with its record index) is
                // read back and the flags pick the next screen, the login (10).
                controller.initialize();
                return;
            case 11:
                engine.authenticate(profile, arg1);
                break;
            case 12:
                engine.sync(profile, false);
                break;
            case 20:
                controller.loadTables();
                break;
            case 30:
                engine.uploadRecords(profile, true);
                break;
            case 31:
                engine.syncRecords(profile);
                break;
            case 50:
            case 51:
                // No reply contact means the server does not know the number.
                if (engine.checkNumber(profile, arg1, arg2) == null) {
                    fail(AppController.getString2(111));
                    return;
                }
                // The contact is saved later, by the e-mail step (62).
                Contact.setFlag(controller.contact, (byte) 64);
                // Flag 64 (checked) is set and 32 (to check) cleared: flags 32 become 64, and
                // other bits are kept.
                Contact.clearFlag(controller.contact, (byte) 32);
                break;
            case 70:
                engine.syncContacts(profile);
                break;
            default:
                break;
            }
            // A value of -1 leaves the current screen in place.
            if (okState != -1) {
                controller.setState(okState, null);
            }
            // Only the message and contact exchanges report a result, and the state is set before
            // the alert.
            if (action == 30 || action == 31 || action == 70) {
                showResult();
            }
        } catch (StoreException se) {
            // Any StoreException from the actions ends here: the success state is not set and no
            // result is shown.
            fail(se.getMessage());
        }
    }

    /**
     * The error screen (2) shows the text itself; other states get it in an alert.
     */
    private void fail(String message) {
        // State 2 takes the message as its text. Any other state gets a plain setState and an
        // error alert.
        if (failState == 2) {
            controller.setState(failState, message);
        } else {
            controller.setState(failState, null);
            AppController.showError(message, null);
        }
    }

    /**
     * After a message exchange the counts of this run, then the server's pending text. The contact
     * exchange (70) does not touch the counts, so it shows the pending text alone, if any.
     */
    private void showResult() {
        StringBuffer buf = new StringBuffer();
        if (action != 70) {
            String[] values = { Integer.toString(engine.getSentCount()), Integer.toString(engine.getReceivedCount()),
                    engine.getServerVersion(), Integer.toString(engine.getUpdatedCount()),
                    Integer.toString(engine.getConflictCount()), Integer.toString(engine.getChangedInboxCount()),
                    Integer.toString(engine.getChangedSentCount()) };
            buf.append(AppController.formatString(109, values));
        }
        String pending = engine.drainPendingText();
        if (pending.length() > 0) {
            if (buf.length() > 0) {
                buf.append("\n\n");
            }
            buf.append(pending);
        }
        if (buf.length() > 0) {
            AppController.showInfo(buf.toString(), null, false);
        }
    }

    /**
     * Called by SyncClient. `newPhase` true takes the text of `phase`; false keeps the text shown.
     * `total` and `done` count items (0 when not counted) and `step` is 0..10.
     */
    public final void reportProgress(boolean newPhase, int phase, int total, int done, int step) {
        // Without a listener the report is dropped, phase text included.
        if (progressListener == null) {
            return;
        }
        if (newPhase) {
            // Kept in `text`, so reports with newPhase false reuse the last phase's text.
            text = AppController.getString2(phaseText(phase));
        }
        progressListener.reportProgress(phase, total, done, step, text);
    }

    // The IRB_UI index of the text for a SyncClient phase
    private static int phaseText(int phase) {
        // Phases 2..6 and 10 have texts of their own; every other phase shows 176.
        switch (phase) {
        case 2:
            return 177;
        case 3:
            return 178;
        case 4:
            return 179;
        case 5:
            return 180;
        case 6:
            return 181;
        case 10:
            return 190;
        default:
            return 176;
        }
    }
}
