/*
 * Runs the whole user interface of a MIDP application as one state machine. `setState` takes a
 * numeric state, builds or reuses the screen for it and shows it. `commandAction` then sends each
 * command to the handler picked by the current `state`. Handlers check the input, update the
 * shared working objects (`contact`, `group`, `message`, `profile`), call the static `AppModel`
 * engine, and move to the next state. Slow work goes to an `ActionTask` on a new thread, together
 * with a success state and a failure state to return to. `initialize` loads the string table and
 * builds the command objects that every later screen uses.
 */
package unnamed;

import client.Budwire;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class AppController implements CommandListener
{
    /**
     * Set once by the constructor. It is static so that the static alert and screen helpers can
     * reach it.
     */
    static Display display;
    /**
     * The screen that `setState` or `showScreen` showed last. Alerts return to it when dismissed.
     */
    private static Displayable currentScreen;
	
    /**
     * Label of the replacement exit command that `initialize` builds when it fails.
     */
    private static String appTitle;
    /**
     * Comma-separated triples of label, command type and priority. The first list builds 11
     * commands and the second builds 10.
     */
    private static String commandSpecsA;
    private static String commandSpecsB;
    
    /**
     * The current state. It picks the handler in `commandAction`, and `setState` updates it. There
     * are three ranges: 0 to 122 for the menus, contacts, groups and settings; 310 to 318 for
     * composing; 500 and above for message views plus the discard confirmations 1000 and 1001. It
     * starts at -1, which matches no range, so commands are ignored until a real state is set.
     */
    private static short state;
    /**
     * The state that was current before the last `setState` call with a non-zero value. Cases 10,
     * 40, 80, 120 and 502 check it to keep a screen's content when it is re-entered from a known
     * state. 317, 1000 and 1001 use it to go back on Cancel.
     */
    private static short previousState;
    
    /**
     * The last contact or group search text. A call to `setState(81 or 121, null)` reruns this
     * same query.
     */
    private String searchQuery;
    /**
     * True while an existing contact, group or profile is being changed, and false when a new one
     * is being created. It chooses between duplicate rules, form modes and follow-up states.
     */
    private boolean editing = false;
    /**
     * Passed to `listItems` to narrow the message list. It is switched by the Filter and All
     * commands.
     */
    private boolean filterOn = false;
    private boolean sortToggled;
    /**
     * The Vector that the latest list screen was built from. List index i is element i here, so it
     * has to stay in step with `itemList` until a selection is read.
     */
    private Vector results;
    /**
     * Set by `handleTypeMenu` from type-menu index 0, 1, 2 or 3 to 5, 1, 3 or 2. It chooses the
     * compose screens and their checks.
     */
    private byte messageType;
    /**
     * One of 256, 2048, 1024 or 512, chosen from messages-menu items 1 to 4. It sets both the list
     * title and which items `listItems` returns.
     */
    private long filterMask;
    /**
     * All contacts, loaded by state 310. Their order is the order of the contact box on the
     * recipients form and of the sender box on `confirmForm`, and both are read back by index.
     */
    private Vector contacts;
    private Vector groups;
    /**
     * Index of the answer option opened in state 503. It is set by `handleAnswerList`.
     */
    private int selectedIndex;
    private StringBuffer typeTitle;
    /**
     * Set when the working contact, group or message has changes that are not stored. Back then
     * asks for confirmation (1000 or 1001) instead of leaving at once.
     */
    private boolean dirty;
    /**
     * Makes the leading-zero phone warning appear once, so a second OK accepts the same number.
     */
    private boolean phoneWarned;
    private static AppModel engine;
    /**
     * Text added to full dates by `formatDate`. `setTimeSuffix` rebuilds it whenever the profile's
     * time zone is loaded or saved.
     */
    private static String timeSuffix;
    
    /**
     * The contact that is being created, viewed or edited. `handleResultSelect` replaces it with
     * the selected search result.
     */
    public Contact contact;
    private Collection group;
    /**
     * The event that is being composed or viewed. `handleMessageList` replaces it with the
     * selected item, and state 6 clears it for a new compose.
     */
    private Event message;
    /**
     * The stored account. It stays null until `handleFirstRun` builds one when no account was
     * stored.
     */
    private Account profile;
    
    /**
     * The string table that every label comes from. It stays null until `initialize` loads it.
     */
    private static ItemList strings;
    /**
     * Set by `loadTables` only after all five tables have loaded. States 6 and 7 start a
     * background load while it is false.
     */
    private static boolean loaded;
    /**
     * The five text tables used by the compose screens and the table editor. `loadTables` fills
     * them, and state 310 requires all five of them.
     */
    private static ItemList subsTable;
    private static ItemList detailsTable;
    private static ItemList responseTable;
    private static ItemList customTable;
    private static ItemList timeTable;    

    /**
     * Loaded by `initialize`. `iconFor` picks one of them from which contact fields are filled in.
     */
    public Image emailIcon = null;
    public Image mobileIcon = null;
    public Image bothIcon = null;
    
    
    /**
     * Handlers compare commands by identity (`==`), so these exact instances must be the ones
     * added to screens. They are built once in `initialize`, and only the exit command is ever
     * replaced.
     */
    private Command allCommand,
                    backCommand,
                    doneCommand,
                    cancelCommand,
                    confirmCommand,
                    deleteCommand,
                    editCommand,
                    exitCommand,
                    helpCommand,
                    skipCommand,
                    okCommand,
                    filterCommand,
                    decideCommand,
                    selectCommand,
                    optionsCommand,
                    retryCommand,
                    answersCommand,
                    saveCommand,
                    shareCommand,
                    sortCommand,
                    resetCommand;
    
    /**
     * Each menu is built on its first visit and reused after that. Their item indices are
     * hard-wired into the menu handlers.
     */
    private List homeMenu,
                    contactsMenu,
                    messagesMenu,
                    typeMenu,
                    settingsMenu;

    /**
     * Shown during startup and set to null once `initialize` is done with it.
     */
    private Form loadingForm;
    /**
     * Range 0 to 10. `initialize` raises it in steps of two, to 8.
     */
    private Gauge progressGauge;
    private EntryForm profileScreen;
    /**
     * One progress screen shared by every background task that `runInBackground` starts.
     */
    private ProgressListener progressScreen;
    /**
     * One form reused for the confirmation states 20, 21, 317, 504, 1000 and 1001. Its single item
     * at index 0 is replaced each time, and its Cancel and Delete commands stay fixed.
     */
    private Form messageForm;
    /**
     * One text box reused by states 60, 62, 80, 100/101 and 120. Each flow adds its own commands,
     * and the handlers remove them before another flow uses the box.
     */
    private TextBox textBox;
    /**
     * The most recently built form. Handlers read its items by position, so item order in
     * `setState` and the handler that reads it must match.
     */
    private Form currentForm;
    /**
     * Used in two ways: as the sender-choice form of the compose flow (315) and as the decision
     * form built in 501 and shown in 506.
     */
    private Form confirmForm;
    /**
     * The most recently built list. Handlers read its selected index against `results` or a table
     * order.
     */
    private List itemList;
    /**
     * The compose flow screens. State 310 builds them, and they are set to null when the flow is
     * saved or discarded.
     */
    private EntryForm setupForm;
    private ChoiceScreen subjectScreen;
    private ChoiceScreen detailsScreen;
    private MultiChoiceScreen multiChoiceScreen;
    
    
    
    public AppController(MIDlet midlet, AppModel model, String loadingTitle, String loadingText, String exitLabel, String specsA, String specsB)
    {
        // The state fields are static, so the values set here are shared by any code that reads
        // them through the static helpers.
        display = Display.getDisplay(midlet);
        currentScreen = null;
        
        appTitle = exitLabel;
        commandSpecsA = specsA;
        commandSpecsB = specsB;
        
        // Both start at -1, so `commandAction` ignores commands until the first real state is set.
        previousState = -1;
        state = -1;
        editing = false;
        filterOn = false;
        sortToggled = false;
        
        engine = model;
        
        Image splash = null;
        // Both image paths are built by appending to "/" at run time.
        try {
            // A missing splash image is allowed. The form then shows only the text and gauge.
            splash = Image.createImage(new StringBuffer("/").append("Budwire.png").toString());
        } catch (IOException ioe) {
            splash = null;
        }
        
        loadingForm = new Form(loadingTitle);
        if (splash != null)
        {
            loadingForm.append(splash);
        }
        loadingForm.append(loadingText);
        // A non-interactive gauge from 0 to 10. `initialize` sets it to 2, 4, 6 and 8 as it moves
        // through its steps.
        progressGauge = new Gauge("", false, 10, 0);
        loadingForm.append(progressGauge);
        // The loading form is shown before the task starts, so it is on screen while the strings
        // and commands load.
        display.setCurrent(loadingForm);
        
        // Action 0, with no progress screen and no profile yet. The success state is -1 and the
        // failure state is 2, the error screen.
        ActionTask load;
        (load = ActionTask.getInstance()).init(engine, this, null, null, 0, null, null, (short) -1, (short) 2);
        // The task runs on its own thread, so the constructor returns and the display can paint
        // the loading form.
        new Thread(load).start();
    }
    
    
    
    /**
     * Loads icons, strings and commands, then picks the first screen. With no profile, or when
     * not registered, it goes to first-run (38). When not logged in it goes to login (10).
     * Otherwise it goes to the home menu (3). Every failure ends on the error screen (2) with a
     * fresh exit command.
     */
    public final void initialize() throws StoreException
    {
        // The outer try lets icon, string table and account failures from the steps below all end
        // in the one error path at the bottom.
        try
        {
            try
            {
                // The three icons are all-or-nothing: if any one is missing, the load is reported
                // as StoreException code 5.
                emailIcon = Image.createImage(new StringBuffer("/res/images/").append("Email.png").toString());
                mobileIcon = Image.createImage(new StringBuffer("/res/images/").append("Mobile.png").toString());
                bothIcon = Image.createImage(new StringBuffer("/res/images/").append("MobileAndEmail.png").toString());
            } catch (IOException ioe) {
                throw new StoreException(5, null);
            }
            
            // The string table is loaded first because `getString2` returns "" until it exists,
            // and the progress screen built below already needs a label from it.
            strings = engine.loadResource((byte) 2, "IRB_UI", engine.moduleName, false, true);
            progressGauge.setValue(2);
            progressGauge.setValue(4);
            
            // each command is described by three tokens: label, type, priority
            Tokenizer tokens = new Tokenizer(commandSpecsA, ",");
            
            // Tokens are taken strictly in order, so the first list must hold 11 triples (33
            // tokens) and their order decides which label ends up on which command. Only
            // StoreException and OutOfMemoryError are caught below, so a non-numeric type or
            // priority token leaves as NumberFormatException.
            okCommand = new Command((String) tokens.nextElement(), Integer.parseInt((String) tokens.nextElement()), Integer.parseInt((String) tokens.nextElement()));
            skipCommand = new Command((String) tokens.nextElement(), Integer.parseInt((String) tokens.nextElement()), Integer.parseInt((String) tokens.nextElement()));
            saveCommand = new Command((String) tokens.nextElement(), Integer.parseInt((String) tokens.nextElement()), Integer.parseInt((String) tokens.nextElement()));
            retryCommand = new Command((String) tokens.nextElement(), Integer.parseInt((String) tokens.nextElement()), Integer.parseInt((String) tokens.nextElement()));
            optionsCommand = new Command((String) tokens.nextElement(), Integer.parseInt((String) tokens.nextElement()), Integer.parseInt((String) tokens.nextElement()));
            answersCommand = new Command((String) tokens.nextElement(), Integer.parseInt((String) tokens.nextElement()), Integer.parseInt((String) tokens.nextElement()));
            decideCommand = new Command((String) tokens.nextElement(), Integer.parseInt((String) tokens.nextElement()), Integer.parseInt((String) tokens.nextElement()));
            shareCommand = new Command((String) tokens.nextElement(), Integer.parseInt((String) tokens.nextElement()), Integer.parseInt((String) tokens.nextElement()));
            filterCommand = new Command((String) tokens.nextElement(), Integer.parseInt((String) tokens.nextElement()), Integer.parseInt((String) tokens.nextElement()));
            allCommand = new Command((String) tokens.nextElement(), Integer.parseInt((String) tokens.nextElement()), Integer.parseInt((String) tokens.nextElement()));
            doneCommand = new Command((String) tokens.nextElement(), Integer.parseInt((String) tokens.nextElement()), Integer.parseInt((String) tokens.nextElement()));

            // The second list must hold 10 triples (30 tokens), ending with the exit command.
            tokens = new Tokenizer(commandSpecsB, ",");

            selectCommand = new Command((String) tokens.nextElement(), Integer.parseInt((String) tokens.nextElement()), Integer.parseInt((String) tokens.nextElement()));
            editCommand = new Command((String) tokens.nextElement(), Integer.parseInt((String) tokens.nextElement()), Integer.parseInt((String) tokens.nextElement()));
            deleteCommand = new Command((String) tokens.nextElement(), Integer.parseInt((String) tokens.nextElement()), Integer.parseInt((String) tokens.nextElement()));
            cancelCommand = new Command((String) tokens.nextElement(), Integer.parseInt((String) tokens.nextElement()), Integer.parseInt((String) tokens.nextElement()));
            confirmCommand = new Command((String) tokens.nextElement(), Integer.parseInt((String) tokens.nextElement()), Integer.parseInt((String) tokens.nextElement()));
            resetCommand = new Command((String) tokens.nextElement(), Integer.parseInt((String) tokens.nextElement()), Integer.parseInt((String) tokens.nextElement()));
            sortCommand = new Command((String) tokens.nextElement(), Integer.parseInt((String) tokens.nextElement()), Integer.parseInt((String) tokens.nextElement()));
            backCommand = new Command((String) tokens.nextElement(), Integer.parseInt((String) tokens.nextElement()), Integer.parseInt((String) tokens.nextElement()));
            helpCommand = new Command((String) tokens.nextElement(), Integer.parseInt((String) tokens.nextElement()), Integer.parseInt((String) tokens.nextElement()));
            exitCommand = new Command((String) tokens.nextElement(), Integer.parseInt((String) tokens.nextElement()), Integer.parseInt((String) tokens.nextElement()));
            
            progressGauge.setValue(6);
            // Built here, after the string table, because its label is string 103.
            progressScreen = new ProgressListener(engine, this, getString2(103));
            profileScreen = null;
            
            // The form starts with one empty item, so later states can call `set(0, …)` instead of
            // appending.
            messageForm = new Form(null);
            messageForm.append(new StringItem(null, ""));
            messageForm.addCommand(cancelCommand);
            messageForm.addCommand(deleteCommand);
            messageForm.setCommandListener(this);
            
            // The maximum of 10 is temporary: each state that uses the box sets 50 before showing
            // it.
            textBox = new TextBox("", "", 10, TextField.ANY);
            textBox.setCommandListener(this);
            
            // Blank working objects, so state 4 can call `reset()` on them before any contact or
            // group is chosen.
            contact = new Contact("", "", "", "");
            group = new Collection("", null);
            // A blank event, so state 6 can call `clear()` on it before anything has been
            // selected.
            message = new Event(0L, null, (byte) 0, (byte) 0, 0, 0L, null, 0, false, null, 0L, "", (short) 0, (short) 0, null, 0L, 0L, (short) 0, null, null, null, false, false, null, null, null, (byte) -1, null);
            // A null account means none is stored, and that sends the user to first-run (38).
            profile = engine.loadAccount();
            
            progressGauge.setValue(8);
            loadingForm = null;
            
            if (profile == null)
            {
                setState((short) 38, null);
                return;
            }
            else
            {
                // The time suffix is set before any screen can format a full date.
                setTimeSuffix(profile.timeOffset, profile.dst);
                
                if (engine.isRegistered() == false)
                {
                    setState((short) 38, null);
                    return;
                }
                else
                {
                    if (engine.isLoggedIn() == false)
                    {
                        setState((short) 10, null);
                        return;
                    }
                }
                
                setState((short) 3, null);
                return;
            }
        } catch (StoreException se) {
            // The exit command is rebuilt from the constructor's label because the failure may
            // have come before the second command list was parsed, which would leave the old
            // command unset.
            exitCommand = new Command(appTitle, Command.SCREEN, 1);
            setState((short) 2, se.getMessage());
            return;
        } catch (OutOfMemoryError oome) {
            exitCommand = new Command(appTitle, Command.SCREEN, 1);
            // Running out of memory is shown with the message of a StoreException built with code
            // 0.
            setState((short) 2, new StoreException(0, null).getMessage());
            return;
        }
    }
    
    
    
    public final void loadTables() throws StoreException
    {
        // Each table is loaded with a byte code from 3 to 7. `handleTableSelect` passes the same
        // code as `nameKey` for the same table. Progress steps by two per table up to 10. A
        // StoreException from any table leaves `loaded` false, so the next visit to menu 6 or 7
        // tries the whole load again.
        subsTable = engine.loadResource((byte) 3, "IRB_Subs", engine.moduleName, true, true);
        progressScreen.reportProgress(1, 0, 0, 2, getString2(182));
        
        detailsTable = engine.loadResource((byte) 4, "IRB_Dtls", engine.moduleName, true, true);
        progressScreen.reportProgress(1, 0, 0, 4, getString2(182));
        
        responseTable = engine.loadResource((byte) 6, "IRB_Rsp", engine.moduleName, true, true);
        progressScreen.reportProgress(1, 0, 0, 6, getString2(182));
        
        customTable = engine.loadResource((byte) 5, "IRB_Cus", engine.moduleName, true, true);
        progressScreen.reportProgress(1, 0, 0, 8, getString2(182));
        
        timeTable = engine.loadResource((byte) 7, "IRB_Time", engine.moduleName, true, true);
        progressScreen.reportProgress(1, 0, 0, 10, getString2(182));
        
        loaded = true;
    }
    

    
    public static AppModel getEngine()
    {
        // The engine is static, so screens that receive no controller can reach it through this
        // getter.
        return engine;
    }

    

    public static String getString2(int idx)
    {
        // Returns "" before `initialize` has loaded the strings. This covers the constructor and
        // the error path.
        if (strings == null) {
            return "";
        }
        return strings.getValue(idx);
    }
    
    
    
    public static String formatString(int idx, String[] values)
    {
        // Replaces the first "{i}" with `values[i]` for each i in order. Example: the template
        // "Sent {0} of {1}" with values {"3","5"} gives "Sent 3 of 5". A placeholder with no
        // value, or a template that is empty, is left unchanged.
        String str = getString2(idx);
        int x = 0;
        StringBuffer buf;
        
        if (values != null && values.length > 0 && str.length() > 0)
        {
            for (int i = 0; i < values.length; i++)
            {
                // The end of the placeholder is found by skipping three characters after the
                // brace, which is the length of a one-digit placeholder such as "{0}".
                if ((x = str.indexOf(new StringBuffer("{").append(i).append("}").toString())) >= 0)
                {
                    (buf = new StringBuffer()).append(str.substring(0, x)).append(values[i]).append(str.substring(x + 3, str.length()));
                    str = buf.toString();
                }
            }
        }
        
        return str;
    }
    
    

    // turns every "|" into a line break
    private static StringBuffer splitLines(String text)
    {
        // Example: "a|b|c" gives "a\nb\nc" and "a|" gives "a\n". A null or empty input gives an
        // empty buffer.
        StringBuffer buf = new StringBuffer();

        if (text != null && text.length() > 0)
        {
            int start = 0;
            int end = 0;

            // `end` becomes -1 when no "|" is left after `start`, and that ends the loop.
            while (end >= 0)
            {
                if ((end = text.indexOf("|", start)) >= 0)
                {
                    buf.append(text.substring(start, end)).append("\n");
                    start = end + 1;
                }
            }

            // Adds the text after the last "|", or the whole text when it contains no "|".
            if (start < text.length()) {
                buf.append(text.substring(start));
            }
        }
        
        return buf;
    }
    
    
    
    private static String truncate(String text)
    {
        // Cuts names and summaries to at most 40 characters for list rows. The text must not be
        // null.
        if (text.length() > 40) {
            return text.substring(0, 40);
        }
        return text;
    }
    
    
    
    private Image iconFor(Contact entry)
    {
        // A contact with both a phone prefix and a mail label gets the combined icon, and one with
        // only a prefix gets the mobile icon. Every other case gets the email icon, including a
        // contact with neither.
        if (entry.prefix.length() > 0 && entry.label.length() > 0) {
            return bothIcon;
        }
        
        if (entry.prefix.length() > 0) {
            return mobileIcon;
        }
        
        return emailIcon;
    }
    
    
    
    private static void setTimeSuffix(int offset, boolean dst)
    {
        StringBuffer buf;
        
        buf = new StringBuffer();
        // Builds " " + string 187 + the formatted offset. When `dst` is set, " " + string 188 is
        // added.
        buf.append(" ").append(getString2(187));
        
        buf.append(AppModel.formatOffset(offset));
        if (dst) {
            buf.append(" ").append(getString2(188));
        }
        
        // Stored statically and added by `formatDate` to every full date.
        timeSuffix = buf.toString();
    }
    
    
    
    private static String formatDate(Date when, int offset, boolean full)
    {
        if (when == null)
        {
            // A missing date shows as string 108. Callers turn a 0 time into null to reach this.
            return getString2(108);
        }
        
        // The offset in milliseconds is added to the instant before it is split into fields by a
        // Calendar in the device's default zone.
        Date date = new Date(when.getTime() + offset);
        Calendar calendar;
        (calendar = Calendar.getInstance()).setTime(date);
        
        // Converts the 12-hour field to a 24-hour value. 3 PM has HOUR 3, giving 15. Noon has HOUR
        // 0 in the PM, giving 12. Midnight gives "0", which the check below shows as "00".
        String hour = Integer.toString(calendar.get(Calendar.HOUR) + (calendar.get(Calendar.AM_PM) == Calendar.AM ? 0 : 12));
        
        if (hour.equals("24"))
        {
            hour = "12";
        }
        else if (hour.equals("0"))
        {
            hour = "00";
        }
        
        StringBuffer buf = new StringBuffer();
        
        // Full dates start with the year and end with `timeSuffix`. Short ones, used in list rows,
        // give only month/day hour:minute.
        if (full)
        {
            buf.append(calendar.get(Calendar.YEAR)).append("/");
        }
        
        // Month is 0-based in Calendar, hence the +1. Month, day and minute go through
        // `AppModel.formatOffsetPart` with `false`.
        buf.append(AppModel.formatOffsetPart(calendar.get(Calendar.MONTH) + 1, false)).append("/");
        buf.append(AppModel.formatOffsetPart(calendar.get(Calendar.DAY_OF_MONTH), false)).append(" ");
        buf.append(hour).append(":");
        buf.append(AppModel.formatOffsetPart(calendar.get(Calendar.MINUTE), false));
        
        if (full)
        {
            buf.append(timeSuffix);
        }
        
        return buf.toString();
    }
    
    
    
    private static Displayable getCurrentScreen()
    {
        return currentScreen;
    }
    
    
    
    public static void showScreen(Displayable screen)
    {
        // Records the screen so that later alerts return to it, then shows it.
        currentScreen = screen;
        display.setCurrent(screen);
    }    
    
    
    
    /**
     * `currentScreen` is set to the screen that follows the alert, not to the alert itself. The
     * alert is shown through the display's event queue, behind a screen change that `setState`
     * has just asked for, so that the change does not replace it.
     */
    private static void showAlert(final Alert alert, final Displayable next)
    {
        // Because `next` is stored first, showing a new screen afterwards still leaves the alert
        // returning to the screen chosen here.
        currentScreen = next;
        display.callSerially(new Runnable() {
            public void run() {
                display.setCurrent(alert, next);
            }
        });
    }
    
    
    
    private static Alert buildAlert(String title, String text, Image image, AlertType type, boolean timed)
    {
        Alert alert;

        // The text is split at "|" into lines. A timed alert closes after 1700 ms, and an untimed
        // one stays until it is dismissed.
        alert = new Alert(title, splitLines(text).toString(), image, type);
        alert.setTimeout((timed == false) ? Alert.FOREVER : 1700);

        return alert;
    }
    
    
    
    public static void showError(String text, Image image)
    {
        // Untimed, titled with string 125. It returns to `currentScreen`, so a handler that calls
        // `setState` first and then this gets the alert on top of the new screen and back to it
        // afterwards.
        showAlert(buildAlert(getString2(125), text, image, AlertType.ERROR, false), getCurrentScreen());
    }
    
    
    
    public static void showInfo(String text, Image image, boolean timed)
    {
        // Titled with string 126. `timed` chooses between closing after 1700 ms and waiting to be
        // dismissed.
        showAlert(buildAlert(getString2(126), text, image, AlertType.INFO, timed), getCurrentScreen());
    }
    
    
    
    private static void showNotice(String text, Image image)
    {
        // Used for help texts: untimed and titled with string 196.
        showAlert(buildAlert(getString2(196), text, image, AlertType.INFO, false), getCurrentScreen());
    }
    
    
    
    /**
     * Help is shown or hidden on each visit to match the Show help preference. This lets a changed
     * preference take effect on screens that are reused.
     */
    private void setHelpVisible(Displayable screen)
    {
        if (engine.isHelpShown())
        {
            // Adding a command a screen already has does nothing in MIDP, so calling this on every
            // visit does not duplicate Help.
            screen.addCommand(helpCommand);
        }
        else
        {
            screen.removeCommand(helpCommand);
        }
    }

    
    
    /**
     * Builds or picks the screen for `newState` and shows it once, at the end, through
     * `showScreen`. `errorMessage` is the error text for state 2 and the search text for 81 and
     * 121, and it is ignored elsewhere. Several cases call `setState` again (100→101, 310→311,
     * failures back to 4, 6 or 10) and then return, so that this outer call does not show a second
     * screen over the new one.
     */
    public final void setState(short newState, String errorMessage)
    {
        // A state of 0 leaves `state` and `previousState` alone. No case handles 0, so the call
        // only shows `currentScreen` again. The table load started from menus 6 and 7 uses 0 as
        // its success state for this reason.
        if (newState != 0)
        {            
            previousState = state;
            state = newState;
        }
        
        // A value outside the three ranges, such as -1, matches no case and only shows
        // `currentScreen` again. For -1, `state` is still updated first.
        if (newState >= 0 && newState <= 122)
        {
            switch (newState)
            {
                case 2:
                {
                    // The error form gets only the exit command. While in state 2, `commandAction`
                    // quits on any command.
                    currentForm = new Form(getString2(125));
                    currentForm.append(new StringItem(errorMessage, null));
                    currentForm.addCommand(exitCommand);
                    currentForm.setCommandListener(this);
                    currentScreen = currentForm;
                    break;
                }
                    
                case 3:
                {
                    // Built once. Later visits only refresh the titles. `handleHomeMenu` maps
                    // indices 0 to 3 to states 4, 5, 6 and 7, so the append order here is the
                    // menu's meaning.
                    if (homeMenu == null)
                    {
                        homeMenu = new List(getString2(0), Choice.IMPLICIT);
                        homeMenu.append(getString2(1), null);
                        homeMenu.append(getString2(2), null);
                        homeMenu.append(getString2(3), null);
                        homeMenu.append(getString2(4), null);
                        homeMenu.addCommand(exitCommand);
                        homeMenu.setCommandListener(this);
                    }
                    
                    refreshTitles();
                    currentScreen = homeMenu;
                    break;
                }
                    
                case 4:
                {
                    if (contactsMenu == null)
                    {
                        // Index 0 new contact (60), 1 contact search (80), 2 new group (100), 3
                        // group search (120) and 4 background action 70, as mapped in
                        // `handleContactsMenu`.
                        contactsMenu = new List(getString2(1), Choice.IMPLICIT);
                        contactsMenu.append(getString2(5), null);
                        contactsMenu.append(getString2(6), null);
                        contactsMenu.append(getString2(7), null);
                        contactsMenu.append(getString2(8), null);
                        contactsMenu.append(getString2(9), null);
                        contactsMenu.addCommand(backCommand);
                        contactsMenu.setCommandListener(this);
                    }
                    
                    // Coming back to the contacts menu always ends any edit in progress and clears
                    // the working contact and group.
                    editing = false;
                    contact.reset();
                    group.reset();
                    setHelpVisible(contactsMenu);
                    
                    currentScreen = contactsMenu;
                    break;
                }
                    
                case 5:
                {
                    if (messagesMenu == null)
                    {
                        // Index 0 runs background action 31. Items 1 to 4 open the list with
                        // filter masks 256, 2048, 1024 and 512, and `refreshStats` rewrites their
                        // labels on each visit.
                        messagesMenu = new List(getString2(2), Choice.IMPLICIT);
                        messagesMenu.append(getString2(9), null);
                        messagesMenu.append(getString2(10), null);
                        messagesMenu.append(getString2(11), null);
                        messagesMenu.append(getString2(12), null);
                        messagesMenu.append(getString2(13), null);
                        messagesMenu.addCommand(backCommand);
                        messagesMenu.setCommandListener(this);
                    }
                    
                    refreshTitles();
                    refreshStats();
                    setHelpVisible(messagesMenu);
                    
                    currentScreen = messagesMenu;
                    break;
                }
                    
                case 6:
                {
                    if (typeMenu == null)
                    {
                        // `handleTypeMenu` maps indices 0 to 3 to message types 5, 1, 3 and 2 and
                        // uses each item's string as the flow title.
                        typeMenu = new List(getString2(3), Choice.IMPLICIT);
                        typeMenu.append(getString2(14), null);
                        typeMenu.append(getString2(15), null);
                        typeMenu.append(getString2(16), null);
                        typeMenu.append(getString2(17), null);
                        typeMenu.addCommand(backCommand);
                        typeMenu.setCommandListener(this);
                    }
                    
                    // Clears the shared event so that each compose starts from a blank message.
                    message.clear();
                    refreshTitles();
                    
                    setHelpVisible(typeMenu);
                    currentScreen = typeMenu;
                    
                    // The compose flow in 310 needs the five tables. The menu is shown and
                    // recorded as `currentScreen` first, then action 20 loads them with success
                    // state 0 (stay on this menu) and failure state 2. The return skips the final
                    // `showScreen`, which would otherwise cover the progress screen.
                    if (loaded == false)
                    {
                        showScreen(currentScreen);
                        
                        ActionTask load;
                        (load = ActionTask.getInstance()).init(engine, this, progressScreen, null, 20, null, null, (short) 0, (short) 2);
                        runInBackground(load, "", getString2(182), false);
                        return;
                    }
                    break;
                }
                    
                case 7:
                {
                    if (settingsMenu == null)
                    {
                        // Index 0 edits the profile (40), 1 preferences (42), 2 the table list
                        // (43) and 3 the time zone (41). Items 0 and 3 set `editing` first.
                        settingsMenu = new List(getString2(4), Choice.IMPLICIT);
                        settingsMenu.append(getString2(19), null);
                        settingsMenu.append(getString2(20), null);
                        settingsMenu.append(getString2(21), null);
                        settingsMenu.append(getString2(22), null);
                        settingsMenu.addCommand(backCommand);
                        settingsMenu.setCommandListener(this);
                    }
                    
                    setHelpVisible(settingsMenu);
                    
                    currentScreen = settingsMenu;
                    
                    // Same load as state 6, because the table list (43) reads the descriptions of
                    // the tables.
                    if (loaded == false)
                    {
                        showScreen(currentScreen);
                        
                        ActionTask load;
                        (load = ActionTask.getInstance()).init(engine, this, progressScreen, null, 20, null, null, (short) 0, (short) 2);
                        runInBackground(load, "", getString2(182), false);
                        return;
                    }
                    break;
                }
                    
                case 10:
                {
                    // `previousState` is 10 only when this state is entered while it is already
                    // current, such as the login task's failure state 10 after a rejected code.
                    // The form with the typed text is then kept rather than rebuilt.
                    if (previousState != 10)
                    {
                        currentForm = new Form(getString2(154));
                        
                        // A verified profile shows its stored address in a 20-character field, and
                        // `handleLogin` takes a code from it. Otherwise an empty 10-character
                        // field takes the code directly.
                        if (profile.verified)
                        {
                            currentForm.append(new TextField(getString2(155), profile.address, 20, (TextField.ANY | TextField.NON_PREDICTIVE)));
                        }
                        else
                        {
                            currentForm.append(new TextField(getString2(158), "", 10, TextField.ANY));
                        }
                        
                        currentForm.addCommand(exitCommand);
                        currentForm.addCommand(saveCommand);
                        currentForm.addCommand(retryCommand);
                        currentForm.setCommandListener(this);
                    }
                    
                    currentScreen = currentForm;
                    break;
                }
                    
                case 20:
                {
                    // Contact delete confirmation. The form's fixed Cancel and Delete commands are
                    // handled in `handleConfirm`.
                    messageForm.setTitle(getString2(170));
                    messageForm.set(0, new StringItem(null, getString2(119)));
                    currentScreen = messageForm;
                    break;
                }
                    
                case 21:
                {
                    // Group delete confirmation, handled in `handleConfirm` like state 20.
                    messageForm.setTitle(getString2(171));
                    messageForm.set(0, new StringItem(null, getString2(119)));
                    currentScreen = messageForm;
                    break;
                }
                    
                case 38:
                {
                    currentForm = new Form(getString2(192));
                    
                    // The welcome text is split at "|" into lines and used as the item's label.
                    StringBuffer buf = splitLines(getString2(193));
                    currentForm.append(new StringItem(buf.toString(), null));
                    currentForm.addCommand(okCommand);
                    currentForm.addCommand(exitCommand);
                    currentForm.setCommandListener(this);
                    
                    currentScreen = currentForm;
                    break;
                }
                    
                case 40:
                {
                    // Re-entry while already in 40, as when the save task started by
                    // `handleProfileEdit` fails with failure state 40, keeps the existing form and
                    // what was typed.
                    if (previousState != 40)
                    {
                        if (editing == false)
                        {
                            // New mode (0) edits the in-memory profile and continues with OK. Edit
                            // mode (1) first reloads the stored account, so unsaved changes from
                            // an earlier visit are dropped, and finishes with Save. A failed
                            // reload keeps the current profile.
                            profileScreen = new EntryForm(engine, (byte) 0, getString2(101), profile, backCommand, exitCommand, okCommand);
                        }
                        else
                        {
                            try {
                                profile = engine.loadAccount();
                            } catch (StoreException e) {}
                            
                            profileScreen = new EntryForm(engine, (byte) 1, getString2(30), profile, backCommand, exitCommand, saveCommand);
                        }
                        
                        profileScreen.setCommandListener(this);
                    }
                    
                    currentScreen = profileScreen;
                    break;
                }
                    
                case 41:
                {
                    if (editing)
                    {
                        try {
                            profile = engine.loadAccount();
                        } catch (StoreException e) {}
                    }
                        
                    // Item 0 is the daylight-saving box and item 1 the time zone box.
                    // `handleTimezone` reads them at those positions.
                    currentForm = new Form(getString2(22));
                    
                    ChoiceGroup dstBox;
                    (dstBox = new ChoiceGroup(getString2(184), Choice.EXCLUSIVE)).append(getString2(185), null);
                    dstBox.append(getString2(186), null);
                    currentForm.append(dstBox);
                    
                    ChoiceGroup timezoneBox;
                    (timezoneBox = new ChoiceGroup(getString2(183), Choice.EXCLUSIVE)).append("GMT-12:00", null);
                    timezoneBox.append("GMT-11:00", null);
                    timezoneBox.append("GMT-10:00", null);
                    timezoneBox.append("GMT-09:00", null);
                    timezoneBox.append("GMT-08:00", null);
                    timezoneBox.append("GMT-07:00", null);
                    timezoneBox.append("GMT-06:00", null);
                    timezoneBox.append("GMT-05:00", null);
                    timezoneBox.append("GMT-04:00", null);
                    timezoneBox.append("GMT-03:30", null);
                    timezoneBox.append("GMT-03:00", null);
                    timezoneBox.append("GMT-02:00", null);
                    timezoneBox.append("GMT-01:00", null);
                    timezoneBox.append("GMT+00:00", null);
                    timezoneBox.append("GMT+01:00", null);
                    timezoneBox.append("GMT+02:00", null);
                    timezoneBox.append("GMT+03:00", null);
                    timezoneBox.append("GMT+03:30", null);
                    timezoneBox.append("GMT+04:00", null);
                    timezoneBox.append("GMT+04:30", null);
                    timezoneBox.append("GMT+05:00", null);
                    timezoneBox.append("GMT+05:30", null);
                    timezoneBox.append("GMT+05:45", null);
                    timezoneBox.append("GMT+06:00", null);
                    timezoneBox.append("GMT+06:30", null);
                    timezoneBox.append("GMT+07:00", null);
                    timezoneBox.append("GMT+08:00", null);
                    timezoneBox.append("GMT+09:00", null);
                    timezoneBox.append("GMT+09:30", null);
                    timezoneBox.append("GMT+10:00", null);
                    timezoneBox.append("GMT+11:00", null);
                    timezoneBox.append("GMT+12:00", null);
                    timezoneBox.append("GMT+13:00", null);
                    currentForm.append(timezoneBox);
                    
                    // Index 0 means no daylight saving and 1 means daylight saving, as read back
                    // in `handleTimezone`.
                    dstBox.setSelectedIndex((profile.dst == false)? 0 : 1, true);
                    
                    // offsets are in milliseconds
                    switch (profile.timeOffset)
                    {
                        // Each offset maps to the entry with the same hours. For example,
                        // -12600000 ms is -3.5 hours, which is index 9, "GMT-03:30".
                        case -43200000:
                            timezoneBox.setSelectedIndex(0, true);
                            break;
                        case -39600000:
                            timezoneBox.setSelectedIndex(1, true);
                            break;
                        case -36000000:
                            timezoneBox.setSelectedIndex(2, true);
                            break;
                        case -32400000:
                            timezoneBox.setSelectedIndex(3, true);
                            break;
                        case -28800000:
                            timezoneBox.setSelectedIndex(4, true);
                            break;
                        case -25200000:
                            timezoneBox.setSelectedIndex(5, true);
                            break;
                        case -21600000:
                            timezoneBox.setSelectedIndex(6, true);
                            break;
                        case -18000000:
                            timezoneBox.setSelectedIndex(7, true);
                            break;
                        case -14400000:
                            timezoneBox.setSelectedIndex(8, true);
                            break;
                        case -12600000:
                            timezoneBox.setSelectedIndex(9, true);
                            break;
                        case -10800000:
                            timezoneBox.setSelectedIndex(10, true);
                            break;
                        case -7200000:
                            timezoneBox.setSelectedIndex(11, true);
                            break;
                        case -3600000:
                            timezoneBox.setSelectedIndex(12, true);
                            break;
                        case 0:
                            timezoneBox.setSelectedIndex(13, true);
                            break;
                        case 3600000:
                            timezoneBox.setSelectedIndex(14, true);
                            break;
                        case 7200000:
                            timezoneBox.setSelectedIndex(15, true);
                            break;
                        case 10800000:
                            timezoneBox.setSelectedIndex(16, true);
                            break;
                        case 12600000:
                            timezoneBox.setSelectedIndex(17, true);
                            break;
                        case 14400000:
                            timezoneBox.setSelectedIndex(18, true);
                            break;
                        case 16200000:
                            timezoneBox.setSelectedIndex(19, true);
                            break;
                        case 18000000:
                            timezoneBox.setSelectedIndex(20, true);
                            break;
                        // 19800000 ms is 5.5 hours, which is index 21, "GMT+05:30". The next case,
                        // 20700000 ms, is 5.75 hours, "GMT+05:45".
                        case 19800000:
                            timezoneBox.setSelectedIndex(21, true);
                            break;
                        case 20700000:
                            timezoneBox.setSelectedIndex(22, true);
                            break;
                        case 21600000:
                            timezoneBox.setSelectedIndex(23, true);
                            break;
                        case 23400000:
                            timezoneBox.setSelectedIndex(24, true);
                            break;
                        case 25200000:
                            timezoneBox.setSelectedIndex(25, true);
                            break;
                        case 28800000:
                            timezoneBox.setSelectedIndex(26, true);
                            break;
                        case 32400000:
                            timezoneBox.setSelectedIndex(27, true);
                            break;
                        case 34200000:
                            timezoneBox.setSelectedIndex(28, true);
                            break;
                        case 36000000:
                            timezoneBox.setSelectedIndex(29, true);
                            break;
                        case 39600000:
                            timezoneBox.setSelectedIndex(30, true);
                            break;
                        case 43200000:
                            timezoneBox.setSelectedIndex(31, true);
                            break;
                        case 46800000:
                            timezoneBox.setSelectedIndex(32, true);
                            break;
                        // An offset that is not in the list shows as "GMT+00:00". Saving from this
                        // form without a change then stores 0.
                        default:
                            timezoneBox.setSelectedIndex(13, true);
                            break;
                    }
                    
                    currentForm.addCommand(backCommand);
                    currentForm.addCommand(saveCommand);
                    currentForm.setCommandListener(this);
                    
                    currentScreen = currentForm;
                    break;
                }
                    
                case 42:
                {
                    // Item 0 is the text, item 1 the send-at-once box and item 2 the help box.
                    // `handlePreferences` reads items 1 and 2 by position.
                    currentForm = new Form(getString2(20));
                    currentForm.append(getString2(26));
                    
                    ChoiceGroup sendAtOnceBox;
                    sendAtOnceBox = new ChoiceGroup("", Choice.MULTIPLE);
                    sendAtOnceBox.append(getString2(27), null);
                    sendAtOnceBox.setSelectedIndex(0, engine.isSendAtOnce());
                    currentForm.append(sendAtOnceBox);
                    
                    ChoiceGroup helpBox;
                    helpBox = new ChoiceGroup("", Choice.MULTIPLE);
                    helpBox.append(getString2(195), null);
                    helpBox.setSelectedIndex(0, engine.isHelpShown());
                    currentForm.append(helpBox);
                    
                    currentForm.addCommand(backCommand);
                    currentForm.addCommand(saveCommand);
                    setHelpVisible(currentForm);
                    currentForm.setCommandListener(this);
                    
                    currentScreen = currentForm;
                    break;
                }
                
                case 43:
                {
                    // The list order is subs, details, time, response, custom. `handleTableSelect`
                    // maps the same indices to table codes 3, 4, 7, 6 and 5.
                    itemList = new List(getString2(21), Choice.IMPLICIT);
                    itemList.append(subsTable.description, null);
                    itemList.append(detailsTable.description, null);
                    itemList.append(timeTable.description, null);
                    itemList.append(responseTable.description, null);
                    itemList.append(customTable.description, null);
                    itemList.addCommand(backCommand);
                    setHelpVisible(itemList);
                    itemList.setCommandListener(this);
                    
                    currentScreen = itemList;
                    break;
                }
                    
                case 60:
                {
                    // Name entry for the working contact. The Back and OK added here are removed
                    // by `handleNameEntry` before it leaves.
                    textBox.setTitle(getString2(42));
                    textBox.setString(contact.name);
                    textBox.setMaxSize(50);
                    textBox.addCommand(backCommand);
                    textBox.addCommand(okCommand);
                    
                    currentScreen = textBox;
                    break;
                }
                    
                case 61:
                {
                    currentForm = new Form(getString2(34));
                    
                    // Item 0 is the country prefix (3 digits, labelled with a trailing " +") and
                    // item 1 the number (15 digits). `handleContactEdit` reads them by these
                    // positions.
                    currentForm.append(new TextField(new StringBuffer().append(getString2(33)).append(" +").toString(), contact.prefix, 3, TextField.PHONENUMBER));
                    currentForm.append(new TextField(getString2(34), contact.number, 15, TextField.PHONENUMBER));
                    
                    ChoiceGroup pin = null;
                    pin = new ChoiceGroup("", Choice.MULTIPLE);
                    pin.append(getString2(189), null);
                    // The forced-check box is unticked on every visit, so a forced check has to be
                    // chosen each time.
                    pin.setSelectedIndex(0, false);
                    currentForm.append(pin);
                    
                    currentForm.addCommand(backCommand);
                    currentForm.addCommand(okCommand);
                    currentForm.setCommandListener(this);
                    
                    currentScreen = currentForm;
                    break;
                }
                    
                case 62:
                {
                    // Mail label entry, at most 50 characters. `handleMailEdit` removes all three
                    // commands when it leaves.
                    textBox.setTitle(getString2(43));
                    textBox.setString(contact.label);
                    textBox.setMaxSize(50);
                    textBox.addCommand(backCommand);
                    textBox.addCommand(saveCommand);
                    textBox.addCommand(cancelCommand);
                    
                    currentScreen = textBox;
                    break;
                }
                 
                case 80:
                {
                    // When coming back from the result list (81), the title and typed query are
                    // kept, so the search can be edited and run again.
                    if (previousState != 81)
                    {
                        textBox.setTitle(getString2(44));
                        textBox.setString("");
                        textBox.setMaxSize(50);
                    }
                    
                    textBox.addCommand(backCommand);
                    textBox.addCommand(okCommand);
                    
                    currentScreen = textBox;
                    break;
                }
                    
                case 81:
                {
                    try
                    {
                        // A null argument keeps the previous `searchQuery`. Back from the detail
                        // (82) and the return after a delete (20) therefore rerun the same search.
                        if (errorMessage != null)
                        {
                            searchQuery = errorMessage;
                        }
                        results = engine.listContacts(searchQuery, false, true);
                    }
                    catch (StoreException e)
                    {
                        setState((short) 4, null);
                        showError(e.getMessage(), null);
                        return;
                    }
                    
                    // A null result means nothing matched. After a delete (coming from 20), it
                    // returns to the contacts menu. Otherwise it goes back to the search box with a
                    // notice.
                    if (results == null)
                    {
                        if (previousState == 20)
                        {
                            setState((short) 4, null);
                            return;
                        }
                                
                        setState((short) 80, null);
                        showInfo(getString2(133), null, false);
                        return;
                    }
                    
                    // Rows are appended in `results` order, so `handleResultSelect` can use the
                    // selected index directly as the element index.
                    itemList = new List(getString2(45), Choice.IMPLICIT);
                    for (int i = 0; i < results.size(); i++)
                    {
                        Contact entry = (Contact) results.elementAt(i); 
                        itemList.append(entry.name, iconFor(entry));
                    }
                    
                    itemList.addCommand(backCommand);
                    itemList.addCommand(cancelCommand);
                    itemList.setCommandListener(this);
                    
                    currentScreen = itemList;
                    break;
                }
                    
                case 82:
                {
                    currentForm = new Form(getString2(41));
                    
                    StringBuffer buf = new StringBuffer();
                    // The detail text is the name, the formatted phone and, if set, the mail
                    // label, each on its own line.
                    buf.append(contact.name).append(":\n");
                    buf.append(contact.formatPhone());
                    
                    if (contact.label.length() > 0)
                    {
                        buf.append("\n").append(contact.label);
                    }
                    
                    currentForm.append(iconFor(contact));
                    currentForm.append(new StringItem(null, buf.toString()));
                    currentForm.addCommand(backCommand);
                    currentForm.addCommand(editCommand);
                    currentForm.addCommand(deleteCommand);
                    currentForm.addCommand(cancelCommand);
                    currentForm.setCommandListener(this);
                    
                    currentScreen = currentForm;
                    break;
                }
                    
                case 100:
                {
                    try {
                        // An empty query lists every contact, because all of them can be group
                        // members.
                        results = engine.listContacts("", false, true);
                    } catch (StoreException e) {
                        setState((short) 4, null);
                        showError(e.getMessage(), null);
                        return;
                    }
                    
                    // With no contacts a group cannot be built, so it returns to the contacts menu.
                    if (results == null)
                    {
                        setState((short) 4, null);
                        showInfo(getString2(132), null, true);
                        return;
                    }
                        
                    // The name box is prepared here but shown in 101, and the member list is shown
                    // in 102. `handleGroupName` moves from one to the other.
                    textBox.setTitle(getString2(48));
                    textBox.setString(group.text);
                    textBox.setMaxSize(50);
                    textBox.addCommand(backCommand);
                    textBox.addCommand(okCommand);
                    
                    itemList = new List(getString2(49), Choice.MULTIPLE);
                    for (int i = 0; i < results.size(); i++)
                    {
                        Contact entry = (Contact) results.elementAt(i); 
                        int index = itemList.append(entry.name, iconFor(entry));
                        
                        // When editing, contacts whose `rowId` is already among the group's
                        // children start selected.
                        if (editing && group.hasChild(new Integer(entry.rowId)))
                        {
                            itemList.setSelectedIndex(index, true);
                        }
                    }
                    
                    itemList.addCommand(backCommand);
                    itemList.addCommand(saveCommand);
                    itemList.addCommand(cancelCommand);
                    itemList.setCommandListener(this);
                    
                    // Moves straight on to 101, so `state` becomes 101 with `previousState` 100.
                    // The return keeps this call from showing a screen as well.
                    setState((short) 101, null);
                    return;
                }
            
                case 101:
                    currentScreen = textBox;
                    break;
                    
                case 102:
                    currentScreen = itemList;
                    break;
                    
                case 120:
                {
                    // Same as state 80: coming back from the group results (121) keeps the typed
                    // query.
                    if (previousState != 121)
                    {
                        textBox.setTitle(getString2(50));
                        textBox.setString("");
                        textBox.setMaxSize(50);
                    }
                    
                    textBox.addCommand(backCommand);
                    textBox.addCommand(okCommand);
                    
                    currentScreen = textBox;
                    break;
                }
                    
                case 121:
                {
                    try
                    {
                        if (errorMessage != null)
                        {
                            searchQuery = errorMessage;
                        }
                        // Null results mean no group matched. The block below treats the return
                        // after a group delete (21) separately.
                        results = engine.listGroups(searchQuery);
                    }
                    catch (StoreException e)
                    {
                        setState((short) 4, null);
                        showError(e.getMessage(), null);
                        return;
                    }
                    
                    if (results == null)
                    {
                        if (previousState == 21)
                        {
                            setState((short) 4, null);
                            return;
                        }
                                
                        setState((short) 120, null);
                        showInfo(getString2(133), null, false);
                        return;
                    }
                    
                    // Only group names are listed, in `results` order, so the selected index picks
                    // the group.
                    itemList = new List(getString2(51), Choice.IMPLICIT);
                    for (int i = 0; i < results.size(); i++)
                    {
                        itemList.append(((Collection) results.elementAt(i)).text, null); 
                    }
                    
                    itemList.addCommand(backCommand);
                    itemList.addCommand(cancelCommand);
                    itemList.setCommandListener(this);
                    
                    currentScreen = itemList;
                    break;
                }
                    
                case 122:
                {
                    currentForm = new Form(getString2(47));
                    
                    StringBuffer buf = new StringBuffer();
                    // The group name comes first, followed by each member with its icon.
                    buf.append(group.text).append(":\n");
                    currentForm.append(buf.toString());
                    
                    Vector childIds = group.childIds;
                    
                    // A group with no child list shows string 134 instead of members.
                    if (childIds == null)
                    {
                        currentForm.append(getString2(134));
                    }
                    else
                    {
                        Enumeration children = childIds.elements();
                        
                        while (children.hasMoreElements())
                        {
                            try
                            {
                                // A member that cannot be fetched is skipped, so the shown list
                                // can be shorter than `childIds`.
                                Contact member = engine.getContact((Integer) children.nextElement());
                                currentForm.append(iconFor(member));
                                currentForm.append(new StringItem(null, new StringBuffer().append(truncate(member.name)).append("\n").toString()));
                            }
                            catch (StoreException e) { }
                        }
                    }
                    
                    currentForm.addCommand(backCommand);
                    currentForm.addCommand(editCommand);
                    currentForm.addCommand(deleteCommand);
                    currentForm.addCommand(cancelCommand);
                    currentForm.setCommandListener(this);
                    
                    currentScreen = currentForm;
                    break;
                }

                default:
                    break;
            }
        }
        else if (newState >= 310 && newState <= 318)
        {
            switch (newState)
            {
                case 310:
                {
                    // All five tables are needed to compose. If any table is missing, logged in is
                    // cleared and the user is sent to the login screen (10).
                    if (subsTable == null || detailsTable == null || customTable == null || timeTable == null || responseTable == null)
                    {
                        try
                        {
                            engine.setLoggedIn(false);
                        }
                        catch (StoreException e) {}
                        
                        setState((short) 10, null);
                        showError(getString2(151), null);
                        return;
                    }
                    
                    // The type is stamped before the screens are built. `saveEntry` sets it again
                    // from `messageType` when storing.
                    message.type = messageType;
                    
                    try {
                        // A compose needs at least one contact. With none, it returns to the type
                        // menu with the timed notice 121. Groups may be null, and then the form
                        // gets no group box.
                        contacts = engine.listContacts("", false, true);
                    } catch (StoreException e) {
                        setState((short) 6, null);
                        showError(e.getMessage(), null);
                        return;
                    }
                    
                    if (contacts == null)
                    {
                        setState((short) 6, null);
                        showInfo(getString2(121), null, true);
                        return;
                    }
                    
                    try {
                        groups = engine.listGroups("");
                    } catch (StoreException e) {
                        setState((short) 6, null);
                        showError(e.getMessage(), null);
                        return;
                    }
                    
                    // Every compose screen title starts with `typeTitle`, which already ends in a
                    // space.
                    currentForm = new Form(new StringBuffer().append(typeTitle.toString()).append(getString2(53)).toString());
                    currentForm.setCommandListener(this);
                    
                    // Type 5 has no scope box. When the box is present it is item 0, which shifts
                    // the group and contact boxes by one. `handleRecipients` uses `first` to
                    // allow for this.
                    if (messageType != 5)
                    {
                        ChoiceGroup scopeBox;
                        (scopeBox = new ChoiceGroup("", Choice.MULTIPLE)).append(getString2(54), null);
                        scopeBox.setSelectedIndex(0, true);
                        currentForm.append(scopeBox);
                    }
                    
                    if (groups != null)
                    {
                        ChoiceGroup groupBox = new ChoiceGroup(getString2(55), Choice.MULTIPLE);
                        
                        for (int i = 0; i < groups.size(); i++)
                        {
                            groupBox.append(truncate(((Collection) groups.elementAt(i)).text), null);
                        }
                        
                        currentForm.append(groupBox);
                    }
                    
                    if (contacts != null)
                    {
                        ChoiceGroup contactBox = new ChoiceGroup(getString2(56), Choice.MULTIPLE);
                        
                        for (int i = 0; i < contacts.size(); i++)
                        {
                            Contact entry = (Contact) contacts.elementAt(i);
                            contactBox.append(truncate(entry.name), iconFor(entry));
                        }
                        
                        currentForm.append(contactBox);
                    }
                    
                    setHelpVisible(currentForm);
                    currentForm.addCommand(backCommand);
                    currentForm.addCommand(okCommand);
                    
                    // There is one setup form per type: 2, 3 and 1 each have their own, and the
                    // last branch covers 5. All of them receive the profile offset adjusted by
                    // `adjustForDst`. Only the last branch switches the form to time mode.
                    if (messageType == 2)
                    {
                        setupForm = new EntryForm(new StringBuffer().append(typeTitle.toString()).append(getString2(57)).toString(), true, true, false, true, false, null, getString2(61), true, 0, true, getString2(63), engine.adjustForDst(profile.timeOffset, profile.dst));
                    }
                    else if (messageType == 3)
                    {
                        setupForm = new EntryForm(new StringBuffer().append(typeTitle.toString()).append(getString2(57)).toString(), true, true, true, false, false, null, getString2(62), false, 0, false, null, engine.adjustForDst(profile.timeOffset, profile.dst));
                    }
                    else if (messageType == 1)
                    {
                        setupForm = new EntryForm(new StringBuffer().append(typeTitle.toString()).append(getString2(57)).toString(), false, false, false, true, true, getString2(60), getString2(61), true, 0, false, null, engine.adjustForDst(profile.timeOffset, profile.dst));
                    }
                    else
                    {
                        setupForm = new EntryForm(new StringBuffer().append(typeTitle.toString()).append(getString2(166)).toString(), false, false, false, false, true, getString2(167), getString2(61), false, 0, false, null, engine.adjustForDst(profile.timeOffset, profile.dst));
                        setupForm.setTimeMode(true);
                    }
                    
                    setHelpVisible(setupForm);
                    setupForm.setCommandListener(this);
                    setupForm.addCommand(backCommand);
                    setupForm.addCommand(okCommand);
                    
                    // This order decides which table each numbered command opens: priority 120 + i
                    // opens `subjectTables[i]`.
                    ItemList[] subjectTables = {subsTable, customTable, timeTable, detailsTable, responseTable};
                    
                    if (messageType == 5)
                    {
                        // Type 5 limits the subject by `engine.sessionLimit` where the others use
                        // 100. Type 5 saves or discards from this screen. The other types continue
                        // with OK.
                        subjectScreen = new ChoiceScreen(this, getString2(168), "", engine.sessionLimit, null, subjectTables, 0, selectCommand);
                        subjectScreen.addCommand(saveCommand);
                        subjectScreen.addCommand(deleteCommand);
                    }
                    else
                    {
                        subjectScreen = new ChoiceScreen(this, new StringBuffer().append(typeTitle.toString()).append(getString2(65)).toString(), "", 100, null, subjectTables, 0, selectCommand);
                        subjectScreen.addCommand(okCommand);
                    }
                    
                    // one command per table; its priority minus 120 is the table index
                    if (subjectTables.length > 1)
                    {
                        for (int i = 0; i < subjectTables.length; i++)
                        {
                            // With five tables the priorities are 120 to 124. The handlers
                            // subtract 120 to get back the table index.
                            subjectScreen.addCommand(new Command(subjectTables[i].description, Command.SCREEN, 120 + i));
                        }
                    }
                    
                    setHelpVisible(subjectScreen);
                    subjectScreen.addCommand(doneCommand);
                    subjectScreen.setCommandListener(this);
                    
                    // The second screen uses a different table order, so the same priority opens a
                    // different table here than in `subjectTables`.
                    ItemList[] detailsTables = {detailsTable, customTable, timeTable, subsTable, responseTable};
                    
                    // The details text is limited to 450 where the subject is limited to 100.
                    detailsScreen = new ChoiceScreen(this, new StringBuffer().append(typeTitle.toString()).append(getString2(66)).toString(), "", 450, null, detailsTables, 0, selectCommand);
                    setHelpVisible(detailsScreen);
                    detailsScreen.addCommand(doneCommand);
                    
                    if (detailsTables.length > 1)
                    {
                        for (int i = 0; i < detailsTables.length; i++)
                        {
                            detailsScreen.addCommand(new Command(detailsTables[i].description, Command.SCREEN, 120 + i));
                        }
                    }
                    
                    detailsScreen.setCommandListener(this);
                    
                    confirmForm = new Form(new StringBuffer().append(typeTitle.toString()).append(getString2(67)).toString());
                    confirmForm.setCommandListener(this);
                    
                    ChoiceGroup senderBox = new ChoiceGroup("", Choice.EXCLUSIVE);
                    // The sender box lists every contact in `contacts` order. `saveEntry` reads
                    // the selected index against that same Vector.
                    for (int i = 0; i < contacts.size(); i++)
                    {
                        senderBox.append(truncate(((Contact) contacts.elementAt(i)).name), null);
                    }
                    confirmForm.append(senderBox);
                    confirmForm.addCommand(backCommand);
                    confirmForm.addCommand(okCommand);
                    
                    // The answer-options screen exists only for types 2 and 3, which are the only
                    // types that can reach state 316.
                    if (messageType == 2 || messageType == 3)
                    {
                        ItemList[] optionTables = {responseTable, customTable, timeTable, subsTable, detailsTable};
                        multiChoiceScreen = new MultiChoiceScreen(this, new StringBuffer().append(typeTitle.toString()).append(getString2(68)).toString(), 10, getString2(69), optionTables, 0, selectCommand, getString2(71), getString2(70), confirmCommand, skipCommand);
                        setHelpVisible(multiChoiceScreen);
                        multiChoiceScreen.addCommand(doneCommand);
                        multiChoiceScreen.addCommand(saveCommand);
                        multiChoiceScreen.addCommand(deleteCommand);
                        multiChoiceScreen.setCommandListener(this);
                    }
                    
                    // Moves straight on to the recipients form (311). The return prevents a second
                    // show.
                    setState((short) 311, null);
                    return;
                }
                    
                // States 311 to 316 only show screens built in 310, so moving back and forth
                // within the flow keeps what was entered.
                case 311:
                    currentScreen = currentForm;
                    break;
                    
                case 312:
                    currentScreen = setupForm;
                    break;
                    
                case 313:
                    currentScreen = subjectScreen;
                    break;
                    
                case 314:
                    currentScreen = detailsScreen;
                    break;
                
                case 315:
                    currentScreen = confirmForm;
                    break;
                
                case 316:
                    currentScreen = multiChoiceScreen;
                    break;
                
                case 317:
                {
                    // Discard confirmation for the compose flow, reached by Delete on the subject,
                    // details or options screen.
                    messageForm.setTitle(getString2(172));
                    String text = splitLines(getString2(175)).toString();
                    messageForm.set(0, new StringItem(null, text));
                    currentScreen = messageForm;
                    break;
                }

                default:
                    break;
            }
        }
        else if (newState >= 500)
        {            
            switch (newState)
            {
                case 500:
                {
                    StringBuffer title = new StringBuffer();
                    
                    // The title comes from the first mask bit found, checked in the order 256,
                    // 2048, 1024, 512. String 107 is added when filtered and string 102 otherwise.
                    if (Event.hasBits(filterMask, 256L))
                    {
                        title.append(getString2(10));
                    }
                    else if (Event.hasBits(filterMask, 2048L))
                    {
                        title.append(getString2(11));
                    }
                    else if (Event.hasBits(filterMask, 1024L))
                    {
                        title.append(getString2(12));
                    }
                    else if (Event.hasBits(filterMask, 512L))
                    {
                        title.append(getString2(13));
                    }
                    
                    if (filterOn)
                    {
                        title.append(" - ").append(getString2(107));
                    }
                    else
                    {
                        title.append(" - ").append(getString2(102));
                    }
                    
                    itemList = new List(title.toString(), Choice.IMPLICIT);
                    
                    try {
                        // A store error leaves the list empty rather than showing an alert.
                        results = engine.listItems(filterMask, filterOn, sortToggled);
                    } catch (StoreException e) { results = null; }

                    if (results != null)
                    {
                        for (int i = 0; i < results.size(); i++)
                        {
                            Event item = (Event) results.elementAt(i);
                            
                            StringBuffer line = new StringBuffer();
                            
                            // Each row is built as markers, then a type mark, then the short date,
                            // then the first 40 characters of the summary. Flag 262144 takes the
                            // place of 4096 when both are set. Viewing the item in 501 clears both
                            // flags.
                            if (Event.hasFlag(item, 8192L))
                            {
                                line.append(getString2(99));
                            }
                            
                            if (Event.hasFlag(item, 262144L))
                            {
                                line.append(getString2(98));
                            }
                            else if (Event.hasFlag(item, 4096L))
                            {
                                line.append(getString2(96));
                            }

                            if (Event.hasFlag(item, 8388608L))
                            {
                                line.append(getString2(97));
                            }

                            if (item.state != 0 && item.state != 1)
                            {
                                line.append(getString2(100));
                            }

                            // Types 2, 1, 3 and 5 use strings 91, 93, 92 and 95. The detail title
                            // in 501 uses the same mapping.
                            if (item.type == 2)
                            {
                                line.append(getString2(91));
                            }
                            else if (item.type == 1)
                            {
                                line.append(getString2(93));
                            }
                            else if (item.type == 3)
                            {
                                line.append(getString2(92));
                            }
                            else if (item.type == 5)
                            {
                                line.append(getString2(95));
                            }

                            // An `updated` of 0 shows as string 108 through `formatDate`.
                            line.append(" ").append(formatDate(item.updated == 0L ? null : new Date(item.updated), engine.adjustForDst(profile.timeOffset, profile.dst), false));
                            line.append(" ").append(truncate(item.summary));

                            itemList.append(line.toString(), null);
                        }
                    }
                    
                    itemList.addCommand(doneCommand);

                    // Exactly one of Filter and All is offered: All while filtered and Filter
                    // otherwise.
                    if (filterOn)
                    {
                        itemList.addCommand(allCommand);
                        itemList.removeCommand(filterCommand);
                    }
                    else
                    {
                        itemList.addCommand(filterCommand);
                        itemList.removeCommand(allCommand);
                    }

                    itemList.addCommand(sortCommand);
                    setHelpVisible(itemList);
                    itemList.setCommandListener(this);
                    
                    currentScreen = itemList;
                    break;
                }
                    
                case 501:
                {
                    boolean showStatus = false;
                    // `showStatus` is true when a due time is set and has already passed. For
                    // example, `updated` at 9:00 viewed at 9:30 gives true. It changes which
                    // status and outcome lines appear and hides the Options command.
                    long dueTime = message.updated;
                    long currentTime = System.currentTimeMillis();
                    
                    if (dueTime > 0L && dueTime < currentTime)
                    {
                        showStatus = true;
                    }
                    
                    // Opening the item clears flags 4096 and 262144. The event is stored only if
                    // one of them was set, so the list row loses those markers from then on. A
                    // store error is ignored and the view is still shown.
                    try
                    {
                        boolean stateMod = false;
                        
                        if (Event.hasFlag(message, 4096L))
                        {
                            Event.clearFlag(message, 4096L);
                            stateMod = true;
                        }
                        
                        if (Event.hasFlag(message, 262144L))
                        {
                            Event.clearFlag(message, 262144L);
                            stateMod = true;
                        }
                        
                        if (stateMod)
                        {
                            engine.saveMessage(message);
                        }
                    }
                    catch (StoreException e) {}
                    
                    StringBuffer title = new StringBuffer();
                    
                    if (Event.hasFlag(message, 8192L))
                    {
                        title.append(getString2(99));
                    }
                    
                    if (message.type == 2)
                    {
                        title.append(getString2(91));
                    }
                    else if (message.type == 1)
                    {
                        title.append(getString2(93));
                    }
                    else if (message.type == 3)
                    {
                        title.append(getString2(92));
                    }
                    else if (message.type == 5)
                    {
                        title.append(getString2(95));
                    }
                    
                    title.append(" ").append(formatDate(message.updated == 0L ? null : new Date(message.updated), engine.adjustForDst(profile.timeOffset, profile.dst), true));
                    
                    currentForm = new Form(title.toString());
                    
                    StringBuffer itemStatus = new StringBuffer();
                    
                    // A state other than 0 or 1 adds the memo line. This matches list marker 100.
                    if (message.state != 0 && message.state != 1)
                    {
                        itemStatus.append(message.memo).append("\n");
                    }
                    
                    // Only the first matching status line is shown, checked in this order:
                    // 2097152; 33554432 while not past due; 8388608 (string 81 when `height`
                    // equals `level`, 82 otherwise); 131072 together with 512; 1024.
                    if (Event.hasFlag(message, 2097152L))
                    {
                        itemStatus.append(getString2(52)).append(getString2(153)).append(" ");
                        itemStatus.append(getString2(116)).append("\n");
                    }
                    else if (Event.hasFlag(message, 33554432L) && showStatus == false)
                    {
                        itemStatus.append(getString2(80)).append("\n");
                    }
                    else if (Event.hasFlag(message, 8388608L))
                    {
                        if (message.height == message.level)
                        {
                            itemStatus.append(getString2(81)).append("\n");
                        }
                        else
                        {
                            itemStatus.append(getString2(82)).append("\n");
                        }
                    }
                    else if (Event.hasFlag(message, 131072L))
                    {
                        if (Event.hasFlag(message, 512L))
                        {
                            itemStatus.append(getString2(83)).append("\n");
                        }
                    }
                    else if (Event.hasFlag(message, 1024L))
                    {
                        itemStatus.append(getString2(84)).append("\n");
                    }

                    if (itemStatus.toString().length() > 0)
                    {
                        currentForm.append(itemStatus.toString());
                    }
                    
                    StringBuffer status = new StringBuffer();
                    
                    // With flag 2 and either 64 or 128, the progress line reads `height`/`level`,
                    // for example "3/5" followed by string 90.
                    if (Event.hasFlag(message, 2L) && (Event.hasFlag(message, 64L) || Event.hasFlag(message, 128L)))
                    {
                        status.append(message.height).append("/");
                        status.append(message.level).append(" ");
                        status.append(getString2(90)).append("\n");
                    }
                    
                    if (status.toString().length() > 0)
                    {
                        currentForm.append(status.toString());
                    }
                    
                    StringBuffer outcome = new StringBuffer();
                    
                    // A `timestamp` that is not positive gives an empty time in the outcome lines.
                    String sentText = message.timestamp <= 0L ? "" : formatDate(new Date(message.timestamp), engine.adjustForDst(profile.timeOffset, profile.dst), true);
                    
                    if (Event.hasFlag(message, 8192L) || showStatus)
                    {
                        outcome.append(getString2(89)).append("\n");
                    }
                    
                    // Flag 16384 with 64 shows string 85, the time and, if set, the region. 16384
                    // with 128 shows string 87 or 88. Otherwise 32768 or 268435456 shows string 86
                    // with the time and region.
                    if (Event.hasFlag(message, 16384L))
                    {
                        if (Event.hasFlag(message, 64L))
                        {
                            outcome.append(getString2(85)).append(" ");
                            outcome.append(sentText).append("\n");
                        
                            if (message.region.length() > 0)
                            {
                                outcome.append(getString2(78)).append(" ");
                                outcome.append(message.region).append("\n");
                            }
                        }
                        else if (Event.hasFlag(message, 128L))
                        {
                            // String 88 is shown when flag 2 is clear and flags 4 and 65536 are
                            // not both set. String 87 is shown when flag 2 is set or both 4 and
                            // 65536 are set.
                            if (!Event.hasFlag(message, 2L) && (!Event.hasFlag(message, 4L) || !Event.hasFlag(message, 65536L)))
                            {
                                outcome.append(getString2(88)).append("\n");
                            }
                            else
                            {
                                outcome.append(getString2(87)).append("\n");
                            }
                        }
                    }
                    else if (Event.hasFlag(message, 32768L) || Event.hasFlag(message, 268435456L))
                    {
                        outcome.append(getString2(86)).append(" ");
                        outcome.append(sentText).append("\n");
                        
                        if (message.region.length() > 0)
                        {
                            outcome.append(getString2(79)).append(" ");
                            outcome.append(message.region).append("\n");
                        }
                    }
                
                    if (outcome.toString().length() > 0)
                    {
                        currentForm.append(outcome.toString());
                    }
                
                    StringBuffer datesAndPriority = new StringBuffer();
                
                    // Flag 64 shows the expiry time, and otherwise flag 128 shows the `updated`
                    // time. Each is appended at once and the buffer is renewed, so the priority
                    // line becomes a separate item.
                    if (Event.hasFlag(message, 64L) && message.expires > 0L)
                    {
                        datesAndPriority.append(getString2(63)).append(": ");
                        datesAndPriority.append(formatDate(new Date(message.expires), engine.adjustForDst(profile.timeOffset, profile.dst), false));
                        datesAndPriority.append("\n");
                        currentForm.append(datesAndPriority.toString());
                    
                        datesAndPriority = new StringBuffer();
                    }
                    else if (Event.hasFlag(message, 128L) && message.updated > 0L)
                    {
                        datesAndPriority.append(getString2(63)).append(": ");
                        datesAndPriority.append(formatDate(new Date(message.updated), engine.adjustForDst(profile.timeOffset, profile.dst), false));
                        datesAndPriority.append("\n");
                        currentForm.append(datesAndPriority.toString());
                    
                        datesAndPriority = new StringBuffer();
                    }
                
                    // The priority line appears only when flag 2 is clear.
                    if (Event.hasFlag(message, 2L) == false)
                    {
                        datesAndPriority.append(getString2(77)).append(" ").append(message.priority).append("\n");
                    }
                
                    if (datesAndPriority.toString().length() > 0)
                    {
                        currentForm.append(datesAndPriority.toString());
                    }
                
                    StringBuffer subject = new StringBuffer();
                    subject.append(message.summary);
                
                    if (subject.toString().length() > 0)
                    {
                        currentForm.append(subject.toString());
                    }
                
                    StringBuffer body = new StringBuffer();
                
                    // Notes are split at "|" into lines, after a blank line.
                    if (message.notes.length() > 0)
                    {
                        body.append("\n").append(splitLines(message.notes).toString());
                    }
                
                    if (body.toString().length() > 0)
                    {
                        currentForm.append(body.toString());
                    }
                
                    StringBuffer pauseTime = new StringBuffer();
                
                    // `width` is the number that `saveEntry` takes from the setup form. It appears
                    // only when above 0.
                    if (message.width > 0)
                    {
                        pauseTime.append("\n").append(getString2(64));
                        pauseTime.append(": ").append(message.width);
                    }
                
                    if (pauseTime.toString().length() > 0)
                    {
                        currentForm.append(pauseTime.toString());
                    }
                
                    StringBuffer sender = new StringBuffer();
                
                    // `owner` holds the sender as stored by `saveEntry` through `toDelimited`. It
                    // is parsed back here to show the name, phone and label.
                    if (message.owner.length() > 0)
                    {
                        Contact from = Contact.parse(message.owner);
                        sender.append("\n").append(getString2(40));
                        sender.append(":\n").append(from.name);
                    
                        if (from.formatPhone().length() > 0)
                        {
                            sender.append("\n").append(from.formatPhone());
                        }
                    
                        if (from.label.length() > 0)
                        {
                            sender.append("\n").append(from.label);
                        }
                    }
                
                    if (sender.toString().length() > 0)
                    {
                        currentForm.append(sender.toString());
                    }
                
                    StringBuffer tokens;
                    String[] names;
                
                    // The recipient list is shown only when there are recipients and either bit 4
                    // with options bit 1, or bit 2, is set. `tags` must then hold
                    // `level` entries.
                    if (message.level > 0 && ((Event.hasFlag(message, 4L) && Event.hasBits(message.options, 1L)) || Event.hasFlag(message, 2L)))
                    {
                        (tokens = new StringBuffer("\n")).append(getString2(message.type == 5 ? 169 : 53));
                        tokens.append(" (").append(message.level).append("):");
                        currentForm.append(tokens.toString());
                    
                        names = message.tags;
                    
                        for (int i = 0; i < names.length; i++)
                        {
                            Contact member = Contact.parse(names[i]);
                            tokens = new StringBuffer("\n - ").append(truncate(member.name));
                            currentForm.append(tokens.toString());
                        }
                    }

                    // Flag 2 shows `key` after string 105.
                    if (Event.hasFlag(message, 2L))
                    {
                        (tokens = new StringBuffer("\n").append(getString2(105)).append(" ")).append(message.key);
                        currentForm.append(tokens.toString());
                    }
                
                    // Each option in `aliases` is shown with "* " when marked and "- " when not.
                    // `extra` is the free-text answer set by `handleAnswerForm`.
                    if (Event.hasFlag(message, 4L) && (Event.hasFlag(message, 64L) || Event.hasFlag(message, 128L)) && message.marks.length > 0)
                    {
                        tokens = new StringBuffer("\n").append(getString2(68)).append(":");
                        currentForm.append(tokens.toString());

                        names = message.aliases;
                        boolean[] selectedFlags = message.marks;

                        // `marks` is read at the same indices as `aliases`, so the two
                        // arrays must be the same length.
                        for (int i = 0; i < names.length; i++)
                        {
                            tokens = new StringBuffer("\n").append(selectedFlags[i] ? "* " : "- ").append(names[i]);
                            currentForm.append(tokens.toString());
                        }

                        if (message.extra != null && message.extra.length() > 0)
                        {
                            tokens = new StringBuffer("\n   :").append(message.extra);
                            currentForm.append(tokens.toString());
                        }
                    }

                    // Back is always offered. The other commands depend on the flags checked
                    // below.
                    setHelpVisible(currentForm);
                    currentForm.addCommand(backCommand);

                    // Delete is never offered once bit 2097152 is set. Otherwise any of the listed
                    // flag combinations, or a non-zero repeat, enables it.
                    if (!Event.hasFlag(message, 2097152L) && (Event.hasFlag(message, 2048L)
                            || Event.hasFlag(message, 1024L) && Event.hasFlag(message, 4L)
                            || Event.hasFlag(message, 256L) && Event.hasFlag(message, 4L)
                            || Event.hasFlag(message, 256L) && Event.hasFlag(message, 2L) && (Event.hasFlag(message, 32L) || Event.hasFlag(message, 128L) || Event.hasFlag(message, 268435456L))
                            || message.state != 0
                            || Event.hasFlag(message, 512L) && Event.hasFlag(message, 2L) && Event.hasFlag(message, 524288L)
                            || Event.hasFlag(message, 1L)))
                    {
                        currentForm.addCommand(deleteCommand);
                    }

                    // Reset is offered only after flag 2097152 is set, which is exactly when
                    // Delete is withheld.
                    if (Event.hasFlag(message, 2097152L))
                    {
                        currentForm.addCommand(resetCommand);
                    }

                    // Options opens the answer form (505) under the same condition that showed
                    // status string 80.
                    if (Event.hasFlag(message, 33554432L) && showStatus == false)
                    {
                        currentForm.addCommand(optionsCommand);
                    }

                    boolean replied = false;

                    // The same three flags decide whether Decide is offered in state 502.
                    if (Event.hasFlag(message, 16384L) || Event.hasFlag(message, 32768L) || Event.hasFlag(message, 268435456L))
                    {
                        replied = true;
                    }

                    // The decision form is built here and stored in `confirmForm` before Answers is
                    // added. State 506 shows that form later and `handleDecisionForm` reads its two
                    // items.
                    if (message.state != 64 && !Event.hasFlag(message, 512L) && Event.hasFlag(message, 2L) && Event.hasFlag(message, 64L)
                            || Event.hasFlag(message, 2L) && Event.hasFlag(message, 128L)
                            || Event.hasFlag(message, 4L) && Event.hasFlag(message, 64L) && replied
                            || Event.hasFlag(message, 4L) && Event.hasFlag(message, 128L) && replied && Event.hasFlag(message, 65536L))
                    {
                        confirmForm = new Form(getString2(73));
                        String[] delOptions = {getString2(74), getString2(75)};
                        // The two exclusive options are read in `handleDecisionForm` as flags[0]
                        // and flags[1].
                        ChoiceGroup delChoices = new ChoiceGroup("", Choice.EXCLUSIVE, delOptions, null);
                        TextField delComment = new TextField(getString2(76), "", 150, TextField.ANY);
                        confirmForm.append(delChoices);
                        confirmForm.append(delComment);
                        confirmForm.addCommand(backCommand);
                        confirmForm.addCommand(saveCommand);
                        confirmForm.setCommandListener(this);
                        currentForm.addCommand(answersCommand);
                    }

                    // Share is offered when the state is not 64 and flag 256 is set with any of
                    // 32, 16384, 32768 or 268435456.
                    if (message.state != 64 && Event.hasFlag(message, 256L) && (Event.hasFlag(message, 32L) || Event.hasFlag(message, 16384L) || Event.hasFlag(message, 32768L) || Event.hasFlag(message, 268435456L)))
                    {
                        currentForm.addCommand(shareCommand);
                    }

                    currentForm.setCommandListener(this);
                
                    currentScreen = currentForm;
                    break;
                }
                    
                case 502:
                {
                    if (previousState != 503)
                    {
                        // Coming back from an option's detail (503) keeps the list and its
                        // selection. Otherwise each row is rebuilt as "name (count)", showing 0
                        // when `counts` is empty.
                        itemList = new List(getString2(68), Choice.IMPLICIT);
                        
                        String[] names = message.aliases;
                        int[] counts = message.counts;
                        
                        for (int i = 0; i < names.length; i++)
                        {
                            StringBuffer row = new StringBuffer();
                            row.append(names[i]).append(" (");
                            row.append((counts.length == 0) ? "0" : Integer.toString(counts[i]));
                            row.append(")");
                            
                            itemList.append(row.toString(), null);
                        }

                        setHelpVisible(itemList);
                        itemList.addCommand(backCommand);

                        // Decide appears only for flags 2 and 64 with none of 16384, 32768 or
                        // 268435456 set. These are the same flags that mark `replied` in 501.
                        if (Event.hasFlag(message, 2L) && Event.hasFlag(message, 64L) && !Event.hasFlag(message, 16384L) && !Event.hasFlag(message, 32768L) && !Event.hasFlag(message, 268435456L))
                        {
                            itemList.addCommand(decideCommand);
                        }

                        itemList.setCommandListener(this);
                    }
                    
                    currentScreen = itemList;
                    break;
                }
                    
                // Shows who picked option `selectedIndex`. `handleAnswerList` sets the index and
                // enters this state only when that option's count is above 0.
                case 503:
                {
                    String[] names = message.aliases;
                    int[] counts = message.counts;
                    String[] pairs = message.links;
                    
                    // `counts` is indexed by the same option index as `aliases` and `links`.
                    String count = (counts.length == 0) ? "0" : Integer.toString(counts[selectedIndex]);
                    
                    StringBuffer row = new StringBuffer();
                    row.append(names[selectedIndex]).append(" (");
                    row.append(count).append(")");
                    
                    currentForm = new Form(row.toString());
                    row = new StringBuffer();
                    
                    // `links[selectedIndex]` holds the answers for the option. Tokens are read two
                    // per step, as person and then comment, and a blank comment shows only "-
                    // person". This is the separator that `handleNameEntry` bans from contact
                    // names.
                    Tokenizer optionTokens = new Tokenizer(pairs[selectedIndex], "#!@:#");
                    
                    while (optionTokens.hasToken)
                    {
                        String person = ((String) optionTokens.nextElement()).trim();
                        String opinion = ((String) optionTokens.nextElement()).trim();
                        row.append("- ").append(person);
                        
                        if (opinion.length() > 0)
                        {
                            row.append(": ").append(opinion);
                        }
                        
                        row.append("\n");
                    }
                    
                    currentForm.append(row.toString());
                    currentForm.addCommand(backCommand);
                    currentForm.setCommandListener(this);
                    
                    currentScreen = currentForm;
                    break;
                }
                    
                case 504:
                {
                    // Withdraw confirmation, reached by Delete in `handleMessageDetail`. It is
                    // handled by `handleWithdraw`.
                    messageForm.setTitle(getString2(172));
                    String text = splitLines(getString2(122)).toString();
                    messageForm.set(0, new StringItem(null, text));
                    currentScreen = messageForm;
                    break;
                }
                    
                case 505:
                {
                    currentForm = new Form(getString2(72));
                    
                    // `hidden`, set by `saveEntry` from the setup form, makes the answers
                    // multiple-choice. Otherwise exactly one can be picked.
                    ChoiceGroup answers = new ChoiceGroup("", (message.hidden) ? Choice.MULTIPLE : Choice.EXCLUSIVE);
                    String[] names = message.aliases;
                    
                    if (names != null)
                    {
                        for (int i = 0; i < names.length; i++)
                        {
                            answers.append(names[i], null);
                        }
                    }
                    
                    currentForm.append(answers);
                    
                    // The extra text field, when present, is item 1. `handleAnswerForm` reads it
                    // by that position.
                    if (message.locked)
                    {
                        // `locked` marks that an "other" answer is allowed. The text field holds
                        // that answer.
                        TextField extraField = new TextField("", "", 75, TextField.ANY);
                        currentForm.append(extraField);
                    }
                    
                    currentForm.addCommand(backCommand);
                    currentForm.addCommand(saveCommand);
                    currentForm.setCommandListener(this);
                    
                    currentScreen = currentForm;
                    break;
                }
                    
                // Shows the decision form that state 501 built into `confirmForm`.
                case 506:
                    currentScreen = confirmForm;
                    break;
                    
                case 1000:
                case 1001:
                {
                    // Both discard states show the same text. `handleConfirm` tells them apart by
                    // `state`: 1000 ends a contact or group edit, and 1001 ends a compose.
                    messageForm.setTitle(getString2(174));
                    String text = splitLines(getString2(175)).toString();
                    messageForm.set(0, new StringItem(null, text));
                    currentScreen = messageForm;
                    break;
                }

                default:
                    break;
            }
        }
        
        // The single point where the chosen screen is shown. Cases that return early have already
        // shown theirs.
        showScreen(currentScreen);
    }


    
    public final void commandAction(Command command, Displayable displayable)
    {
        // The `displayable` argument is not used. The handler is chosen from `state` alone and
        // reads whatever screen that state built. States 100 and 310 have no handler because
        // `setState` moves on from them at once.
        if (state >= 0 && state <= 122)
        {
            switch (state)
            {
                case 2:
                    exitApp();
                    break;
                    
                case 3:
                    handleHomeMenu(command);
                    break;
                    
                case 4:
                    handleContactsMenu(command);
                    break;
                    
                case 5:
                    handleMessagesMenu(command);
                    break;
                    
                case 6:
                    handleTypeMenu(command);
                    break;
                    
                case 7:
                    handleSettingsMenu(command);
                    break;
                    
                case 10:
                    handleLogin(command);
                    break;
                    
                case 20:
                    handleConfirm(command);
                    break;
                    
                case 21:
                    handleConfirm(command);
                    break;
                    
                case 38:
                    handleFirstRun(command);
                    break;
                    
                case 40:
                    handleProfileEdit(command);
                    break;
                    
                case 41:
                    handleTimezone(command);
                    break;
                    
                case 42:
                    handlePreferences(command);
                    break;
                    
                case 43:
                    handleTableSelect(command);
                    break;
                    
                case 60:
                    handleNameEntry(command);
                    break;
                    
                case 61:
                    handleContactEdit(command);
                    break;
                    
                case 62:
                    handleMailEdit(command);
                    break;

                case 80:
                    handleSearchEntry(command);
                    break;
                    
                case 81:
                    handleResultSelect(command);
                    break;
                    
                case 82:
                    handleDetailCommand(command);
                    break;
                 
                case 101:
                    handleGroupName(command);
                    break;
                    
                case 102:
                    handleGroupSave(command);
                    break;

                case 120:
                    handleSearchEntry(command);
                    break;
                    
                case 121:
                    handleResultSelect(command);
                    break;
                    
                case 122:
                    handleDetailCommand(command);
                    break;
                    
                default:
                break;
            }
        }
        else if (state >= 310 && state <= 318)
        {
            switch (state)
            {
                case 311:
                    handleRecipients(command);
                    break;
                    
                case 312:
                    handleScheduleTime(command);
                    break;
                    
                case 313:
                    handleSubjectText(command);
                    break;
                    
                case 314:
                    handleDetailsText(command);
                    break;
                    
                case 315:
                    handleContactPerson(command);
                    break;
                
                case 316:
                    handleAnswerOptions(command);
                    break;
                    
                case 317:
                    handleConfirm(command);
                    break;
                
                default:
                    break;
            }
        }
        else if (state >= 500)
        {
            switch (state)
            {
                case 500:
                    handleMessageList(command);
                    break;
                    
                case 501:
                    handleMessageDetail(command);
                    break;
                    
                case 502:
                    handleAnswerList(command);
                    break;
                    
                case 503:
                    handleAnswerDetail(command);
                    break;
                    
                case 504:
                    handleWithdraw(command);
                    break;
                    
                case 505:
                    handleAnswerForm(command);
                    break;
                    
                case 506:
                    handleDecisionForm(command);
                    break;
                    
                case 1000:
                case 1001:
                    handleConfirm(command);
                    break;
                    
                default:
                    break;
            }
        }
    }
    
    
    
    private static void exitApp()
    {
        // Quits the application. Only the error screen (2) reaches this.
        Budwire.quit();
    }        
    
    
    
    private void handleLogin(Command e)
    {
        if (e == exitCommand)
        {
            Budwire.quit();
            return;
        }
      
        // Retry deletes the stored account, resets its registration and login state, and restarts
        // profile entry (40) in new mode. A store failure leaves the login form as it is.
        if (e == retryCommand)
        {
            currentForm = null;
            
            try
            {
                engine.deleteAccount();
            
                // The in-memory profile is kept for the entry form, but its index is set to -1.
                profile.index = -1;
                engine.setRegistered(false);
                engine.setLoggedIn(false);
                engine.resetAuthentication();
                
                editing = false;
                setState((short) 40, null);
                return;
            } catch (StoreException se) {
                return;
            }
        }
        
        ActionTask authenticate;
        
        if (e == saveCommand)
        {
            try
            {
                String code = null;
                
                // A verified profile saves the typed address and sends its first two characters as
                // the code. For example, "ab12" gives "ab", and a one-character entry is sent
                // whole. Otherwise the typed text is the code.
                if (profile.verified)
                {
                    String nickname = ((TextField) currentForm.get(0)).getString().trim();
                    profile.setAddress(nickname);
                    engine.saveAccount(profile);
                
                    code = (nickname.length() >= 2) ? nickname.substring(0, 2) : nickname;
                }
                else
                {
                    code = ((TextField) currentForm.get(0)).getString().trim();
                }
                
                (authenticate = ActionTask.getInstance()).init(engine, this, progressScreen, profile, 11, code, null, (short) 3, (short) 10);
                // Action 11 returns to the home menu (3) on success and to this login state (10)
                // on failure, which keeps the form.
                runInBackground(authenticate, " ", " ", true);
            } catch (StoreException se) {
                return;
            }
        }
    }
    
    
    
    private void handleHomeMenu(Command e)
    {
        if (e == exitCommand)
        {
            Budwire.quit();
            return;
        }
        
        // Any command other than Exit, including the list's select, acts on the highlighted item.
        switch(homeMenu.getSelectedIndex())
        {
            case 0:
                setState((short) 4, null);
                break;
                
            case 1:
                setState((short) 5, null);
                break;
                
            case 2:
                setState((short) 6, null);
                break;
                
            case 3:
                setState((short) 7, null);
                break;
                
            default:
                break;
        }
    }
    
    
    
    private void handleContactsMenu(Command e)
    {
        if (e == backCommand)
        {
            setState((short) 3, null);
            return;
        }
        
        ActionTask sync;
        
        // Help is checked before the selection, so it never opens a menu item.
        if (e == helpCommand)
        {
            showNotice(getString2(198), null);
            return;
        }
        
        switch(contactsMenu.getSelectedIndex())
        {
            case 0:
                // A new contact starts with no changes and with the leading-zero warning not yet
                // shown.
                dirty = false;
                phoneWarned = false;
                setState((short) 60, null);
                break;

            case 1:
                setState((short) 80, null);
                break;

            case 2:
                dirty = false;
                setState((short) 100, null);
                break;

            case 3:
                setState((short) 120, null);
                break;

            case 4:
                (sync = ActionTask.getInstance()).init(engine, this, progressScreen, profile, 70, null, null, (short) 4, (short) 4);
                runInBackground(sync, " ", " ", true);
                break;

            default:
                break;
        }
    }
    
    
    
    private void handleMessagesMenu(Command e)
    {
        if (e == backCommand)
        {
            setState((short) 3, null);
            return;
        }
        
        ActionTask prune;
        
        if (e == helpCommand)
        {
            showNotice(getString2(199), null);
            return;
        }
        
        switch (messagesMenu.getSelectedIndex())
        {
            case 0:
                (prune = ActionTask.getInstance()).init(engine, this, progressScreen, profile, 31, null, null, (short) 5, (short) 5);
                runInBackground(prune, " ", " ", true);
                return;
                
            case 1:
                // Only item 1 turns filtering on. Items 2 to 4 keep the current `filterOn`.
                filterMask = 256L;
                filterOn = true;
                break;
                
            case 2:
                filterMask = 2048L;
                break;
                    
            case 3:
                filterMask = 1024L;
                break;
                    
            case 4:
                filterMask = 512L;
                break;
                    
            default:
                break;
        }
        
        try
        {
            // The filter is dropped when it would show nothing. For example, with mask 256 and 0
            // matching items, the list opens unfiltered. A count error leaves the filter as it
            // was.
            if (filterOn && engine.countItems(filterMask, true) == 0)
            {
                filterOn = false;
            }
        } catch (StoreException se) {}
        
        setState((short) 500, null);
    }
    
    
    
    private void handleTypeMenu(Command e)
    {
        if (e == backCommand)
        {
            setState((short) 3, null);
            return;
        }
        
        if (e == helpCommand)
        {
            showNotice(getString2(200), null);
            return;
        }
        
        // Each compose starts with no changes and a fresh title.
        dirty = false;
        typeTitle = new StringBuffer();
        
        switch (typeMenu.getSelectedIndex())
        {
            case 0:
                messageType = 5;
                typeTitle.append(getString2(14));
                break;
                
            case 1:
                messageType = 1;
                typeTitle.append(getString2(15));
                break;
                
            case 2:
                messageType = 3;
                typeTitle.append(getString2(16));
                break;
                
            case 3:
                messageType = 2;
                typeTitle.append(getString2(17));
                break;
                
            default:
                break;
        }
        
        // The trailing space separates the type name from the screen name that each compose title
        // adds.
        typeTitle.append(" ");
        setState((short) 310, null);
    }
    
    
    
    private void handleSettingsMenu(Command e)
    {
        if (e == backCommand)
        {
            setState((short) 3, null);
            return;
        }
        
        if (e == helpCommand)
        {
            showNotice(getString2(201), null);
            return;
        }
        
        switch(settingsMenu.getSelectedIndex())
        {
            case 0:
                // Profile editing and time zone editing run in edit mode, so they reload and save
                // the stored account rather than going through first-run steps.
                editing = true;
                setState((short) 40, null);
                break;
                    
            case 1:
                setState((short) 42, null);
                break;
                    
            case 2:
                setState((short) 43, null);
                break;
                    
            case 3:
                editing = true;
                setState((short) 41, null);
                break;
                
            default:
                break;
        }
    }
    
    
    
    private void handleNameEntry(Command e)
    {
        if (e == backCommand)
        {
            // With changes, Back asks first (1000) and keeps the box commands, so Cancel there
            // comes back here. Without changes the commands are removed and the contacts menu
            // opens.
            if (dirty)
            {
                setState((short) 1000, null);
            }
            else
            {
                textBox.removeCommand(backCommand);
                textBox.removeCommand(okCommand);
                setState((short) 4, null);
            }
            
            return;
        }
        
        if (e == okCommand)
        {
            String name = null;
            
            // Leading and trailing spaces are trimmed, and an empty name is rejected with string
            // 139.
            if ((name = textBox.getString().trim()).length() == 0)
            {
                showError(getString2(139), null);
                return;
            }
            
            // Names may not contain "#!@:#", the separator that answer lists are split on in state
            // 503.
            if (name.indexOf("#!@:#") >= 0)
            {
                showError(getString2(120), null);
                return;
            }
                        
            try
            {
                Contact existing;
                
                // A name owned by another contact is rejected. When editing, the contact's own
                // name is allowed again. A store error during the lookup lets the name through.
                if ((existing = engine.findContact(name)) != null)
                {
                    if (editing == false) {
                        showError(getString2(120), null);
                        return;
                    }
                    
                    if (contact.rowId != existing.rowId) {
                        showError(getString2(120), null);
                        return;
                    }
                }
            } catch (StoreException se) {}
            
            textBox.removeCommand(backCommand);
            textBox.removeCommand(okCommand);

            // `dirty` is set only when the name really changed.
            if (contact.name.equals(name) == false)
            {
                contact.setName(name);
                dirty = true;
            }
            
            setState((short) 61, null);
        }
    }
    
    
    
    private void handleContactEdit(Command e)
    {
        // The fields are read before the command is checked, so Back also keeps the typed prefix
        // and number.
        String prefix = ((TextField) currentForm.get(0)).getString().trim();
        String number = ((TextField) currentForm.get(1)).getString().trim();
        
        ChoiceGroup pin = (ChoiceGroup) currentForm.get(2);
        boolean[] flags = new boolean[1];
        pin.getSelectedFlags(flags);
        
        boolean forceCheck = false;
        if (flags[0]) { forceCheck = true; }
        
        // A changed phone sets flag 32 and clears flag 64. Flag 32 then makes OK start a
        // verification, and a missing flag 64 blocks OK with string 191 while no check runs.
        if (contact.prefix.equals(prefix) == false || contact.number.equals(number) == false)
        {
            contact.setPrefix(prefix);
            contact.setNumber(number);
            dirty = true;
            Contact.setFlag(contact, (byte) 32);
            Contact.clearFlag(contact, (byte) 64);
        }
        
        if (e == backCommand)
        {
            setState((short) 60, null);
        }
        else if (e == okCommand)
        {
            boolean complete = false;
            
            if (contact.prefix.length() > 0 && contact.number.length() > 0) { complete = true; }

            // Prefix and number must both be filled or both be empty. Only one filled gives string
            // 146.
            if ((contact.prefix.length() != 0 && contact.number.length() == 0) || (contact.prefix.length() == 0 && contact.number.length() != 0))
            {
                showError(getString2(146), null);
                return;
            }
            
            // A complete number must have at least 7 digits, as the profile's number does.
            if (complete && contact.number.length() < 7)
            {
                showError(getString2(142), null);
                return;
            }
            
            // The first OK on a number starting with "0" only warns and clears the stored prefix
            // and number. The form still shows them, so the next OK reads them again and passes.
            if (!phoneWarned && contact.number.startsWith("0"))
            {
                phoneWarned = true;
                contact.setPrefix("");
                contact.setNumber("");
                showInfo(getString2(143), null, false);
                return;
            }
            
            ActionTask verify;
            
            // Verification runs only for a complete number, and only when number check is on or the
            // user ticks the box. Action 51 is the forced check and 50 the normal one. On success
            // it goes to 62, and on failure back to 61.
            if ((engine.isNumberCheckOn() || forceCheck) && complete)
            {
                if (Contact.hasFlag(contact, (byte) 32) || forceCheck)
                {
                    (verify = ActionTask.getInstance()).init(engine, this, progressScreen, profile, forceCheck ? 51 : 50, contact.prefix, contact.number, (short) 62, (short) 61);
                    runInBackground(verify, " ", " ", true);
                    return;
                }
                
                if (Contact.hasFlag(contact, (byte) 64) == false)
                {
                    showInfo(getString2(191), null, false);
                    return;
                }
            }
            
            // Reached when no check is needed, or when an earlier check has set flag 64.
            setState((short) 62, null);
        }
    }
    
    
    
    private void handleMailEdit(Command e)
    {
        // Read on every command, so Back also keeps the typed label.
        String label = textBox.getString();
        
        if (contact.label.equals(label) == false)
        {
            contact.setLabel(label);
            dirty = true;
        }
        
        if (e == backCommand)
        {
            textBox.removeCommand(backCommand);
            textBox.removeCommand(saveCommand);
            textBox.removeCommand(cancelCommand);
            setState((short) 61, null);
            return;
        }
        
        if (e == saveCommand)
        {
            // A non-empty label must pass `AppModel.isValidEmail`. An empty one is allowed.
            if (contact.label.length() != 0 && AppModel.isValidEmail(contact.label) == false)
            {
                showError(getString2(145), null);
                return;
            }
            
            // A contact needs a phone or a mail label. With neither, string 144 is shown.
            if (contact.prefix.length() == 0 && contact.number.length() == 0 && contact.label.length() == 0)
            {
                showError(getString2(144), null);
                return;
            }
            
            try
            {
                textBox.removeCommand(backCommand);
                textBox.removeCommand(saveCommand);
                textBox.removeCommand(cancelCommand);
                
                // Sets the timestamp and flag 1, then stores. Success returns to the contacts menu
                // with a timed notice made of strings 40 and 152.
                contact.timestamp = new Date().getTime();
                Contact.setFlag(contact, (byte) 1);
                engine.saveContact(contact);
                
                setState((short) 4, null);
                showInfo(new StringBuffer(getString2(40)).append(getString2(152)).toString(), null, true);
            } catch (StoreException se) {
                setState((short) 4, null);
                showError(se.getMessage(), null);
            }
        }
        else if (e == cancelCommand)
        {
            textBox.removeCommand(backCommand);
            textBox.removeCommand(saveCommand);
            textBox.removeCommand(cancelCommand);
            setState((short) 4, null);
        }
    }
    
    
    
    private void handleSearchEntry(Command e)
    {
        // Both commands are removed first, so the shared box is clean on every path, including the
        // search that fails back to 80 or 120.
        textBox.removeCommand(backCommand);
        textBox.removeCommand(okCommand);
        
        if (e == backCommand)
        {
            setState((short) 4, null);
            return;
        }
        
        if (e == okCommand)
        {
            // One handler serves both searches. The current state chooses contact results (81) or
            // group results (121), and the trimmed text is passed as the query.
            if (state == 80)
            {
                setState((short) 81, textBox.getString().trim());
            }
            else if (state == 120)
            {
                setState((short) 121, textBox.getString().trim());
            }
        }
    }
    
    
    
    private void handleResultSelect(Command e)
    {
        if (e == backCommand)
        {
            if (state == 81)
            {
                setState((short) 80, null);
            }
            else if (state == 121)
            {
                setState((short) 120, null);
            }
            
            return;
        }
        
        if (e == cancelCommand)
        {
            setState((short) 4, null);
            return;
        }
        
        // Nothing is selected while `results` is null.
        if (results == null)
        {
            return;
        }
        
        if (state == 81)
        {
            // The selected row index is the element index in `results`, because the list was built
            // in the same order.
            contact = (Contact) results.elementAt(itemList.getSelectedIndex());
            setState((short) 82, null);
        }
        else if (state == 121)
        {
            group = (Collection) results.elementAt(itemList.getSelectedIndex());
            setState((short) 122, null);
        }
    }
    
    
    
    private void handleDetailCommand(Command e)
    {
        if (e == backCommand)
        {
            if (state == 82)
            {
                setState((short) 81, null);
            }
            else if (state == 122)
            {
                setState((short) 121, null);
            }

            return;
        }
            
        // Edit opens the item in edit mode. Contacts go to name entry (60) and groups to the group
        // builder (100).
        if (e == editCommand)
        {
            // Editing starts with no changes, so backing out without changes asks nothing.
            editing = true;
            dirty = false;
            
            if (state == 82)
            {
                setState((short) 60, null);
            }
            else if (state == 122)
            {
                setState((short) 100, null);
            }
            
            return;
        }
        
        // Delete goes to the confirmation screens 20 and 21, which remove the item.
        if (e == deleteCommand)
        {
            if (state == 82)
            {
                setState((short) 20, null);
            }
            else if (state == 122)
            {
                setState((short) 21, null);
            }
            
            return;
        }
        
        if (e == cancelCommand)
        {
            setState((short) 4, null);
            return;
        }
    }
    
    
    
    private void handleConfirm(Command e)
    {
        switch (state)
        {
            // Cancel returns to the contact detail. The fixed Delete command marks the contact as
            // removed.
            case 20:
                if (e == cancelCommand)
                {
                    setState((short) 82, null);
                    return;
                }
        
                try
                {
                    // The contact is not removed from the store. Flag 1 is swapped for flag 2 and
                    // the name is changed. For example, "Y" at time 12345 becomes "Y[12345]", so
                    // the stored name no longer equals the one typed.
                    Contact.clearFlag(contact, (byte) 1);
                    Contact.setFlag(contact, (byte) 2);
                    Long stamp = new Long(new Date().getTime());
                    contact.timestamp = stamp;
                    contact.setName(new StringBuffer().append(contact.name).append("[").append(stamp.toString()).append("]").toString());
                    
                    engine.saveContact(contact);
                    // The same search runs again. If nothing matches any more, state 81 sees
                    // `previousState` 20 and returns to the contacts menu.
                    setState((short) 81, null);
                    showInfo(new StringBuffer(getString2(40)).append(getString2(153)).toString(), null, true);
                } catch (StoreException se) {
                    setState((short) 82, null);
                    showError(se.getMessage(), null);
                }
                
                break;
                
            case 21:
                if (e == cancelCommand)
                {
                    setState((short) 122, null);
                    return;
                }
            
                try
                {                    
                    // The group is deleted by its name, and the group search then runs again.
                    engine.deleteGroup(group.text);
                    setState((short) 121, null);
                    showInfo(new StringBuffer(getString2(46)).append(getString2(153)).toString(), null, true);
                } catch (StoreException se) {
                    setState((short) 122, null);
                    showError(se.getMessage(), null);
                }
                
                break;
                
            // Cancel returns to the screen that asked (`previousState`). Otherwise all compose
            // screens are dropped and the type menu opens.
            case 317:
            case 1001:
                if (e == cancelCommand)
                {
                    setState(previousState, null);
                    return;
                }
        
                currentForm = null;
                setupForm = null;
                subjectScreen = null;
                detailsScreen = null;
                confirmForm = null;
                multiChoiceScreen = null;
                setState((short) 6, null);
                break;
                
            case 1000:
                if (e == cancelCommand)
                {
                    setState(previousState, null);
                    return;
                }
                
                // Confirming a discard removes the name box commands that states 60 and 101 left
                // in place.
                textBox.removeCommand(backCommand);
                textBox.removeCommand(okCommand);
                setState((short) 4, null);
                break;
                
            default:
                break;
        }
    }
    
    
    
    private void handleGroupName(Command e)
    {
        if (e == backCommand)
        {
            if (dirty)
            {
                setState((short) 1000, null);
            }
            else
            {
                textBox.removeCommand(backCommand);
                textBox.removeCommand(okCommand);
                setState((short) 4, null);
            }
            
            return;
        }
        
        if (e == okCommand)
        {
            // An empty name after trimming is rejected with string 139.
            if (textBox.getString().trim().length() == 0)
            {
                showError(getString2(139), null);
                return;
            }
            
            try
            {
                Collection existing;
                
                // The same duplicate rule as for contact names, using group ids. A store error
                // here, unlike in `handleNameEntry`, aborts to the contacts menu.
                if ((existing = engine.findGroup(textBox.getString().trim())) != null)
                {
                    if (editing == false) {
                        showError(getString2(128), null);
                        return;
                    }
                    
                    if (group.id != existing.id) {
                        showError(getString2(128), null);
                        return;
                    }
                }
            } catch (StoreException se) {
                setState((short) 4, null);
                showError(se.getMessage(), null);
                return;
            }
            
            // Only the checks use the trimmed text. The untrimmed box text is what gets stored.
            String name = textBox.getString();
            
            if (group.text.equals(name) == false)
            {
                group.setText(name);
                dirty = true;
            }
            
            setState((short) 102, null);
        }
    }
    
    
    
    private void handleGroupSave(Command e)
    {
        if (e == backCommand)
        {
            setState((short) 101, null);
            return;
        }
        
        if (e == saveCommand)
        {
            Vector members = new Vector();
            // The flags line up with `results` because state 100 built `itemList` from it in the
            // same order.
            boolean[] flags = new boolean[results.size()];
            itemList.getSelectedFlags(flags);
            
            for (int i = 0; i < flags.length; i++)
            {
                if (flags[i])
                {
                    members.addElement(new Integer(((Contact) results.elementAt(i)).rowId));
                }
            }
            
            // The selection replaces the member list completely, so clearing every box stores a
            // group with no members.
            group.childIds = members;
            
            try
            {
                // The name box commands from state 100 are removed now that the group flow is
                // done.
                textBox.removeCommand(backCommand);
                textBox.removeCommand(okCommand);
                
                group.timestamp = new Date().getTime();
                engine.saveGroup(group);
            } catch (StoreException se) {
                setState((short) 4, null);
                showError(se.getMessage(), null);
                return;
            }
            
            setState((short) 4, null);
            showInfo(new StringBuffer(getString2(46)).append(getString2(152)).toString(), null, true);
        }
        else if (e == cancelCommand)
        {
            textBox.removeCommand(backCommand);
            textBox.removeCommand(okCommand);
            setState((short) 4, null);
        }
    }

    
    private void handleFirstRun(Command e)
    {
        // The first-run form is no longer needed, whichever command was used.
        currentForm = null;
        
        if (e == okCommand)
        {
            phoneWarned = false;
            
            // An account is built from the engine's fields only when none was stored. An
            // unregistered stored account is reused as it is.
            if (profile == null)
            {
                profile = new Account(null, null, null, null, null, null, null, "0", 0, engine.supportEmail, "vVv", 0, false, engine.moduleName, "", engine.title, engine.category, engine.productName, engine.vendorName, engine.homeUrl);
            }
            
            editing = false;
            setState((short) 40, null);
        }
        else if (e == exitCommand)
        {
            Budwire.quit();
        }
    }
    
    
    
    private void handleProfileEdit(Command e)
    {
        if (e == exitCommand)
        {
            // Quitting before registration first stores what was typed, with the current time
            // zone, so it is filled in again at the next start.
            if (engine.isRegistered() == false)
            {
                Account entered = profileScreen.toAccount();
                entered.timeOffset = profile.timeOffset;
                entered.dst = profile.dst;
                
                try
                {
                    engine.saveAccount(entered);
                } catch (StoreException se) {}
            }
            
            profileScreen = null;
            Budwire.quit();
            return;
        }
        
        if (e == backCommand)
        {
            profileScreen = null;
            setState((short) 7, null);
            return;
        }
        
        Account entered;
        
        // The checks run in this order and stop at the first failure: name, label, first key,
        // second key length of at least 7, the one-time leading-zero warning, email, then a region
        // that must pass the email check.
        entered = profileScreen.toAccount();
        
        if (entered.name.length() == 0)
        {
            showError(new StringBuffer().append(getString2(35)).append(getString2(127)).toString(), null);
            return;
        }

        if (entered.label.length() == 0)
        {
            showError(new StringBuffer().append(getString2(36)).append(getString2(127)).toString(), null);
            return;
        }

        if (entered.firstKey.length() == 0)
        {
            showError(new StringBuffer().append(getString2(33)).append(getString2(127)).toString(), null);
            return;
        }
        
        if (entered.secondKey.length() < 7)
        {
            showError(getString2(142), null);
            return;
        }
        
        // The warning is shown once. The next OK with the same number continues.
        if (phoneWarned == false && entered.secondKey.startsWith("0"))
        {
            phoneWarned = true;
            showInfo(getString2(143), null, false);
            return;
        }

        if (entered.email.length() == 0)
        {
            showError(new StringBuffer().append(getString2(32)).append(getString2(127)).toString(), null);
            return;
        }

        if (entered.region.length() == 0)
        {
            showError(new StringBuffer().append(getString2(37)).append(getString2(127)).toString(), null);
            return;
        }

        if (AppModel.isValidEmail(entered.region) == false)
        {
            showError(getString2(145), null);
            return;
        }

        // Only after every check passes are the fields copied into the working profile.
        profile.setName(entered.name);
        profile.setLabel(entered.label);
        profile.setDisplayName(entered.displayName);
        profile.setFirstKey(entered.firstKey);
        profile.setSecondKey(entered.secondKey);
        profile.email = entered.email;
        profile.setRegion(entered.region);
        profile.setAddress(entered.address);
        profile.verified = entered.verified;

        // New mode goes on to the time zone form (41). Edit mode stores at once with action 12,
        // returning to settings (7) on success and to this form (40) on failure.
        if (editing == false)
        {
            setState((short) 41, null);
        }
        else
        {
            ActionTask profileSave;
            (profileSave = ActionTask.getInstance()).init(engine, this, progressScreen, profile, 12, null, null, (short) 7, (short) 40);
            runInBackground(profileSave, " ", " ", true);
        }
    }
    
    
    
    private void handleTimezone(Command e)
    {
        ActionTask profileSave;
        
        // The boxes are read before the command, so Back can keep the choice in new mode.
        ChoiceGroup dstBox = (ChoiceGroup) currentForm.get(0);
        ChoiceGroup timezoneBox = (ChoiceGroup) currentForm.get(1);
        
        boolean dst = (dstBox.getSelectedIndex() == 0) ? false : true;
        int timeOffset = 0;
        
        // offsets are in milliseconds
        switch (timezoneBox.getSelectedIndex())
        {
            // The reverse of the mapping in state 41. For example, index 9 gives -12600000 ms,
            // which is -3.5 hours.
            case 0:
                timeOffset = -43200000;
                break;
            case 1:
                timeOffset = -39600000;
                break;
            case 2:
                timeOffset = -36000000;
                break;
            case 3:
                timeOffset = -32400000;
                break;
            case 4:
                timeOffset = -28800000;
                break;
            case 5:
                timeOffset = -25200000;
                break;
            case 6:
                timeOffset = -21600000;
                break;
            case 7:
                timeOffset = -18000000;
                break;
            case 8:
                timeOffset = -14400000;
                break;
            case 9:
                timeOffset = -12600000;
                break;
            case 10:
                timeOffset = -10800000;
                break;
            case 11:
                timeOffset = -7200000;
                break;
            case 12:
                timeOffset = -3600000;
                break;
            case 13:
                timeOffset = 0;
                break;
            case 14:
                timeOffset = 3600000;
                break;
            case 15:
                timeOffset = 7200000;
                break;
            case 16:
                timeOffset = 10800000;
                break;
            case 17:
                timeOffset = 12600000;
                break;
            case 18:
                timeOffset = 14400000;
                break;
            case 19:
                timeOffset = 16200000;
                break;
            case 20:
                timeOffset = 18000000;
                break;
            case 21:
                timeOffset = 19800000;
                break;
            case 22:
                timeOffset = 20700000;
                break;
            case 23:
                timeOffset = 21600000;
                break;
            case 24:
                timeOffset = 23400000;
                break;
            case 25:
                timeOffset = 25200000;
                break;
            case 26:
                timeOffset = 28800000;
                break;
            case 27:
                timeOffset = 32400000;
                break;
            case 28:
                timeOffset = 34200000;
                break;
            case 29:
                timeOffset = 36000000;
                break;
            case 30:
                timeOffset = 39600000;
                break;
            case 31:
                timeOffset = 43200000;
                break;
            case 32:
                timeOffset = 46800000;
                break;
            default:
                timeOffset = 0;
                break;
        }
        
        if (e == backCommand)
        {
            currentForm = null;
            
            // In new mode, Back keeps the choice on the profile and returns to profile entry (40),
            // which is rebuilt from that profile. In edit mode it returns to settings without
            // saving.
            if (editing == false)
            {
                profile.dst = dst;
                profile.timeOffset = timeOffset;
                setState((short) 40, null);
                return;
            }
            
            setState((short) 7, null);
            return;
        }
        
        if (e == saveCommand)
        {
            profile.dst = dst;
            profile.timeOffset = timeOffset;
            // The suffix is rebuilt at once, so full dates show the new zone.
            setTimeSuffix(timeOffset, dst);
            
            // New mode registers with action 10 (success state -1, failure state 40). Edit mode
            // stores with action 12 (success state 7, failure state back to 41).
            if (editing == false)
            {
                (profileSave = ActionTask.getInstance()).init(engine, this, progressScreen, profile, 10, null, null, (short) -1, (short) 40);
            }
            else
            {
                (profileSave = ActionTask.getInstance()).init(engine, this, progressScreen, profile, 12, null, null, (short) 7, (short) 41);
            }
            
            runInBackground(profileSave, " ", " ", true);
        }
    }
    
    
    
    private void handlePreferences(Command e)
    {
        if (e == backCommand)
        {
            currentForm = null;
            setState((short) 7, null);
            return;
        }
        
        if (e == helpCommand)
        {
            showNotice(getString2(223), null);
            return;
        }
        
        if (e == saveCommand)
        {
            // Items 1 and 2 are the two boxes. Item 0 is the text.
            boolean sendAtOnce = ((ChoiceGroup) currentForm.get(1)).isSelected(0);
            boolean helpShown = ((ChoiceGroup) currentForm.get(2)).isSelected(0);
            
            try
            {
                engine.setSendAtOnce(sendAtOnce);
                engine.setHelpShown(helpShown);
            } catch (StoreException se) {
                showError(se.getMessage(), null);
                return;
            }
            
            currentForm = null;
            setState((short) 7, null);
        }
    }
    
    
    
    private void handleTableSelect(Command e)
    {        
        if (e == backCommand)
        {
            itemList = null;
            setState((short) 7, null);
            return;
        }
        
        if (e == helpCommand)
        {
            showNotice(getString2(224), null);
            return;
        }
        
        // `nameKey` is the same byte code that `loadTables` used for that table. The editor is
        // shown without changing `state`, so `state` stays 43.
        int nameKey = -1;
        ItemList table = null;
        String table_name = null;
        
        switch(itemList.getSelectedIndex())
        {
            case 0:
                nameKey = 3;
                table = subsTable;
                table_name = "IRB_Subs";
                break;
            case 1:
                nameKey = 4;
                table = detailsTable;
                table_name = "IRB_Dtls";
                break;
            case 2:
                nameKey = 7;
                table = timeTable;
                table_name = "IRB_Time";
                break;
            case 3:
                nameKey = 6;
                table = responseTable;
                table_name = "IRB_Rsp";
                break;
            case 4:
                nameKey = 5;
                table = customTable;
                table_name = "IRB_Cus";
                break;
            default:
                break;
        }
        
        StringBuffer title = new StringBuffer(getString2(173));
        title.append(": ").append(table.description);
        
        showScreen(new ItemEditorScreen(this, itemList, (byte) nameKey, table, table_name, title.toString(), selectCommand, getString2(173), backCommand, saveCommand));
    }
    
    
    
    private void handleRecipients(Command e)
    {
        if (e == backCommand)
        {
            // With changes, Back asks for confirmation (1001). Without changes, every compose
            // screen is dropped and the type menu opens.
            if (dirty)
            {
                setState((short) 1001, null);
                return;
            }
            
            currentForm = null;
            setupForm = null;
            subjectScreen = null;
            detailsScreen = null;
            confirmForm = null;
            multiChoiceScreen = null;
            setState((short) 6, null);
            return;
        }
        
        if (e == helpCommand)
        {
            showNotice(getString2(202), null);
            return;
        }
        
        if (e == okCommand)
        {
            int first;
            
            // Type 5 has no scope box. For the others, the scope box sets `options` to 1 when
            // ticked and 0 when not.
            if (messageType == 5)
            {
                first = 0;
            }
            else
            {
                boolean[] scopeFlags = new boolean[1];
                ((ChoiceGroup) currentForm.get(0)).getSelectedFlags(scopeFlags);
                
                if (scopeFlags[0])
                {
                    message.options = 1;
                }
                else
                {
                    message.options = 0;
                }
                
                first = 1;
            }

            // the contact box follows the group box when groups exist
            int cgIndex = first;

            if (groups != null)
            {
                cgIndex++;
            }

            // Example: type 1 with groups has scope at 0, groups at 1 and contacts at 2, so
            // `cgIndex` is 2 for contacts and then 1 for groups. Type 5 without groups has
            // contacts at 0.
            boolean[] flags = new boolean[contacts.size()];
            ((ChoiceGroup) currentForm.get(cgIndex)).getSelectedFlags(flags);

            if (groups != null)
            {
                cgIndex--;

                boolean[] groupFlags = new boolean[groups.size()];
                ((ChoiceGroup) currentForm.get(cgIndex)).getSelectedFlags(groupFlags);

                for (int i = 0; i < groups.size(); i++)
                {
                    Vector childIds;

                    // Members of each ticked group are added by ticking the matching contact,
                    // found with `equals`. A member that cannot be fetched is skipped. A member
                    // with the profile's own prefix and number stops the save, unless the type is
                    // 5.
                    if (groupFlags[i] && (childIds = ((Collection) groups.elementAt(i)).childIds) != null)
                    {
                        Enumeration children = childIds.elements();

                        while (children.hasMoreElements())
                        {
                            try
                            {
                                Contact member = engine.getContact((Integer) children.nextElement());

                                if (!member.prefix.equals(profile.firstKey) || !member.number.equals(profile.secondKey) || message.type == 5)
                                {
                                    for (int j = 0; j < contacts.size(); j++)
                                    {
                                        if (((Contact) contacts.elementAt(j)).equals(member))
                                        {
                                            flags[j] = true;
                                            break;
                                        }
                                    }
                                    continue;
                                }
                                
                                showError(new StringBuffer(getString2(137)).append(getString2(136)).toString(), null);
                                return;
                            }
                            catch (StoreException se) {}
                        }
                    }
                }
            }

            Vector chosen = new Vector();

            for (int i = 0; i < contacts.size(); i++)
            {
                if (flags[i])
                {
                    // Contacts ticked directly go through the same own-number check, with string
                    // 137. Type 5 also rejects a contact without a phone, with string 138.
                    Contact entry = (Contact) contacts.elementAt(i);

                    if (entry.prefix.equals(profile.firstKey) && entry.number.equals(profile.secondKey) && message.type != 5)
                    {
                        showError(getString2(137), null);
                        return;
                    }

                    if (entry.prefix.equals("") && entry.number.equals("") && message.type == 5)
                    {
                        showError(getString2(138), null);
                        return;
                    }

                    chosen.addElement(entry);
                }
            }

            // At least one recipient is required, otherwise string 135 is shown.
            if (chosen.size() == 0)
            {
                showError(getString2(135), null);
                return;
            }

            // The recipients are stored as delimited strings. `level` must equal the number
            // of tokens, because the detail view loops over them.
            message.level = (short) chosen.size();
            // Each recipient is stored as a `toDelimited` string. State 501 parses them back with
            // `Contact.parse`.
            String[] tokens = new String[(short) chosen.size()];
            int i2 = 0;

            Enumeration chosenContacts = chosen.elements();

            while (chosenContacts.hasMoreElements())
            {
                tokens[i2++] = ((Contact) chosenContacts.nextElement()).toDelimited();
            }

            message.tags = tokens;

            dirty = true;
            setState((short) 312, null);
        }
    }
    
    
    
    private void handleScheduleTime(Command e)
    {
        if (e == backCommand)
        {
            setState((short) 311, null);
            return;
        }
        
        if (e == helpCommand)
        {
            // Type 5 has its own help. Other types start with string 203 and add type-specific
            // strings: 1 adds four, 2 adds six and 3 adds four.
            if (messageType == 5)
            {
                showNotice(getString2(214), null);
                return;
            }
            
            StringBuffer help = new StringBuffer(getString2(203));
            
            switch (messageType)
            {
                case 1:
                    help.append(getString2(206));
                    help.append(getString2(208));
                    help.append(getString2(210));
                    help.append(getString2(212));
                    break;
                    
                case 2:
                    help.append(getString2(204));
                    help.append(getString2(205));
                    help.append(getString2(206));
                    help.append(getString2(209));
                    help.append(getString2(212));
                    help.append(getString2(213));
                    break;
                    
                case 3:
                    help.append(getString2(204));
                    help.append(getString2(205));
                    help.append(getString2(207));
                    help.append(getString2(211));
                    break;

                default:
                    break;
            }
            
            showNotice(help.toString(), null);
            return;
        }
        
        if (e == okCommand)
        {
            Date now = new Date();
            Calendar date = Calendar.getInstance();
            date.setTime(new Date(setupForm.getPrimaryMillis()));
            
            Calendar endDate = Calendar.getInstance();
            endDate.setTime(new Date(setupForm.getSecondaryMillis()));
            
            // A primary time of 0 means none was set. Any other value must not be in the past.
            if (setupForm.getPrimaryMillis() != 0L && setupForm.getPrimaryMillis() < now.getTime())
            {
                showError(getString2(129), null);
                return;
            }
            
            if (messageType == 2)
            {
                // Type 2 also checks the secondary time, which must be unset or in the future.
                if (setupForm.getSecondaryMillis() != 0L && setupForm.getSecondaryMillis() < now.getTime())
                {
                    showError(getString2(129), null);
                    return;
                }
                
                // The secondary time must be at least 30 minutes before the primary. For example,
                // 9:45 against 10:00 gives 10:15 > 10:00, which is rejected. With both times at 0,
                // 1800000 > 0 is also rejected, so type 2 needs a primary time.
                if (setupForm.getSecondaryMillis() + 30 * 60 * 1000L > setupForm.getPrimaryMillis())
                {
                    showError(getString2(141), null);
                    return;
                }
            }
            
            // A negative number from the setup form is rejected with string 131.
            if (setupForm.getNumber() < 0)
            {
                showError(getString2(131), null);
                return;
            }
            
            // Types 2 and 3 need a primary time at least one hour ahead. A time 40 minutes ahead
            // gives string 140. An unset time of 0 is at the epoch, so it fails as well.
            if (messageType == 2 || messageType == 3)
            {
                Calendar min = Calendar.getInstance();
                min.setTime(new Date(now.getTime() + 60 * 60 * 1000L));
                
                if (date.before(min))
                {
                    showInfo(getString2(140), null, false);
                    return;
                }
            }
            
            dirty = true;
            setState((short) 313, null);
        }
    }
    
    
    
    private void handleSubjectText(Command e)
    {
        // Done steps back to the setup form, keeping the typed subject.
        if (e == doneCommand)
        {
            setState((short) 312, null);
            return;
        }
        
        if (e == helpCommand)
        {
            if (message.type == 5)
            {
                showNotice(new StringBuffer().append(getString2(216)).append(getString2(219)).toString(), null);
                return;
            }
            
            showNotice(new StringBuffer().append(getString2(215)).append(getString2(219)).toString(), null);
            return;
        }
        
        // Delete asks whether to discard the whole compose (317).
        if (e == deleteCommand)
        {
            setState((short) 317, null);
            return;
        }
        
        // Only type 5 has Save here. It stores the compose from this screen.
        if (e == saveCommand)
        {
            if (subjectScreen.getString().trim().length() == 0)
            {
                showError(getString2(139), null);
                return;
            }
            
            saveEntry();
            return;
        }
        
        if (e == okCommand)
        {
            if (subjectScreen.getString().trim().length() == 0)
            {
                showError(getString2(139), null);
                return;
            }
            
            // Type 1 with a contact person goes on past the details with OK. Type 1 without one
            // ends at the details screen with Save and Delete. Other types always go on with OK.
            if (messageType == 1)
            {
                if (setupForm.hasContactPerson())
                {
                    detailsScreen.addCommand(okCommand);
                    detailsScreen.removeCommand(saveCommand);
                }
                else
                {
                    detailsScreen.addCommand(saveCommand);
                    detailsScreen.addCommand(deleteCommand);
                    detailsScreen.removeCommand(okCommand);
                }
            }
            else
            {
                detailsScreen.addCommand(okCommand);
            }
            
            setState((short) 314, null);
            return;
        }
        
        // table commands carry the table index in their priority
        int table = e.getPriority() - 120;
        
        // Example: priority 122 gives index 2, which is the time table. The screen's own item list
        // is switched to that table and shown without changing `state`.
        subjectScreen.saveCaretAndGetItemList().setIndex(table);
        showScreen(subjectScreen.saveCaretAndGetItemList());
    }
    
    
    
    private void handleDetailsText(Command e)
    {
        if (e == doneCommand)
        {
            setState((short) 313, null);
            return;
        }
        
        if (e == helpCommand)
        {
            showNotice(new StringBuffer().append(getString2(217)).append(getString2(219)).toString(), null);
            return;
        }
        
        if (e == deleteCommand)
        {
            setState((short) 317, null);
            return;
        }
        
        if (e == saveCommand)
        {
            saveEntry();
            return;
        }
        
        if (e == okCommand)
        {
            // Type 1 ends at the sender form, so that form gets Save and Cancel in place of OK.
            if (messageType == 1)
            {
                confirmForm.addCommand(saveCommand);
                confirmForm.addCommand(cancelCommand);
                confirmForm.removeCommand(okCommand);
            }
            
            // With a contact person, the sender form (315) comes next. Otherwise the answer
            // options (316) follow.
            if (setupForm.hasContactPerson())
            {
                setState((short) 315, null);
                return;
            }
            
            setState((short) 316, null);
            return;
        }
        
        int table = e.getPriority() - 120;
        
        // The same arithmetic with the details order: priority 120 opens the details table here,
        // where it opens the subs table on the subject screen.
        detailsScreen.saveCaretAndGetItemList().setIndex(table);
        showScreen(detailsScreen.saveCaretAndGetItemList());
    }
    
    
    
    private void handleContactPerson(Command e)
    {
        if (e == backCommand)
        {
            setState((short) 314, null);
            return;
        }
        
        // OK leads to the answer options. Only types 2 and 3 leave OK on this form.
        if (e == okCommand)
        {
            setState((short) 316, null);
            return;
        }
        
        // Cancel drops every compose screen and returns to the type menu without asking.
        if (e == cancelCommand)
        {
            currentForm = null;
            setupForm = null;
            subjectScreen = null;
            detailsScreen = null;
            confirmForm = null;
            multiChoiceScreen = null;
            setState((short) 6, null);
            return;
        }
        
        if (e == saveCommand)
        {
            saveEntry();
        }
    }
    
    
    
    private void handleAnswerOptions(Command e)
    {
        if (e == doneCommand)
        {
            // Done steps back to the previous screen: the sender form when there is a contact
            // person, and the details otherwise.
            if (setupForm.hasContactPerson())
            {
                setState((short) 315, null);
                return;
            }
            
            setState((short) 314, null);
            return;
        }
        
        if (e == helpCommand)
        {
            showNotice(getString2(218), null);
            return;
        }
        
        if (e == deleteCommand)
        {
            setState((short) 317, null);
            return;
        }
        
        if (e == saveCommand)
        {
            int extra = 0;
            
            // The "other" answer counts as one extra option. The total must be from 2 to 11, so 10
            // options plus "other" (11) passes, while 11 plus "other" (12) gives string 148.
            if (setupForm.isOtherAnswerAllowed())
            {
                extra = 1;
            }
            
            message.aliases = multiChoiceScreen.getValues(null);
            short responseCount = (short) (extra + ((message.aliases == null) ? 0 : message.aliases.length));
            
            if (responseCount < 2)
            {
                showError(getString2(147), null);
                return;
            }
            
            if (responseCount > 11)
            {
                showError(getString2(148), null);
                return;
            }
            
            saveEntry();
            return;
        }
        
        // Any command not handled above is passed to the screen to move an item.
        multiChoiceScreen.moveItem();
    }
    
    
    
    /**
     * Copies all composed fields into the event and stores it, then drops the flow's screens. If
     * Send at once is on, the queue runs in the background straight away. Otherwise a "saved"
     * notice is shown. A store failure returns to the type menu with the error.
     */
    private void saveEntry()
    {
        try
        {
            // Each composed field is copied into the event just before storing it, so a store
            // failure leaves the screens untouched until the catch returns to the type menu.
            message.label = engine.buildTransactionId(profile);
            message.type = messageType;
            message.created = new Date().getTime();
            message.setTimeZone("xXx");
            message.rank = profile.timeOffset;
            message.enabled = profile.dst;
            message.setAlias(profile.displayName);
            message.setRegion("");
            // The setup form's primary time, number and secondary time become `updated`, `width`
            // and `expires`. State 501 shows them later.
            message.updated = setupForm.getPrimaryMillis();
            message.width = setupForm.getNumber();
            message.expires = setupForm.getSecondaryMillis();
            message.setSummary(subjectScreen.getString());
            message.setNotes(detailsScreen.getString());
            
            if (setupForm.hasContactPerson())
            {
                // The sender index from `confirmForm` is read against `contacts`, the same Vector
                // that built the sender box.
                Contact sender = (Contact) contacts.elementAt(((ChoiceGroup) confirmForm.get(0)).getSelectedIndex());
                message.setOwner(sender.toDelimited());
            }
            else
            {
                message.setOwner("");
            }
            
            if (messageType != 1 && messageType != 5)
            {
                message.hidden = setupForm.isMultipleChoice();
                
                // When "other" is allowed, string 162 is added as the last option and `status`
                // holds its index. For example, 3 options plus "other" gives 4 entries and
                // `status` 3.
                if (setupForm.isOtherAnswerAllowed())
                {
                    message.locked = true;
                    message.aliases = multiChoiceScreen.getValues(getString2(162));
                    message.status = (byte) (message.aliases.length - 1);
                }
                else
                {
                    message.locked = false;
                    message.aliases = multiChoiceScreen.getValues(null);
                }
            }
            else
            {
                message.aliases = null;
            }
            
            // The event is stored with flag 524288. Together with flag 2, that flag later turns
            // Delete on its detail screen into the withdraw confirmation.
            engine.applyMessageRules(message, 524288L, false, false, setupForm.isResultsDeferred());

            // The flow's screens are dropped so the next compose builds fresh ones.
            currentForm = null;
            setupForm = null;
            subjectScreen = null;
            detailsScreen = null;
            confirmForm = null;
            multiChoiceScreen = null;
            
            // With send at once on, action 31 runs the queue and returns to the type menu (6) on
            // both outcomes. Otherwise the timed notice 117 is shown there.
            if (engine.isSendAtOnce())
            {
                ActionTask queueTask;
                (queueTask = ActionTask.getInstance()).init(engine, this, progressScreen, profile, 31, null, null, (short) 6, (short) 6);
                runInBackground(queueTask, " ", " ", true);
                return;
            }
            
            setState((short) 6, null);
            showInfo(getString2(117), null, true);
        } catch (StoreException se) {
            setState((short) 6, null);
            showError(se.getMessage(), null);
        }
    }
    
    
    
    private void refreshTitles()
    {
        StringBuffer code = new StringBuffer();
        // Each menu title that has been built gets the activation code in brackets. For example,
        // code "K" gives "<title> [K]".
        code.append(" [").append(engine.getActivationCode()).append("]");
        
        if (homeMenu != null)
        {
            homeMenu.setTitle(new StringBuffer(getString2(0)).append(code.toString()).toString());
        }
        
        if (messagesMenu != null)
        {
            messagesMenu.setTitle(new StringBuffer(getString2(2)).append(code.toString()).toString());
        }
        
        if (typeMenu != null)
        {
            typeMenu.setTitle(new StringBuffer(getString2(3)).append(code.toString()).toString());
        }
    }
    
    
    
    private void refreshStats()
    {
        try
        {
            int total = 0;
            int unread = 0;

            // For each mask, the first count is taken with `true` and the second with `false`. A
            // non-zero second count gives a label such as "<label> (2/5)". A zero count gives the
            // bare label. A store error leaves the remaining rows as they were.
            unread = engine.countItems(256L, true);

            if ((total = engine.countItems(256L, false)) > 0)
            {
                messagesMenu.set(1, new StringBuffer(getString2(10)).append(" (").append(unread).append("/").append(total).append(")").toString(), null);
            }
            else
            {
                messagesMenu.set(1, getString2(10), null);
            }

            unread = engine.countItems(2048L, true);

            if ((total = engine.countItems(2048L, false)) > 0)
            {
                messagesMenu.set(2, new StringBuffer(getString2(11)).append(" (").append(unread).append("/").append(total).append(")").toString(), null);
            }
            else
            {
                messagesMenu.set(2, getString2(11), null);
            }

            unread = engine.countItems(1024L, true);

            if ((total = engine.countItems(1024L, false)) > 0)
            {
                messagesMenu.set(3, new StringBuffer(getString2(12)).append(" (").append(unread).append("/").append(total).append(")").toString(), null);
            }
            else
            {
                messagesMenu.set(3, getString2(12), null);
            }

            unread = engine.countItems(512L, true);

            if ((total = engine.countItems(512L, false)) > 0)
            {
                messagesMenu.set(4, new StringBuffer(getString2(13)).append(" (").append(unread).append("/").append(total).append(")").toString(), null);
            }
            else
            {
                messagesMenu.set(4, getString2(13), null);
            }
        } 
        catch (StoreException se) { }
    }

    
    
    private void handleMessageList(Command e)
    {
        if (e == doneCommand)
        {
            // Done drops the list and returns to the messages menu.
            itemList = null;
            setState((short) 5, null);
        }
        else if (e == allCommand)
        {
            filterOn = false;
            setState((short) 500, null);
        }
        else if (e == filterCommand)
        {
            filterOn = true;
            setState((short) 500, null);
        }
        else if (e == sortCommand)
        {
            // Sort flips the order flag and rebuilds the list.
            sortToggled = !sortToggled;
            setState((short) 500, null);
        }
        else
        {
            if (e == helpCommand)
            {
                showNotice(getString2(220), null);
                return;
            }
            
            // The row index is the element index in `results`, because state 500 built the rows in
            // that order.
            message = (Event) results.elementAt(itemList.getSelectedIndex());
            setState((short) 501, null);
        }
    }
    
    
    
    private void handleMessageDetail(Command e)
    {
        if (e == backCommand)
        {
            currentForm = null;
            setState((short) 500, null);
            return;
        }
        
        if (e == helpCommand)
        {
            showNotice(getString2(221), null);
            return;
        }
        
        if (e == deleteCommand)
        {
            // Delete on these events goes to the withdraw confirmation (504). Otherwise flag
            // 2097152 is applied straight away.
            if ((Event.hasFlag(message, 2L) && Event.hasFlag(message, 524288L)) || Event.hasFlag(message, 1L))
            {
                setState((short) 504, null);
                return;
            }
            
            try
            {
                // Other events get flag 2097152 at once and the list opens. State 501 then offers
                // Reset in place of Delete.
                engine.applyMessageRules(message, 2097152L, false, false, false);
                setState((short) 500, null);
            }
            catch (StoreException se) {
                setState((short) 501, null);
                showError(se.getMessage(), null);
            }
            
            return;
        }
        
        if (e == resetCommand)
        {
            try
            {
                // Reset applies flag 134217728 and returns to the list with timed notice 123.
                engine.applyMessageRules(message, 134217728L, false, false, false);
                setState((short) 500, null);
                showInfo(getString2(123), null, true);
            }
            catch (StoreException se)
            {
                setState((short) 501, null);
                showError(se.getMessage(), null);
            }

            return;
        }
        
        if (e == optionsCommand)
        {
            setState((short) 505, null);
            return;
        }
        
        if (e == answersCommand)
        {
            setState((short) 502, null);
            return;
        }
        
        if (e == shareCommand)
        {
            try
            {
                // Share applies flag 4194304. A store error is ignored, and the detail stays
                // shown.
                engine.applyMessageRules(message, 4194304L, false, false, false);
                setState((short) 500, null);
                showInfo(getString2(124), null, true);
            }
            catch (StoreException se) {}
        
            return;
        }
    }
    
    
    
    private void handleAnswerList(Command e)
    {
        int[] counts;
        
        if (e == backCommand)
        {
            setState((short) 501, null);
            return;
        }
        
        if (e == helpCommand)
        {
            showNotice(getString2(222), null);
            return;
        }
        
        if (e == decideCommand)
        {
            setState((short) 506, null);
            return;
        }
        
        counts = message.counts;
        selectedIndex = itemList.getSelectedIndex();
        
        // An option's detail opens only when there are counts and this option has at least one
        // answer.
        if (counts.length > 0 && counts[selectedIndex] > 0)
        {
            setState((short) 503, null);
        }
    }
    
    
    
    private void handleAnswerDetail(Command e)
    {
        // Back is the only command on the option detail.
        if (e == backCommand)
        {
            setState((short) 502, null);
        }
    }
    
    
    
    private void handleWithdraw(Command e)
    {
        if (e == cancelCommand)
        {
            setState((short) 501, null);
            return;
        }
        
        // The fixed Delete command on the withdraw form applies flag 2097152, the same flag as a
        // direct delete, and returns to the list.
        try
        {
            engine.applyMessageRules(message, 2097152L, false, false, false);
            setState((short) 500, null);
        }
        catch (StoreException se) {
            setState((short) 501, null);
            showError(se.getMessage(), null);
        }
    }
    
    
    
    private void handleAnswerForm(Command e)
    {
        if (e == backCommand)
        {
            currentForm = null;
            setState((short) 501, null);
            return;
        }
        
        if (e == saveCommand)
        {
            boolean[] flags = new boolean[message.aliases.length];
            ((ChoiceGroup) currentForm.get(0)).getSelectedFlags(flags);
            
            // With "other" allowed, the last option is the one `saveEntry` appended. Text is
            // required exactly when that option is picked: strings 164 and 165 cover the two
            // mismatches.
            if (message.locked)
            {
                if (flags[message.aliases.length - 1] == false && ((TextField) currentForm.get(1)).getString().trim().length() > 0)
                {
                    showError(getString2(165), null);
                    return;
                }
                
                if (flags[message.aliases.length - 1] && ((TextField) currentForm.get(1)).getString().trim().length() == 0)
                {
                    showError(getString2(164), null);
                    return;
                }
                
                message.extra = ((TextField) currentForm.get(1)).getString();
            }
            
            // At least one answer must be picked, otherwise string 163 is shown.
            short count = 0;
            
            for (short i = 0; i < flags.length; i++)
            {
                if (flags[i]) { count++; }
            }
            
            if (count == 0)
            {
                showError(getString2(163), null);
                return;
            }
   
            message.marks = flags;
            
            try {
                // The picked flags are stored as `marks` with flag 67108864. With send at once on,
                // action 30 runs and returns to the list (500) on both outcomes.
                engine.applyMessageRules(message, 67108864L, false, false, false);
                
                currentForm = null;
                
                if (engine.isSendAtOnce())
                {
                    ActionTask queueTask;
                    (queueTask = ActionTask.getInstance()).init(engine, this, progressScreen, profile, 30, null, null, (short) 500, (short) 500);
                    runInBackground(queueTask, " ", " ", true);
                    return;
                }
                
                setState((short) 500, null);
                showInfo(getString2(117), null, true);
            }
            catch (StoreException se) {
                showError(se.getMessage(), null);
            }
        }
    }

    
    private void handleDecisionForm(Command e)
    {
        if (e == backCommand)
        {
            setState((short) 502, null);
            return;
        }
        
        if (e == saveCommand)
        {
            // The two options come from an exclusive group, so exactly one of the two flags is
            // true. They are passed to `applyMessageRules` as its two boolean choices.
            boolean[] flags = new boolean[2];
            ((ChoiceGroup) confirmForm.get(0)).getSelectedFlags(flags);
            // The comment is stored as `region`. State 501 shows it after strings 78 or 79.
            message.setRegion(((TextField) confirmForm.get(1)).getString());
            
            try
            {
                engine.applyMessageRules(message, 16777216L, flags[0], flags[1], false);
                
                // As in `handleAnswerForm`, send at once runs action 30 and returns to the list.
                // Otherwise the timed notice 117 is shown there.
                if (engine.isSendAtOnce())
                {
                    ActionTask reportTask;
                    (reportTask = ActionTask.getInstance()).init(engine, this, progressScreen, profile, 30, null, null, (short) 500, (short) 500);
                    runInBackground(reportTask, " ", " ", true);
                    return;
                }
                
                setState((short) 500, null);
                showInfo(getString2(117), null, true);
            }
            catch (StoreException se) {
                showError(se.getMessage(), null);
            }
        }
    }
    


    private void runInBackground(Runnable task, String title, String text, boolean timeout)
    {
        // The progress screen is shown without changing `state` or `currentScreen`, so an alert
        // raised meanwhile returns to the screen that was shown before. The task's success or
        // failure state decides what follows.
        progressScreen.setMessage(title, text, timeout);
        display.setCurrent(progressScreen);
        
        // Each call starts a new thread, so the user interface thread returns at once and the
        // progress screen can update.
        new Thread(task).start();
    }
}
