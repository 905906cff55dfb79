package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * Answer-option editor for message types 2 and 3. The rows are the options in order, then the
 * add row while fewer than `maxCount` options are set. AppController is the command listener;
 * every command it does not handle itself, the list's select among them, reaches moveItem.
 */
public final class MultiChoiceScreen extends List implements Listener {

    public Vector options;
    public int maxCount;
    public String addLabel;
    public Payload itemList;

    /**
     * addLabel is the add row and the picker's title; addedText and fullText are the picker's
     * notices; confirmCommand picks a phrase and skipCommand turns to the next table.
     */
    public MultiChoiceScreen(final AppController appController, final String title, final int maxCount,
                             final String addLabel, final ItemList[] list, final int index, final Command cmd,
                             final String addedText, final String fullText, final Command confirmCommand,
                             final Command skipCommand) {
        super(title, List.IMPLICIT);
        this.options = new Vector();
        this.maxCount = maxCount;
        this.addLabel = addLabel;
        // One picker, built once, serves every add. Stay mode keeps it open between picks, and
        // nothing is excluded.
        itemList = new Payload(this, null, list, index, cmd, true, addLabel, addedText, fullText, confirmCommand, skipCommand);
        refresh();
    }

    private void refresh() {
        // Rebuilt from options on every change, so row i is options[i]. The add row, when shown,
        // is at options.size().
        deleteAll();
        for (int i = 0; i < options.size(); i++) {
            append((String) options.elementAt(i), null);
        }
        if (options.size() < maxCount) {
            append(addLabel, null);
        }
    }

    /**
     * On the add row it opens the picker. On an option it moves that option up one place and keeps
     * it selected, so repeated presses carry it further up; the first option stays.
     */
    public final void moveItem() {
        int i = getSelectedIndex();
        // Only the add row has this index. With maxCount options there is no add row, and the
        // picker cannot open from here.
        if (i == options.size()) {
            AppController.showScreen(itemList);
            return;
        }
        // Row 0 stays where it is, and -1 (nothing selected) does nothing.
        if (i > 0) {
            Object moved = options.elementAt(i);
            options.setElementAt(options.elementAt(i - 1), i);
            options.setElementAt(moved, i - 1);
            refresh();
            // Keeps the moved option selected, so the next press moves it again.
            setSelectedIndex(i - 1, true);
        }
    }

    /**
     * The options in order, then `extra` when it is not null; null when that gives nothing.
     */
    public final String[] getValues(final String extra) {
        int count = options.size() + ((extra == null) ? 0 : 1);
        if (count == 0) {
            return null;
        }
        String[] values = new String[count];
        // copyInto fills the first slots: options {Yes, No} with extra "X" give {Yes, No, X}.
        options.copyInto(values);
        if (extra != null) {
            values[count - 1] = extra;
        }
        return values;
    }

    public final void setResult(final Payload payload) {
        itemList = payload;
    }

    /**
     * Adds the picked phrase as the last option. The picker stays shown and asks getMessage next.
     */
    public final void setMessage(final String message) {
        options.addElement(message);
        refresh();
    }

    public final void notifyDone() {
        AppController.showScreen(this);
    }

    /**
     * The add row's label while another option fits, null once the list is full.
     */
    public final String getMessage() {
        // Payload leaves the picker when this is null.
        return (options.size() < maxCount) ? addLabel : null;
    }

}
