/*
 * Holds a titled list of strings and short numbers, filled either by load from a line-based text
 * stream or by read from the binary layout that write produces. load pulls tokens with readToken,
 * which splits on line breaks and a per-token separator character, and can decode four-hex-digit
 * escapes with unescape. getValue and setValue give bounds-checked access to the strings. Stream
 * failures surface as StoreException with code 2.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ItemList {
    /**
     * -1 for lists from load; read stores the caller's index.
     */
    public int index = -1;
    private String title;
    public String description;
    public String[] values;
    public short[] numbers;
    /**
     * fieldSeparator is dropped inside header tokens, listSeparator precedes each string value
     * line and itemSeparator each number line.
     */
    private static char fieldSeparator = 'X';
    private static char listSeparator = '=';
    private static char itemSeparator = '^';
    private static char[] hexDigits = new char[4];

    private void setTitle(String s) {
        this.title = s == null ? "" : s.trim();
    }

    private void setDescription(String s) {
        this.description = s == null ? "" : s.trim();
    }

    private ItemList(String name, String description, String[] values, short[] numbers) {
        setTitle(name);
        setDescription(description);
        this.values = values;
        this.numbers = numbers;
    }

    /**
     * Returns null when there are no values, when i is out of range, or for a stored null.
     */
    public final String getValue(int i) {
        if (this.values == null) {
            return null;
        }
        if (i < 0 || i >= this.values.length) {
            return null;
        }
        return this.values[i];
    }

    /**
     * Out-of-range writes and writes on a list without values are ignored.
     */
    public final void setValue(int i, String value) {
        if (this.values == null || i < 0 || i >= this.values.length) {
            return;
        }
        this.values[i] = value;
    }

    public final void write(DataOutputStream dos) throws StoreException {
        try {
            dos.writeUTF(this.title);
            dos.writeUTF(this.description);
            if (this.values == null) {
                dos.writeInt(0);
            } else {
                dos.writeInt(this.values.length);
                for (int i = 0; i < this.values.length; i++) {
                    dos.writeUTF(this.values[i]);
                }
            }
            if (this.numbers == null) {
                dos.writeInt(0);
            } else {
                dos.writeInt(this.numbers.length);
                for (int i = 0; i < this.numbers.length; i++) {
                    dos.writeShort(this.numbers[i]);
                }
            }
        } catch (IOException e) {
            throw new StoreException(2, e);
        }
    }

    public static ItemList read(int index, DataInputStream dis) throws StoreException {
        try {
            ItemList list = new ItemList(null, null, null, null);
            list.index = index;
            list.setTitle(dis.readUTF());
            list.setDescription(dis.readUTF());
            // read always gives non-null arrays, possibly empty, whereas load leaves them null for
            // a count of zero or less.
            String[] values = new String[dis.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = dis.readUTF();
            }
            list.values = values;
            short[] numbers = new short[dis.readInt()];
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = dis.readShort();
            }
            list.numbers = numbers;
            return list;
        } catch (IOException e) {
            throw new StoreException(2, e);
        }
    }

    // Characters are collected only after the separator has been seen; for the field
    // separator they are collected from the start. Empty lines are skipped.
    private static String readToken(InputStream is, boolean decode, char separator) throws IOException {
        if (is == null) {
            throw new IOException();
        }
        boolean boundary = false;
        boolean capture = separator == fieldSeparator;
        StringBuffer buffer = new StringBuffer();
        int ch = 0;
        while (!boundary) {
            ch = is.read();
            // End of stream returns whatever was captured, possibly an empty string.
            if (ch == -1) {
                boundary = true;
            } else if (ch == 10 || ch == 13) {
                if (buffer.length() > 0) {
                    boundary = true;
                }
            } else if (ch == separator) {
                capture = true;
            } else if (capture) {
                buffer.append((char) ch);
            }
        }
        return decode ? unescape(buffer) : buffer.toString();
    }

    private static String unescape(StringBuffer buffer) {
        StringBuffer out = new StringBuffer();
        int len = buffer.length();
        for (int index = 0; index < len; index++) {
            // An escape needs a backslash, u or U and four more characters; a backslash with fewer
            // than five characters after it, or not followed by u, is copied as is. Example: a
            // backslash, u and 0041 become 'A', and the loop skips the five consumed characters.
            if (buffer.charAt(index) == '\\' && index < len - 5) {
                if (buffer.charAt(index + 1) == 'u' || buffer.charAt(index + 1) == 'U') {
                    hexDigits[0] = buffer.charAt(index + 2);
                    hexDigits[1] = buffer.charAt(index + 3);
                    hexDigits[2] = buffer.charAt(index + 4);
                    hexDigits[3] = buffer.charAt(index + 5);
                    out.append(String.valueOf((char) Integer.parseInt(new String(hexDigits), 16)));
                    index += 5;
                } else {
                    out.append(buffer.charAt(index));
                }
            } else {
                out.append(buffer.charAt(index));
            }
        }
        return out.toString();
    }

    /**
     * Expects header tokens in order: an encoding flag where Y in any case turns on unescaping for
     * every later token, the description, the string count and the number count, then that many
     * separator-prefixed lines of each kind. name becomes the title. The stream is closed in
     * finally; a non-numeric count or number throws NumberFormatException, which is not wrapped.
     */
    public static ItemList load(String name, InputStream is) throws StoreException {
        String description;
        String[] values = null;
        short[] numbers = null;
        boolean decode = false;
        try {
            String enc = readToken(is, false, fieldSeparator);
            if (enc.toUpperCase().equals("Y")) {
                decode = true;
            }
            description = readToken(is, decode, fieldSeparator);
            int count = Integer.parseInt(readToken(is, decode, fieldSeparator));
            int cLength = Integer.parseInt(readToken(is, decode, fieldSeparator));
            if (count > 0) {
                values = new String[count];
                for (int index = 0; index < values.length; index++) {
                    values[index] = readToken(is, decode, listSeparator);
                }
            }
            if (cLength > 0) {
                numbers = new short[cLength];
                for (int index = 0; index < numbers.length; index++) {
                    numbers[index] = Short.parseShort(readToken(is, decode, itemSeparator));
                }
            }
        } catch (IOException e) {
            throw new StoreException(2, e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException closeException) {
                throw new StoreException(2, closeException);
            }
        }
        return new ItemList(name, description, values, numbers);
    }
}
