/*
 * Holds one event record with many scalar, string and array fields, a bit set in flags, a separate
 * options mask and a growing memo, and converts it to and from a fixed binary layout. write emits
 * fields in a fixed order, storing each array as a length followed by its elements, and read
 * consumes them in exactly that order. The static helpers test, set and clear bits of flags, and
 * two of them inspect serialised bytes directly without building an Event, so they depend on the
 * leading fields of that layout. Stream failures surface as StoreException with code 2.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Event {
    /**
     * Bit set tested and changed by the static helpers at the end of the class; written first so
     * matchesFlags can read it without parsing the rest.
     */
    public long flags;
    public long updated;
    public String label;
    public String key;
    public String summary;
    public String notes;
    public byte type;
    public int rank;
    public short level;
    public long timestamp;
    private String timeZone;
    public long expires;
    public int state;
    public boolean enabled;
    public byte priority;
    public byte status;
    public String extra;
    public short width;
    public short height;
    public String owner;
    public long created;
    public String alias;
    public String region;
    public boolean hidden;
    public boolean locked;
    public String[] aliases;
    public String[] tags;
    public String[] links;
    public int[] counts;
    public boolean[] marks;
    /**
     * A separate int mask handled by hasOption and addOptions, not by the flags helpers.
     */
    public int options;
    public String memo;

    private void trimTitle(String str) {
        if (str == null) {
            return;
        }
        str.trim();
    }

    private void trimSubtitle(String str) {
        if (str == null) {
            return;
        }
        str.trim();
    }

    private void trimLocation(String str) {
        if (str == null) {
            return;
        }
        str.trim();
    }

    private void trimRemark(String str) {
        if (str == null) {
            return;
        }
        str.trim();
    }

    public final void setTimeZone(String s) {
        // Null or blank becomes "UTC"; the other setters below turn null into "" and trim.
        this.timeZone = (s == null || s.trim().length() == 0) ? "UTC" : s.trim();
    }

    public final void setOwner(String s) {
        this.owner = s == null ? "" : s.trim();
    }

    public final void setAlias(String s) {
        this.alias = s == null ? "" : s.trim();
    }

    public final void setKey(String s) {
        this.key = s == null ? "" : s.trim();
    }

    public final void setRegion(String s) {
        this.region = s == null ? "" : s.trim();
    }

    public final void setSummary(String s) {
        this.summary = s == null ? "" : s.trim();
    }

    public final void setNotes(String s) {
        this.notes = s == null ? "" : s.trim();
    }

    public final boolean hasOption(long option) {
        // True only when every bit of option is set, so option 0 is always true. Example: options
        // 0b110 with option 0b100 gives true, with 0b101 false.
        return (this.options & option) == option;
    }

    // Passing 0 resets all options; any other value is added to the current ones
    public final void addOptions(int bits) {
        this.options = bits == 0 ? 0 : this.options | bits;
    }

    /**
     * replace clears the memo before the blank check, so appendMemo(null, true) just empties it.
     * Otherwise the trimmed memo, a newline and value are joined and the result trimmed: memo ""
     * plus "abc" gives "abc", memo "a" plus " b " gives "a\n b".
     */
    public final void appendMemo(String value, boolean replace) {
        if (replace) {
            this.memo = "";
        }
        if (value == null || value.trim().length() == 0) {
            return;
        }
        if (this.memo == null) {
            this.memo = "";
        }
        StringBuffer sb = new StringBuffer(this.memo.trim());
        sb.append("\n").append(value);
        this.memo = sb.toString().trim();
    }

    /**
     * Each argument feeds the field of the same name. marks always starts null, options 0 and
     * memo "".
     */
    private Event(long flags, String label, byte type, byte priority, int rank, long timestamp, String timeZone, int state, boolean enabled, String owner, long created, String alias, short width, short height, String[] tags, long updated, long expires, short level, String key, String region, String summary, boolean hidden, boolean locked, String[] aliases, int[] counts, String[] links, byte status, String notes, String listLine, String value, String value2, String delta, String ignored, String extra) {
        this.flags = flags;
        this.label = label;
        this.type = type;
        this.priority = priority;
        this.rank = rank;
        this.timestamp = timestamp;
        // timeZone, owner, alias, key, region, summary and notes go through their setters, so null
        // becomes "UTC" or "" and text is trimmed.
        setTimeZone(timeZone);
        this.state = state;
        this.enabled = enabled;
        setOwner(owner);
        this.created = created;
        setAlias(alias);
        this.width = width;
        this.height = height;
        this.tags = tags;
        this.updated = updated;
        this.expires = expires;
        this.level = level;
        setKey(key);
        setRegion(region);
        setSummary(summary);
        this.hidden = hidden;
        this.locked = locked;
        this.aliases = aliases;
        this.counts = counts;
        this.links = links;
        this.marks = null;
        this.status = status;
        setNotes(notes);
        // addOptions(0) zeroes options and appendMemo(null, true) sets memo to "", which is how
        // the defaults named above are reached.
        addOptions(0);
        appendMemo(null, true);
        trimTitle(listLine);
        trimSubtitle(value);
        trimLocation(value2);
        trimRemark(delta);
        this.extra = extra;
    }

    public Event(long flags, String label, byte type, byte priority, int rank, long timestamp, String timeZone, int state, boolean enabled, String owner, long created, String alias, short width, short height, String[] tags, long updated, long expires, short level, String key, String region, String summary, boolean hidden, boolean locked, String[] aliases, int[] counts, String[] links, byte status, String notes) {
        // Passes null for the four trailing strings and "0" for extra.
        this(flags, label, type, priority, rank, timestamp, timeZone, state, enabled, owner, created, alias, width, height, tags, updated, expires, level, key, region, summary, hidden, locked, aliases, counts, links, status, notes, null, null, null, null, null, "0");
    }

    /**
     * Leaves every field at its Java default, including null strings; clear fills in the usual
     * defaults.
     */
    public Event() {
    }

    /**
     * Sets the same defaults as the public constructor, with label "", status -1 and extra "0".
     */
    public final void clear() {
        this.flags = 0L;
        this.label = "";
        this.type = (byte) 0;
        this.priority = (byte) 0;
        this.rank = 0;
        this.timestamp = 0L;
        setTimeZone(null);
        this.state = 0;
        this.enabled = false;
        setOwner(null);
        this.created = 0L;
        setAlias(null);
        this.width = (short) 0;
        this.height = (short) 0;
        this.tags = null;
        this.updated = 0L;
        this.expires = 0L;
        this.level = (short) 0;
        setKey(null);
        setRegion(null);
        setSummary(null);
        this.hidden = false;
        this.locked = false;
        this.aliases = null;
        this.counts = null;
        this.links = null;
        this.marks = null;
        this.status = (byte) -1;
        setNotes(null);
        addOptions(0);
        appendMemo(null, true);
        trimTitle(null);
        trimSubtitle(null);
        trimLocation(null);
        trimRemark(null);
        this.extra = "0";
    }

    /**
     * Each array is written as an int length then its elements, with null written as length 0;
     * marks alone uses a single byte for its length.
     */
    public final void write(DataOutputStream dos) throws StoreException {
        try {
            dos.writeLong(this.flags);
            dos.writeLong(this.updated);
            // key precedes label here; matchesKey depends on this position.
            dos.writeUTF(this.key);
            dos.writeUTF(this.label);
            dos.writeByte(this.type);
            dos.writeByte(this.priority);
            dos.writeInt(this.rank);
            dos.writeLong(this.timestamp);
            dos.writeUTF(this.timeZone);
            dos.writeInt(this.state);
            dos.writeBoolean(this.enabled);
            dos.writeUTF(this.owner);
            dos.writeLong(this.created);
            dos.writeUTF(this.alias);
            dos.writeShort(this.width);
            dos.writeShort(this.height);
            if (this.tags == null) {
                dos.writeInt(0);
            } else {
                dos.writeInt(this.tags.length);
                for (int i = 0; i < this.tags.length; i++) {
                    dos.writeUTF(this.tags[i]);
                }
            }
            dos.writeLong(this.expires);
            dos.writeShort(this.level);
            dos.writeUTF(this.region);
            dos.writeUTF(this.summary);
            dos.writeBoolean(this.hidden);
            dos.writeBoolean(this.locked);
            if (this.aliases == null) {
                dos.writeInt(0);
            } else {
                dos.writeInt(this.aliases.length);
                for (int i = 0; i < this.aliases.length; i++) {
                    dos.writeUTF(this.aliases[i]);
                }
            }
            if (this.counts == null) {
                dos.writeInt(0);
            } else {
                dos.writeInt(this.counts.length);
                for (int i = 0; i < this.counts.length; i++) {
                    dos.writeInt(this.counts[i]);
                }
            }
            if (this.links == null) {
                dos.writeInt(0);
            } else {
                dos.writeInt(this.links.length);
                for (int i = 0; i < this.links.length; i++) {
                    dos.writeUTF(this.links[i]);
                }
            }
            // An empty marks array is written the same as null: a single zero byte.
            if (this.marks == null) {
                dos.writeByte(0);
            } else {
                dos.writeByte(this.marks.length);
                for (int i = 0; i < this.marks.length; i++) {
                    dos.writeBoolean(this.marks[i]);
                }
            }
            dos.writeByte(this.status);
            dos.writeUTF(this.notes);
            dos.writeInt(this.options);
            dos.writeUTF(this.memo);
            dos.writeUTF(this.extra);
        } catch (IOException e) {
            throw new StoreException(2, e);
        }
    }

    public static Event read(int index, DataInputStream dis) throws StoreException {
        try {
            // The constructor call only supplies defaults; each field is then replaced directly
            // from the stream without the setters, so stored text is kept exactly as written.
            Event event = new Event(0L, null, (byte) 0, (byte) 0, 0, 0L, null, 0, false, null, 0L, null, (short) 0, (short) 0, null, 0L, 0L, (short) 0, null, null, null, false, false, null, null, null, (byte) -1, null);
            event.flags = dis.readLong();
            event.updated = dis.readLong();
            event.key = dis.readUTF();
            event.label = dis.readUTF();
            event.type = dis.readByte();
            event.priority = dis.readByte();
            event.rank = dis.readInt();
            event.timestamp = dis.readLong();
            event.timeZone = dis.readUTF();
            event.state = dis.readInt();
            event.enabled = dis.readBoolean();
            event.owner = dis.readUTF();
            event.created = dis.readLong();
            event.alias = dis.readUTF();
            event.width = dis.readShort();
            event.height = dis.readShort();
            // Arrays come back non-null even when they were null at write time, since a zero
            // length gives an empty array.
            event.tags = new String[dis.readInt()];
            for (int i = 0; i < event.tags.length; i++) {
                event.tags[i] = dis.readUTF();
            }
            event.expires = dis.readLong();
            event.level = dis.readShort();
            event.region = dis.readUTF();
            event.summary = dis.readUTF();
            event.hidden = dis.readBoolean();
            event.locked = dis.readBoolean();
            event.aliases = new String[dis.readInt()];
            for (int i = 0; i < event.aliases.length; i++) {
                event.aliases[i] = dis.readUTF();
            }
            event.counts = new int[dis.readInt()];
            for (int i = 0; i < event.counts.length; i++) {
                event.counts[i] = dis.readInt();
            }
            event.links = new String[dis.readInt()];
            for (int i = 0; i < event.links.length; i++) {
                event.links[i] = dis.readUTF();
            }
            // The marks length is one signed byte, matching write.
            boolean[] flags = new boolean[dis.readByte()];
            if (flags.length > 0) {
                for (int i = 0; i < flags.length; i++) {
                    flags[i] = dis.readBoolean();
                }
            }
            event.marks = flags;
            event.status = dis.readByte();
            event.notes = dis.readUTF();
            event.options = dis.readInt();
            event.memo = dis.readUTF();
            event.extra = dis.readUTF();
            return event;
        } catch (IOException e) {
            throw new StoreException(2, e);
        }
    }

    /**
     * Reads only the leading flags long of serialised event bytes. With exclude 0 the result is
     * whether any include bit is set; otherwise at least one include bit must be set and every
     * exclude bit must also be set. Example: flags 0b0110 with include 0b0010 and exclude 0b0100
     * gives true; exclude 0b1000 gives false.
     */
    public static boolean matchesFlags(byte[] data, long include, long exclude) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        long mask = dis.readLong();
        if (exclude == 0) {
            return (mask & include) > 0;
        }
        if ((mask & include) <= 0) {
            return false;
        }
        return (mask & exclude) == exclude;
    }

    /**
     * Skips the flags and updated longs and the key string, then compares eventKey with the next
     * string, which write fills from label. eventKey must be non-null.
     */
    public static boolean matchesKey(byte[] data, String eventKey) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        dis.readLong();
        dis.readLong();
        dis.readUTF();
        return eventKey.equals(dis.readUTF());
    }

    /**
     * True only when every bit of mask is set in flags, as checked by hasBits.
     */
    public static boolean hasFlag(Event event, long mask) {
        return hasBits(event.flags, mask);
    }

    public static boolean hasBits(long value, long mask) {
        return (value & mask) == mask;
    }

    /**
     * Clears bit only when all of its bits are already set; XOR then turns exactly those bits off.
     * Example: flags 0b0111 with bit 0b0011 gives 0b0100, while flags 0b0101 with the same bit
     * stays unchanged.
     */
    public static void clearFlag(Event event, long bit) {
        if ((event.flags & bit) == bit) {
            event.flags ^= bit;
        }
    }

    public static void setFlag(Event event, long bit) {
        event.flags |= bit;
    }

    /**
     * oldFlag is removed only under clearFlag's all-bits rule, while newFlag is always ORed in.
     */
    public static void replaceFlag(Event event, long oldFlag, long newFlag) {
        clearFlag(event, oldFlag);
        event.flags |= newFlag;
    }

    public static void clearDefaults(Event event) {
        // 0x1007fff7 keeps bits 0 to 2, 4 to 18 and 28 and clears all others, including bits 19 to
        // 26 that highestFlag checks.
        event.flags &= 0x1007fff7L;
    }

    /**
     * Tests bits 19 through 26 from lowest to highest and returns the first one set, so the lowest
     * set bit in that range wins; -1 means none is set. Example: flags with bits 20 and 22 set
     * return 1048576.
     */
    public static long highestFlag(Event event) {
        if (hasFlag(event, 524288L)) {
            return 524288L;
        }
        if (hasFlag(event, 1048576L)) {
            return 1048576L;
        }
        if (hasFlag(event, 2097152L)) {
            return 2097152L;
        }
        if (hasFlag(event, 4194304L)) {
            return 4194304L;
        }
        if (hasFlag(event, 8388608L)) {
            return 8388608L;
        }
        if (hasFlag(event, 16777216L)) {
            return 16777216L;
        }
        if (hasFlag(event, 33554432L)) {
            return 33554432L;
        }
        if (hasFlag(event, 67108864L)) {
            return 67108864L;
        }
        return -1L;
    }
}
