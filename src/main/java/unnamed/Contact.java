package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * A phone-book entry. label holds the e-mail address and note the UUID that the server matches
 * contacts by. Flags: 1 changed, 2 deleted, 32 number to check, 64 number checked.
 */
public final class Contact {
    /**
     * Stays -1 until the entry is stored. equals and hashCode use rowId, so any two unsaved
     * entries are equal.
     */
    public int rowId = -1;
    public String name;
    public String prefix;
    public String number;
    public String label;
    public String note;
    public long timestamp;
    public byte flags;

    public Contact(String name, String prefix, String number, String label) {
        setName(name);
        setPrefix(prefix);
        setNumber(number);
        setLabel(label);
        this.note = "";
        // Creation time in ms; read replaces it with the stored value.
        this.timestamp = new Date().getTime();
    }

    public final void setName(String name) {
        this.name = name == null ? "" : name.trim();
    }

    public final void setPrefix(String prefix) {
        this.prefix = prefix == null ? "" : prefix.trim();
    }

    public final void setNumber(String number) {
        this.number = number == null ? "" : number.trim();
    }

    public final void setLabel(String label) {
        this.label = label == null ? "" : label.trim();
    }

    public final void reset() {
        this.rowId = -1;
        setName(null);
        setPrefix(null);
        setNumber(null);
        setLabel(null);
        this.note = "";
        this.timestamp = new Date().getTime();
        this.flags = 0;
    }

    public static boolean hasFlag(Contact contact, byte flag) {
        // True only when every bit of `flag` is set: hasFlag(c, 3) needs both 1 and 2.
        return (contact.flags & flag) == flag;
    }

    public static void setFlag(Contact contact, byte flag) {
        contact.flags |= flag;
    }

    public static void clearFlag(Contact contact, byte flag) {
        // Clears only the given bits: flags 96 with flag 32 gives 64.
        contact.flags &= ~flag;
    }

    /**
     * "+prefix number", or "" when both are empty.
     */
    public final String formatPhone() {
        if (this.prefix.length() == 0 && this.number.length() == 0) {
            return "";
        }
        // Prefix "44" and number "5550001" give "+44 5550001"; an empty number still gives "+44 ".
        return new StringBuffer("+").append(this.prefix).append(" ").append(this.number).toString();
    }

    /**
     * Name, prefix, number and label joined by "#!@:#"; parse reads the same order.
     */
    public final String toDelimited() {
        return new StringBuffer(this.name).append("#!@:#").append(this.prefix).append("#!@:#").append(this.number).append("#!@:#").append(this.label).toString();
    }

    /**
     * A missing trailing field stays "", since the tokenizer returns no trailing empty token.
     */
    public static Contact parse(String text) {
        Tokenizer tokens = new Tokenizer(text, "#!@:#");
        String[] fields = new String[4];
        // A missing field stays null and the setters turn it into "". Tokens past the fourth are
        // ignored.
        for (int i = 0; i < fields.length && tokens.hasToken; i++) {
            fields[i] = (String) tokens.nextElement();
        }
        return new Contact(fields[0], fields[1], fields[2], fields[3]);
    }

    /**
     * Entries are the same when they are the same stored record.
     */
    public final boolean equals(Object other) {
        return other instanceof Contact && ((Contact) other).rowId == this.rowId;
    }

    public final int hashCode() {
        return this.rowId;
    }

    /**
     * The order here is the record layout, and read takes the fields back in the same order.
     */
    public final void write(DataOutputStream dos) throws StoreException {
        try {
            dos.writeUTF(this.name);
            dos.writeUTF(this.prefix);
            dos.writeUTF(this.number);
            dos.writeUTF(this.label);
            dos.writeUTF(this.note);
            dos.writeLong(this.timestamp);
            dos.writeByte(this.flags);
        } catch (IOException e) {
            throw new StoreException(2, e);
        }
    }

    public static Contact read(int rowId, DataInputStream dis) throws StoreException {
        try {
            // Arguments are evaluated left to right, so name, prefix, number and label match the
            // write order; the setters trim them again.
            Contact contact = new Contact(dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readUTF());
            contact.rowId = rowId;
            // The note is set as read, without trimming.
            contact.note = dis.readUTF();
            contact.timestamp = dis.readLong();
            contact.flags = dis.readByte();
            return contact;
        } catch (IOException e) {
            throw new StoreException(2, e);
        }
    }
}
