package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The text layout of resource tables and the string splitter. */
public class ParsingTest {
    private static ItemList load(String text) throws StoreException {
        return ItemList.load("T", new ByteArrayInputStream(text.getBytes()));
    }

    @Test
    public void loadReadsLayoutSeparatorsAndEscapes() throws Exception {
        ItemList l = load("y\n\n Caf\\u00e9 list \n2\r\n2\n0=Gr\\U00FC\\u00dfe\\u8a9e\n1=a=b\\q\\u00e\n0^12\n1^-3");
        assertEquals("Café list", l.description);
        assertEquals(Arrays.asList("Grüße\u8a9e", "ab\\q\\u00e"), Arrays.asList(l.values));
        assertArrayEquals(new short[] {12, -3}, l.numbers);

        ItemList plain = load("N\nd\\u0041\n1\n0\n0=\\u0041\n");
        assertEquals("d\\u0041", plain.description);
        assertEquals("\\u0041", plain.values[0]);
        // A numbers count of 0 gives null, not an empty array.
        assertNull(plain.numbers);

        assertThrows(NumberFormatException.class, () -> load("N\nd\nx\n0\n"));
        // A null stream fails with code 2.
        assertEquals(2, assertThrows(StoreException.class, () -> ItemList.load("T", null)).code);
    }

    @Test
    public void exactIndexMatchReadsTheTextWhateverTheTypeFilter() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new IndexEntry((byte) 11, "Bob", 4).write(new DataOutputStream(b));
        // Type filter -1 accepts any type; filter 12 rejects this type-11 entry even though its
        // text matches.
        assertTrue(IndexEntry.matches(b.toByteArray(), (short) -1, "Bob", true));
        assertFalse(IndexEntry.matches(b.toByteArray(), (short) 12, "Bob", true));
    }

    private static List<Object> split(String source, String delimiter) {
        Tokenizer t = new Tokenizer(source, delimiter);
        List<Object> out = new ArrayList<>();
        while (t.hasMoreElements()) {
            out.add(t.nextElement());
        }
        // After the last token nextElement returns null rather than throwing.
        assertNull(t.nextElement());
        return out;
    }

    @Test
    public void tokenizerKeepsInnerEmptyTokensButNoTrailingOne() {
        assertEquals(Arrays.asList("a", "", "b"), split("a,,b", ","));
        assertEquals(Arrays.asList("", "a"), split(",a", ","));
        assertEquals(Arrays.asList("a"), split("a,", ","));
        assertEquals(Arrays.asList(), split("", ","));
        // The delimiter may be several characters, and two in a row give one empty token.
        assertEquals(Arrays.asList("x", "", "y"), split("x#!@:##!@:#y", "#!@:#"));
        Contact c = Contact.parse("Ann#!@:#44#!@:#123");
        // A missing fourth field gives an empty label, not null.
        assertEquals("Ann|44|123|", c.name + "|" + c.prefix + "|" + c.number + "|" + c.label);
    }
}
