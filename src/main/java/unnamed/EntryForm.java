/*
 * A form that edits an account profile (modes 0 and 1) or collects scheduling options (mode 2).
 * The constructors build the items, and itemStateChanged adds or removes items as the check boxes
 * change, keeping the stored item indexes current. toAccount reads the profile items back by
 * position into a new Account seeded from the AppModel. The mode-2 getters read the chosen values
 * and remove the time offset applied when the dates were filled.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Form with three layouts chosen by the constructor: mode 0 edits the profile, mode 1 shows a
 * profile with fixed keys, and mode 2 picks dates and options. toAccount and itemStateChanged rely
 * on the item positions each constructor sets up.
 */
public final class EntryForm extends Form implements ItemStateListener {

    public byte mode;

    /**
     * Holds the position of the password field that is appended while extraToggle is cleared, or
     * -1 when that field is absent.
     */
    public int extraFieldIndex;

    public ChoiceGroup extraToggle;
    public ChoiceGroup multipleChoiceBox;
    public ChoiceGroup otherAnswerBox;
    public ChoiceGroup deferResultsBox;
    public ChoiceGroup contactPersonBox;
    public DateField primaryDate;
    public ChoiceGroup timeModeGroup;
    public TextField numberField;
    /**
     * Offset in milliseconds added to the current time when the dates are filled in, and
     * subtracted again by getPrimaryMillis and getSecondaryMillis.
     */
    public int timeOffset;
    public DateField secondaryDate;
    /**
     * Positions returned by append, used later to delete items. A value of -1 means the item is
     * absent, or, for primaryDateIndex, that it is hidden in time mode.
     */
    public int primaryDateIndex;
    public int numberFieldIndex;
    public int secondaryDateIndex;
    /**
     * Set once the user edits the secondary date, which stops it from following later changes to
     * the primary date.
     */
    public boolean secondDateEdited;

    /**
     * Supplies the defaults that toAccount copies into every Account. The mode-2 constructor sets
     * it to null.
     */
    public AppModel context;

    /**
     * Items 0..2 are always name, label and display name, and the type-specific items start at 3.
     * toAccount reads them back by these positions, so the append order must not change.
     */
    public EntryForm(final AppModel ctx, byte type, final String heading, final Account account,
                     final Command anotherCmd, final Command primaryCmd, final Command backCmd) {
        super(heading);
        this.context = ctx;
        this.mode = type;
        // The toggle is created already selected, so the password field is not shown at first and
        // this stays -1 until the user clears the toggle.
        this.extraFieldIndex = -1;

        this.append(new TextField(AppController.getString2(35), account.name, 15, TextField.ANY));
        this.append(new TextField(AppController.getString2(36), account.label, 25, TextField.ANY));
        this.append(new TextField(AppController.getString2(31), account.displayName, 15, TextField.ANY));

        // Mode 1 shows both keys as read-only StringItems, so toAccount copies their text
        // unchanged. Any type other than 0 or 1 gets only the three common fields and the back
        // command.
        if (type == 1) {
            this.append(new StringItem(AppController.getString2(33) + "\n+", String.valueOf(account.firstKey)));
            this.append(new StringItem(AppController.getString2(34) + "\n", String.valueOf(account.secondKey)));
            this.append(new TextField(AppController.getString2(32), account.email, 25, TextField.ANY));
            this.append(new TextField(AppController.getString2(37), account.region, 50, TextField.ANY));
            this.append(new TextField(AppController.getString2(38), account.address, 20, TextField.ANY));
            this.addCommand(anotherCmd);
        } else if (type == 0) {
            // The first key accepts at most three digits, and the second key accepts up to 15
            // characters in phone-number format.
            this.append(new TextField(AppController.getString2(33) + " +", account.firstKey, 3, TextField.NUMERIC));
            this.append(new TextField(AppController.getString2(34), account.secondKey, 15, TextField.PHONENUMBER));
            this.append(new TextField(AppController.getString2(32), account.email, 25, TextField.ANY));
            this.append(new TextField(AppController.getString2(37), account.region, 50, TextField.ANY));

            extraToggle = new ChoiceGroup("", Choice.MULTIPLE);
            extraToggle.append(AppController.getString2(29), null);
            extraToggle.setSelectedIndex(0, true);
            this.append(extraToggle);
            this.addCommand(primaryCmd);
        }

        this.addCommand(backCmd);
        this.setItemStateListener(this);
    }

