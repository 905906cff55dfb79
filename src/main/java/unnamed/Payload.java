package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Phrase picker: a list over the values of one of the given tables. Choosing a row hands its text
 * to the listener's setMessage; `cmd` leaves the list through notifyDone, as the select command
 * leaves the list in ItemEditorScreen. A text box passes null for the five trailing arguments and
 * keeps the table commands on itself. The option editor passes stay = true with its labels and
 * commands: the list then stays open after a pick so several options can be added in a row.
 */
public final class Payload extends List implements CommandListener {

    public Listener listener;
    public String excluded;
    public ItemList[] list;
    public int index;
    public Command cmd;
    public boolean stay;

    /**
     * Put before the table's name in the title; null shows the name alone.
     */
    public String title;

    /**
     * Shown briefly after a pick while the listener still takes more.
     */
    public String addedText;

    /**
     * Shown on the listener's screen once it takes no more.
     */
    public String fullText;

    /**
     * Picks the selected row; null leaves that to the list's own select command.
     */
    public Command pickCommand;

    /**
     * Shows the next table; null when the table commands sit on the listener's screen.
     */
    public Command nextCommand;

    public Payload(final Listener listener, final String excluded, final ItemList[] list, final int index,
                   final Command cmd, final boolean stay, final String title, final String addedText,
                   final String fullText, final Command pickCommand, final Command nextCommand) {
        super("", List.IMPLICIT);
        this.listener = listener;
        this.excluded = excluded;
        this.list = list;
        this.cmd = cmd;
        this.stay = stay;
        this.title = title;
        this.addedText = addedText;
        this.fullText = fullText;
        this.pickCommand = pickCommand;
        this.nextCommand = nextCommand;
        // cmd must not be null, since addCommand rejects null.
        addCommand(cmd);
        if (pickCommand != null) {
            // Replaces the implicit list's default select command, so a pick reaches commandAction
            // as pickCommand.
            setSelectCommand(pickCommand);
        }
        if (nextCommand != null) {
            addCommand(nextCommand);
        }
        setCommandListener(this);
        // setIndex reads title, excluded and list, so it runs after they are set.
        setIndex(index);
    }

    /**
     * Refills the list from table `index`, leaving out the value equal to `excluded`. A table
     * loaded with no values has a null array and gives an empty list.
     */
    public final void setIndex(final int index) {
        this.index = index;
        ItemList table = list[index];
        setTitle(title == null ? table.description : title + ": " + table.description);
        deleteAll();
        if (table.values != null) {
            for (int i = 0; i < table.values.length; i++) {
                // A null excluded matches no value, so every value is listed. The values
                // themselves must not be null.
                if (!table.values[i].equals(excluded)) {
                    append(table.values[i], null);
                }
            }
        }
    }

    /**
     * In stay mode the listener's getMessage tells whether it takes another row: null means it
     * is full, and the picker is left.
     */
    public final void commandAction(final Command c, final Displayable d) {
        if (c == cmd) {
            listener.notifyDone();
            return;
        }
        if (c == nextCommand) {
            // Wraps around: with 3 tables, index 2 goes to 0.
            setIndex((index + 1) % list.length);
            return;
        }
        // An empty list has no selection, so a pick does nothing.
        if (getSelectedIndex() < 0) {
            return;
        }
        // Any other command picks, whether pickCommand or the list's own select command.
        listener.setMessage(getString(getSelectedIndex()));
        if (stay) {
            // Asked after setMessage, so the option just added counts: with maxCount 2, the second
            // pick ends the picker.
            if (listener.getMessage() == null) {
                listener.notifyDone();
                AppController.showInfo(fullText, null, false);
            } else {
                AppController.showInfo(addedText, null, true);
            }
        }
    }
}
