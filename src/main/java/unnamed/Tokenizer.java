/*
 * A single helper that serves as an RMS record comparator, a record filter, or a string splitter,
 * depending on which constructor is used. Each constructor fills only the fields for its own role,
 * so an instance should be used only in the role it was built for. The comparator and filter read
 * records laid out with DataOutputStream encodings, while the splitter walks a string one
 * delimiter at a time.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

public final class Tokenizer implements RecordComparator, RecordFilter, Enumeration {

    /**
     * With 0, records are ordered by a UTF string that follows one leading byte. With 1 or 2, they
     * are ordered by the second long, ascending for 1 and descending for 2, and ties are broken by
     * the string after it.
     */
    private byte kind;

    /**
     * Selects which IndexEntry or Event test matches applies. Values outside 0 to 4 reject every
     * record.
     */
    private byte matchType;
    private byte fieldOffset;
    private String pattern;

    private long rangeStart;
    private long rangeEnd;

    private String prefix;

    private String source;
    private String delimiter;
    /**
     * The current token runs from tokenStart up to, but not including, tokenEnd.
     */
    private int tokenEnd = 0;
    private int tokenStart = 0;
    public boolean hasToken;

    public Tokenizer(final byte kind) {
        this.kind = kind;
    }

    public Tokenizer(final byte matchType, final byte fieldOffset, final String pattern) {
        this.matchType = matchType;
        this.fieldOffset = fieldOffset;
        this.pattern = pattern;
    }

    private Tokenizer(final byte matchType, final long low, final long high, final String pattern) {
        this.matchType = matchType;
        this.rangeStart = low;
        this.rangeEnd = high;
        this.prefix = pattern;
    }

    public Tokenizer(final long low, final long high) {
        this((byte) 3, low, high, null);
    }

    public Tokenizer(final String pattern) {
        this((byte) 4, -1L, -1L, pattern);
    }

    public Tokenizer(final String source, final String delimiter) {
        this.source = source;
        this.delimiter = delimiter;
        advance();
    }

    public final int compare(byte[] lhs, byte[] rhs) {
        DataInputStream a = new DataInputStream(new ByteArrayInputStream(lhs));
        DataInputStream b = new DataInputStream(new ByteArrayInputStream(rhs));
        try {
            if (this.kind == 0) {
                a.readByte();
                b.readByte();
                return compareStrings(a.readUTF(), b.readUTF());
            } else if (this.kind == 1 || this.kind == 2) {
                a.readLong();
                b.readLong();
                // compareLongs with primary false gives ascending order, so this expression makes
                // kind 2 descending.
                int order = compareLongs(a.readLong(), b.readLong(), this.kind != 1);
                switch (order) {
                    case PRECEDES:
                    case FOLLOWS:
                        return order;
                    case EQUIVALENT:
                        return compareStrings(a.readUTF(), b.readUTF());
                    default:
                        return EQUIVALENT;
                }
            } else {
                return EQUIVALENT;
            }
        } catch (IOException e) {
            return EQUIVALENT;
        }
    }

    /**
     * Uses String.compareTo, which orders strings by their UTF-16 code units.
     */
    private static int compareStrings(final String lhs, final String rhs) {
        if (lhs.compareTo(rhs) > 0) return FOLLOWS;
        else if (lhs.compareTo(rhs) < 0) return PRECEDES;
        else return EQUIVALENT;
    }

    private static int compareLongs(final long timestamp1, final long timestamp2, final boolean primary) {
        if (timestamp1 == timestamp2) return EQUIVALENT;
        if (timestamp1 > timestamp2) return primary == true ? PRECEDES : FOLLOWS;
        return primary == true ? FOLLOWS : PRECEDES;
    }

    public final boolean matches(byte[] chunk) {
        try {
            switch (matchType) {
                case 0:
                    return IndexEntry.matches(chunk, (short) fieldOffset, null, false);
                case 1:
                    return IndexEntry.matches(chunk, (short) fieldOffset, pattern, true);
                case 2:
                    return IndexEntry.matches(chunk, (short) fieldOffset, pattern, false);
                case 3:
                    return Event.matchesFlags(chunk, rangeStart, rangeEnd);
                case 4:
                    return Event.matchesKey(chunk, prefix);
                default:
                    return false;
            }
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Finds the end of the token that starts at tokenStart. Splitting "a,,b" on "," gives "a", ""
     * and "b", while "a," gives only "a", because a start position at or past the end ends the
     * sequence; an empty source gives no tokens.
     */
    private void advance() {
        int begin = tokenStart;
        int sourceLength = source.length();
        if (begin >= sourceLength) {
            hasToken = false;
            return;
        }
        int hit = source.indexOf(delimiter, begin);
        if (hit >= 0) {
            tokenEnd = hit;
            hasToken = true;
        } else {
            tokenEnd = sourceLength;
            hasToken = true;
        }
    }

    public final boolean hasMoreElements() {
        return hasToken;
    }

    /**
     * Moves tokenStart past the delimiter and then looks for the next token. Once the tokens run
     * out it returns null rather than throwing.
     */
    public final Object nextElement() {
        if (hasToken) {
            String part = source.substring(tokenStart, tokenEnd);
            tokenStart = tokenEnd + delimiter.length();
            advance();
            return part;
        } else {
            return null;
        }
    }

}