    public EntryForm(final String heading,
                     final boolean multipleChoice, final boolean otherAnswer, final boolean deferResults, final boolean contactPerson,
                     final boolean timeMode, final String timeModeLabel,
                     final String dateLabel, final boolean withNumber, final int initNumber,
                     final boolean withSecondary, final String secondaryLabel, final int globalOffset) {
        super(heading);
        this.context = null;
        this.mode = 2;
        // Each optional check box below is appended only when its flag is set; otherwise its field
        // stays null, and the matching getter then reports false.
        this.timeOffset = globalOffset;

        if (multipleChoice) {
            multipleChoiceBox = new ChoiceGroup("", Choice.MULTIPLE);
            multipleChoiceBox.append(AppController.getString2(160), null);
            multipleChoiceBox.setSelectedIndex(0, false);
            this.append(multipleChoiceBox);
        } else multipleChoiceBox = null;

        if (otherAnswer) {
            otherAnswerBox = new ChoiceGroup("", Choice.MULTIPLE);
            otherAnswerBox.append(AppController.getString2(161), null);
            otherAnswerBox.setSelectedIndex(0, false);
            this.append(otherAnswerBox);
        } else otherAnswerBox = null;

        if (deferResults) {
            deferResultsBox = new ChoiceGroup("", Choice.MULTIPLE);
            deferResultsBox.append(AppController.getString2(58), null);
            deferResultsBox.setSelectedIndex(0, false);
            this.append(deferResultsBox);
        } else deferResultsBox = null;

        if (contactPerson) {
            contactPersonBox = new ChoiceGroup("", Choice.MULTIPLE);
            contactPersonBox.append(AppController.getString2(59), null);
            contactPersonBox.setSelectedIndex(0, false);
            this.append(contactPersonBox);
        } else contactPersonBox = null;

        if (timeMode) {
            timeModeGroup = new ChoiceGroup("", Choice.MULTIPLE);
            timeModeGroup.append(timeModeLabel, null);
            timeModeGroup.setSelectedIndex(0, false);
            this.append(timeModeGroup);
        } else timeModeGroup = null;

        // Both DateFields use GMT, so the wall-clock time they show is the current UTC time
        // shifted by timeOffset.
        Date now = new Date();
        now.setTime(now.getTime() + this.timeOffset);
        TimeZone utc = TimeZone.getTimeZone("GMT");

        primaryDate = new DateField(dateLabel, DateField.DATE_TIME, utc);
        primaryDate.setDate(now);
        // append returns the new item's position, which itemStateChanged later needs in order to
        // delete the item.
        primaryDateIndex = this.append(primaryDate);

        if (withNumber) {
            // Limited to three characters, so getNumber never has to parse more than three digits.
            numberField = new TextField(AppController.getString2(64), Integer.toString(initNumber), 3, TextField.NUMERIC);
            numberFieldIndex = this.append(numberField);
        } else {
            numberField = null;
            numberFieldIndex = -1;
        }

        if (withSecondary) {
            secondaryDate = new DateField(secondaryLabel, DateField.DATE_TIME, utc);
            secondaryDate.setDate(now);
            secondaryDateIndex = this.append(secondaryDate);
        } else {
            secondaryDate = null;
            secondaryDateIndex = -1;
        }

        this.setItemStateListener(this);
        secondDateEdited = false;
    }

