package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A {@linkplain List} screen implementation, used for viewing and editing 
 * items within an {@linkplain ItemList ItemList} object.  
 */
public final class ItemEditorScreen extends List implements CommandListener {

  /**
   * The application controller.
   */
  public AppController app;

  /**
   * The parent screen, used for all screen transitions except for the 
   * transition to the editor screen 
   */
  public Displayable parentScreen;

  /**
   * The entry kind, used for saving the underlying ItemList on save operations
   */
  public byte kind;

  /**
   * The ItemList object, used for manipulating and saving this UI 
   */
  public ItemList model;

  /**
   * The key, used for saving the underlying ItemList on save operations
   */
  public String key;

  /**
   * The modified flag
   */
  public boolean modified = false;

  /**
   * The confirm-change/back command
   */
  public Command okCommand;

  /**
   * The cancel-edit command
   */
  public Command cancelCommand;

  /**
   * The save-change command
   */
  public Command saveCommand;

  /**
   * The item-editor screen
   */
  public TextBox editBox;

  /**
   * The current state of this combo UI: 0 for the list, 1 for the editor
   */
  public int editState = 0;

  /**
   * Constructor
   * 
   * @param app the application controller
   * @param parentScreen the parent screen
   * @param kind the entry kind, used for saving the specified model to its 
   *        entry 
   * @param model the ItemList object for manipulation
   * @param key the entry key, used for saving the specified model to its entry
   * @param editTitle the title of the editor screen
   * @param okCommand the confirm-change/back command
   * @param editBoxTitle the title of the editbox-editor screen
   * @param cancelCommand the edit cancel command
   * @param saveCommand the edit save command
   */
  public ItemEditorScreen(AppController app, Displayable parentScreen,
    byte kind, ItemList model, String key, String editTitle, Command okCommand,
    String editBoxTitle, Command cancelCommand, Command saveCommand) {

    // The real title is set just below; the list is IMPLICIT, so selecting an item fires the
    // select command and reaches commandAction.
    super("", List.IMPLICIT);

    this.app = app;
    this.parentScreen = parentScreen;
    this.kind = kind;
    this.model = model;
    this.key = key;
    this.okCommand = okCommand;

    this.setTitle(editTitle);

    // Rows are appended in model order, so a row index here is the same index passed to
    // model.setValue when saving.
    String[] items = model.values;
    int i = 0;

    while (i < model.values.length) {
      append(items[i++], null);
    }

    // Only okCommand sits on the list; any other command fired while editState is 0 is treated as
    // a request to edit the selected row.
    this.addCommand(this.okCommand);
    this.setCommandListener(this);

    // Initialise the commands for the editbox
    this.cancelCommand = cancelCommand;
    this.saveCommand = saveCommand;

    // Setup the editor (text)
    this.editBox = new TextBox(editBoxTitle, "", 75, TextField.ANY);
    this.editBox.addCommand(this.cancelCommand);
    this.editBox.addCommand(this.saveCommand);
    this.editBox.setCommandListener(this);
  }

  /**
   * Handles ItemEditorScreen events
   * 
   * @param c the command fired
   * @param d the displayable on which the specified command was fired
   */
  public final void commandAction(Command c, Displayable d) {
    // Stays null only on paths that return early; every other path sets it before showScreen.
    Displayable next = null;

    // editState records which screen is showing, because this one listener serves both the list
    // and the edit box.
    switch (this.editState) {
      case 0:
        if (c == this.okCommand) {
          // The model is written only when an edit changed a row, so leaving the list unchanged
          // costs no store write.
          if (this.modified) {
            try {
              AppController.getEngine().saveResource(this.kind, this.model, 
                this.key, AppController.getEngine().moduleName);
            } catch (StoreException saveErr) {
              // The parent is shown before the error so that the error returns to it; the early
              // return skips the normal transition and leaves modified set.
              AppController.showScreen(this.parentScreen);
              StoreException entryErr = new StoreException(16, null);
              // The message is the text of StoreException 16 followed by the text of the save
              // failure.
              AppController.showError(new StringBuffer(
                entryErr.getMessage()).append(saveErr.getMessage()).toString(),
                null);
              return;
            }
          }
          next = this.parentScreen;
        } else {
          // This is set before switching screens, so the next command is read as coming from the
          // edit box.
          this.editState = 1;
          String it = this.getString(this.getSelectedIndex());

          // setString rejects text longer than the maximum size, so long rows are cut first. For
          // example, a 90-character row is cut to its first 75 characters.
          if (it.length() > (this.editBox.getMaxSize())) {
            it = it.substring(0, this.editBox.getMaxSize());
          }

          this.editBox.setString(it);
          next = this.editBox;
        }
        break;

      case 1:
        // This is reset on every path, including cancel, so the list handles the next command.
        this.editState = 0;
        if (c == this.cancelCommand) {
          // do nothing.
        } else if (c == this.saveCommand) {
          // Surrounding whitespace is dropped, so an edit that only adds spaces does not mark the
          // list modified.
          String it = this.editBox.getString().trim();
          if (!(this.getString(this.getSelectedIndex()).equals(it))) {
            this.modified = true;
          }
          // An empty entry is never stored; "=-=-=" is written to both the row and the model in
          // its place.
          if (it.length() > 0) {
            this.set(this.getSelectedIndex(), it, null);
            this.model.setValue(this.getSelectedIndex(), it);
          } else {
            this.set(this.getSelectedIndex(), "=-=-=", null);
            this.model.setValue(this.getSelectedIndex(), "=-=-=");
          }
        } else {
          // Noop
          return;
        }
        next = this;
        break;

      default:
        return;
    }
    AppController.showScreen(next);
  }
}
