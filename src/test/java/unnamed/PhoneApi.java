package unnamed;

/**
 * What a test does with a phone: the same on a phone in the test's own class loader and on one
 * isolated in a loader of its own (a second user), so only JDK types cross it.
 */
public interface PhoneApi {
    /** The shown screen's title, or the alert's. */
    String title();

    /** Every text on the shown screen, a line each: items' labels and texts, list entries, an alert's text. */
    String text();

    /** Fires the command with this label on the shown screen; on an alert, dismisses it. */
    void press(String label);

    /** On a list, fires its select command on the first entry that starts with this text. */
    void choose(String entry);

    /** Presses and releases the key of this game action on the shown screen, as the keypad does. */
    void key(int gameAction);

    /** Pastes the text through the device's input method into the screen that holds it, as typed text goes. */
    void paste(String text);

    /** Sets the text of form item `item`, or of the text box when `item` is -1. */
    void type(int item, String value);

    /** Sets entry `index` of the choice group at form item `item`, or of the list when `item` is -1. */
    void check(int item, int index, boolean on);

    /** Sets the date field at form item `item`. */
    void date(int item, long millis);

    /** Waits for a screen whose title holds this text; returns its text. */
    String waitFor(String title);
}