    /**
     * Selection changes made by the application do not reach an ItemStateListener in MIDP, so the
     * layout change is applied here by calling itemStateChanged directly.
     */
    public final void setTimeMode(boolean enabled) {
        if (timeModeGroup != null) {
            timeModeGroup.setSelectedIndex(0, enabled);
            itemStateChanged(timeModeGroup);
        }
    }

    public final void itemStateChanged(Item item) {
        boolean[] selected;
        switch (mode) {
            case 1:
                return;
            case 0:
                // Selecting the toggle removes the password field, and clearing it appends a
                // fresh, empty field at the end of the form. The -1 check on the following line
                // keeps an already-removed field from being deleted a second time.
                if (item == extraToggle) {
                    selected = new boolean[1];
                    extraToggle.getSelectedFlags(selected);
                    if (selected[0]) {
                        if (extraFieldIndex == -1) return;
                        this.delete(extraFieldIndex);
                        extraFieldIndex = -1;
                    } else {
                        extraFieldIndex = this.append(new TextField(
                                                      AppController.getString2(39), null, 20, TextField.PASSWORD));
                    }
                }
                return;
            case 2:
                if (item == timeModeGroup) {
                    selected = new boolean[1];
                    timeModeGroup.getSelectedFlags(selected);
                    // Items are deleted from the highest position down, secondary then number then
                    // primary, so positions not yet deleted stay valid; the later items are then
                    // re-appended in their original order. With check box 0, primary 1, number 2
                    // and secondary 3, checking the box leaves number at 1 and secondary at 2.
                    if (selected[0]) {
                        if (secondaryDateIndex != -1) this.delete(secondaryDateIndex);
                        if (numberFieldIndex != -1) this.delete(numberFieldIndex);
                        if (primaryDateIndex != -1) {
                            this.delete(primaryDateIndex);
                            primaryDateIndex = -1;
                        }
                        if (numberFieldIndex != -1) {
                            numberFieldIndex = this.append(numberField);
                        }
                        if (secondaryDateIndex != -1) {
                            secondaryDateIndex = this.append(secondaryDate);
                        }
                        return;
                    } else {
                        // Clearing the box removes the later items, appends the primary date, and
                        // re-appends the others behind it. Continuing the example, this restores
                        // primary 1, number 2 and secondary 3.
                        if (secondaryDateIndex != -1) this.delete(secondaryDateIndex);
                        if (numberFieldIndex != -1) this.delete(numberFieldIndex);
                        if (primaryDateIndex == -1) primaryDateIndex = this.append(primaryDate);
                        if (numberFieldIndex != -1) {
                            numberFieldIndex = this.append(numberField);
                        }
                        if (secondaryDateIndex != -1) {
                            secondaryDateIndex = this.append(secondaryDate);
                        }
                        return;
                    }
                } else if (item == primaryDate) {
                    // Until the user touches it, the secondary date follows the primary date at
                    // one hour earlier, but only if that time is still later than the shifted
                    // current time. A primary date of 15:00 with the shifted time at 13:30 moves
                    // the secondary date to 14:00; at 14:30 it is left unchanged.
                    if (secondaryDate != null && !secondDateEdited) {
                        long primaryTime = primaryDate.getDate().getTime();
                        long secondaryTime = primaryTime - 3600000L;
                        if (secondaryTime > new Date().getTime() + timeOffset) {
                            secondaryDate.setDate(new Date(secondaryTime));
                        }
                    }
                    return;
                } else if (item == secondaryDate) {
                    secondDateEdited = true;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Builds an Account from items read by their fixed positions: 0 to 2 are common, and 3 onward
     * follow the mode 0 or mode 1 layout. Fields the form does not set keep the constructor's
     * values or the AppModel defaults.
     */
    public final Account toAccount() {
        TimeZone utc = TimeZone.getTimeZone("GMT");
        Account result = new Account(null, null, null, null, null, null, null, "0", 0, context.supportEmail, "vVv", 0, false,
                                   context.moduleName, context.iconPath, context.title, context.category,
                                   context.productName, context.vendorName, context.homeUrl);

        result.setName((((TextField)this.get(0)).getString()).trim());
        result.setLabel(((TextField)this.get(1)).getString().trim());
        result.setDisplayName(((TextField)this.get(2)).getString().trim());

        if (mode == 0) {
            // The absolute value is stored, so "-44" becomes "44". Text that is not a number, such
            // as an empty field, leaves the first key unset from the form.
            try {
                int prefix = Integer.parseInt(((TextField)this.get(3)).getString());
                if (prefix < 0) prefix *= -1;
                result.setFirstKey(Integer.toString(prefix));
            } catch (NumberFormatException ignored) {}
            result.setSecondKey(((TextField)this.get(4)).getString().trim());
            result.email = ((TextField)this.get(5)).getString().trim();
            result.setRegion(((TextField)this.get(6)).getString().trim());
            // The address is read only while the password field is present, that is, while the
            // toggle is cleared.
            if (extraFieldIndex != -1) {
                result.setAddress(((TextField)this.get(extraFieldIndex)).getString().trim());
            }
            boolean[] selected = new boolean[1];
            extraToggle.getSelectedFlags(selected);
            if (selected[0]) result.verified = true;
            else result.verified = false;
        } else {
            // getText returns only the value text, without the label.
            result.setFirstKey(((StringItem)this.get(3)).getText());
            result.setSecondKey(((StringItem)this.get(4)).getText());
            result.email = ((TextField)this.get(5)).getString().trim();
            result.setRegion(((TextField)this.get(6)).getString().trim());
            result.setAddress(((TextField)this.get(7)).getString().trim());
        }
        return result;
    }

    /**
     * Like the three getters that follow, this is false outside mode 2 and also when its check box
     * was not created.
     */
    public final boolean isMultipleChoice() {
        return mode == 2 ? (multipleChoiceBox != null ? multipleChoiceBox.isSelected(0) : false) : false;
    }

    public final boolean isOtherAnswerAllowed() {
        return mode == 2 ? (otherAnswerBox != null ? otherAnswerBox.isSelected(0) : false) : false;
    }

    public final boolean isResultsDeferred() {
        return mode == 2 ? (deferResultsBox != null ? deferResultsBox.isSelected(0) : false) : false;
    }

    public final boolean hasContactPerson() {
        return mode == 2 ? (contactPersonBox != null ? contactPersonBox.isSelected(0) : false) : false;
    }

    /**
     * Returns 0 while the time-mode box is checked, because the primary date is hidden then.
     * Otherwise it returns the field's instant minus timeOffset: with an offset of 7200000 and
     * 12:00 GMT shown, the result is 10:00 GMT.
     */
    public final long getPrimaryMillis() {
        long millis = 0L;
        if (mode == 2) {
            if (timeModeGroup != null && timeModeGroup.isSelected(0)) return 0L;
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.setTime(primaryDate.getDate());
            millis = c.getTime().getTime() - this.timeOffset;
        }
        return millis;
    }

    /**
     * An empty field gives 0. Otherwise the parsed value is narrowed to short, which at most three
     * characters cannot overflow.
     */
    public final short getNumber() {
        short num = 0;
        if (mode == 2 && numberField != null) {
            if (numberField.getString().length() > 0) {
                num = (short)Integer.parseInt(numberField.getString());
            }
        }
        return num;
    }

    /**
     * Returns 0 only when there is no secondary field; unlike getPrimaryMillis, it ignores the
     * time mode.
     */
    public final long getSecondaryMillis() {
        long millis = 0L;
        if (mode == 2) {
            if (secondaryDate == null) return 0L;
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.setTime(secondaryDate.getDate());
            millis = c.getTime().getTime() - this.timeOffset;
        }
        return millis;
    }

}
