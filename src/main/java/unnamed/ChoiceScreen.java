/*
 * A text box that receives text chosen on another screen and inserts it where the user's caret
 * was. saveCaretAndGetItemList records the caret before handing out the Payload, and setMessage
 * later brings this box back to the display and inserts the text at that position.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ChoiceScreen extends TextBox implements Listener {

    public AppController owner;
    public Payload itemList;

    public int insertPosition;

    public final Payload saveCaretAndGetItemList() {
        insertPosition = this.getCaretPosition();
        return itemList;
    }

    public final void setResult(final Payload payload) {
        itemList = payload;
    }

    public final void setMessage(final String message) {
        AppController.showScreen(this);
        String current = this.getString();
        // The +1 counts the space added after the message. For example, with 10 characters
        // present, a 9-character message and a maximum of 20, the total is 20 and the text fits; a
        // 10-character message gives 21, so an error is shown and nothing is inserted.
        if ((current.length() + 1 + message.length()) > this.getMaxSize()) {
            AppController.showError(AppController.getString2(130), null);
            return;
        }
        String uri = message + " ";
        char[] val = uri.toCharArray();
        // Inserts at the position saved by saveCaretAndGetItemList, which is 0 if that was never
        // called.
        this.insert(val, 0, val.length, insertPosition);
    }

    public final void notifyDone() {
        AppController.showScreen(this);
    }

    public final String getMessage() {
        return null;
    }

    public ChoiceScreen(final AppController appController, final String title, final String hint, final int length,
                        final String excluded, final ItemList[] list, final int index, final Command cmd) {
        super(title, hint, length, TextField.ANY);
        this.owner = appController;
        itemList = new Payload(this, excluded, list, index, cmd, false, null, null, null, null, null);
        insertPosition = 0;
    }

}
