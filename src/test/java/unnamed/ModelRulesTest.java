package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The engine's rules on the MIDlet's own record stores. */
public class ModelRulesTest {
    /**
     * A flag bit above bit 31, set by no other event in this class, so the lists and counts
     * filtered by it see only the three events made in that test.
     */
    private static final long B = 1L << 33;
    private static AppModel engine;
    /**
     * Numbers the labels L1, L2, and so on across every test in the JVM, because the memory store
     * keeps earlier tests' events and findMessage looks events up by label.
     */
    private static int n;

    @BeforeClass
    public static void start() throws Exception {
        // Nothing is served on port 9, the discard port, so these tests use only the local stores;
        // waiting for the Welcome screen makes sure the engine exists before getEngine is called.
        Phone.start("http://localhost:9/").waitFor("Welcome");
        engine = AppController.getEngine();
    }

    private static Event ev(long type, long state, long flags) throws StoreException {
        // Builds an event with only type, state, flags and a fresh label set, and saves it at once
        // so the rules start from a stored record.
        Event e = new Event(flags, "L" + ++n, (byte) type, (byte) 0, 0, 0L, null, (int) state, false, null, 0L, "", (short) 0, (short) 0, null, 0L, 0L, (short) 0, null, null, null, false, false, null, null, null, (byte) -1, null);
        engine.saveMessage(e);
        return e;
    }

    private static long stored(Event e) throws StoreException {
        Event s = engine.findMessage(e.label);
        // -1 stands for a deleted event, as in the tables' last column.
        return s == null ? -1 : s.flags;
    }

    @Test
    public void applyMessageRulesSetsTransitionBitsAndSavesOrDeletes() throws Exception {
        // type, state, flags before, transition, isProp, appendText, isDefer, flags stored after (-1 deleted)
        long[][] rows = {
            {1, 0, 256 | 4096, 524288, 0, 0, 1, 655906}, {2, 0, 0, 524288, 0, 0, 1, 655938},
            {3, 0, 0, 524288, 0, 0, 1, 721538}, {5, 0, 0, 524288, 0, 0, 1, 655890}, {9, 0, 256, 524288, 0, 0, 1, 2},
            {2, 0, 4 | 256 | 131072, 4194304, 0, 0, 0, 4 | 2048 | 131072 | 4194304},
            {2, 0, 1 | 256, 4194304, 0, 0, 0, 1 | 2048},
            {1, 0, 2 | 512 | 131072 | 524288, 2097152, 0, 0, 0, -1}, {1, 0, 1 | 2048, 2097152, 0, 0, 0, -1},
            {1, 0, 2 | 4 | 256 | 1024 | 2048, 2097152, 0, 0, 0, 2 | 4 | 512 | 131072 | 2097152},
            {2, 0, 4 | 64 | 512 | 131072 | 2097152, 134217728, 0, 0, 0, 4 | 64 | 256 | 33554432},
            {2, 0, 4 | 64 | 512 | 16384, 134217728, 0, 0, 0, 4 | 64 | 256 | 16384},
            {3, 0, 256 | 4096 | 33554432, 67108864, 0, 0, 0, 512 | 4096 | 131072 | 67108864},
            {2, 0, 256 | 1024 | 32768, 16777216, 1, 0, 0, 512 | 16384 | 131072 | 16777216},
            {2, 0, 256 | 16384, 16777216, 0, 1, 0, 512 | 32768 | 131072 | 16777216},
            {1, 0, 256, 1048576, 0, 0, 0, 256}};
        // Worked row: type 1 with 256|4096 and the deferred 524288 stores 655906, which is
        // 524288|131072|512|32|2, so 256 and 4096 are dropped; the per-type bit is 64 for type 2,
        // 16 for type 5 and 65536|128 for type 3, and type 9 keeps only 2.
        for (long[] r : rows) {
            Event e = ev(r[0], r[1], r[2]);
            engine.applyMessageRules(e, r[3], r[4] == 1, r[5] == 1, r[6] == 1);
            assertEquals("row " + r[2] + "/" + r[3], r[7], stored(e));
        }
    }

    @Test
    public void clearMessageRulesRevertsTransitionAndSavesOrDeletes() throws Exception {
        // type, state, flags before, flags stored after (-1 deleted)
        long[][] rows = {
            {1, 0, 655906, 2 | 32 | 2048}, {2, 0, 655938, 2 | 64 | 1024}, {5, 0, 655890, -1},
            {3, 1, 656002, 2 | 128 | 256}, {9, 0, 524288 | 512, 524288 | 512},
            {2, 0, 4 | 2048 | 131072 | 4194304, 4 | 2048}, {1, 0, 4 | 512 | 131072 | 2097152, -1},
            {2, 0, 512 | 8192 | 16384 | 131072 | 16777216, 2048 | 8192 | 268435456},
            {2, 1, 512 | 131072 | 16777216, 256}, {2, 0, 512 | 4096 | 131072 | 67108864, 1024 | 4096},
            {3, 0, 512 | 131072 | 67108864, -1}, {3, 1, 512 | 131072 | 67108864, 256}};
        // Reverses the deferred rows above: 655906 on type 1 becomes 2|32|2048, the same flags on
        // type 5 delete the event, and type 9 is stored unchanged; several state 1 rows end as 256
        // where state 0 deletes or keeps other bits.
        for (long[] r : rows) {
            Event e = ev(r[0], r[1], r[2]);
            engine.clearMessageRules(e);
            assertEquals("row " + r[0] + "/" + r[2], r[3], stored(e));
        }
    }

    @Test
    public void eventListsFilterByFlagsAndSortByTimeThenKey() throws Exception {
        Event e1 = ev(1, 0, B), e2 = ev(1, 0, B | 4096), e3 = ev(1, 0, B | 4096);
        // Has 4096 but not B, so no list below holds it.
        ev(1, 0, 4096);
        // Set after the first save, so the second save at the loop stores them.
        e1.updated = 300; e1.key = "b"; e2.updated = 100; e2.key = "a"; e3.updated = 300; e3.key = "a";
        for (Event e : new Event[] {e1, e2, e3}) {
            engine.saveMessage(e);
        }
        // Ascending by updated, with ties ordered by key: e2 (100, a), e3 (300, a), e1 (300, b).
        assertEquals(e2.label + e3.label + e1.label, labels(engine.listItems(B, false, false)));
        // The reversed list flips only the time order; the 300 ties keep key order a before b.
        assertEquals(e3.label + e1.label + e2.label, labels(engine.listItems(B, false, true)));
        assertEquals(e2.label + e3.label, labels(engine.listItems(B, true, false)));
        assertEquals(3, engine.countItems(B, false));
        assertEquals(2, engine.countItems(B, true));
        assertEquals(0, engine.countItems(B << 1, false));
        // An empty match gives null, not an empty vector, while countItems gives 0.
        assertNull(engine.listItems(B << 1, false, false));
    }

    @Test
    public void clearedEventKeepsNoOldValuesAndCanBeWritten() throws Exception {
        Event e = ev(3, 0, 0);
        e.hidden = true;
        // After clear, write must still succeed on every field clear has reset.
        e.clear();
        assertFalse(e.hidden);
        e.write(new DataOutputStream(new ByteArrayOutputStream()));
    }

    private static String labels(Vector v) {
        StringBuilder s = new StringBuilder();
        for (Object o : v) {
            // Events add their labels with no separator; contacts and groups add their names
            // followed by a comma.
            s.append(o instanceof Event ? ((Event) o).label : o instanceof Contact ? ((Contact) o).name + "," : ((Collection) o).text + ",");
        }
        return s.toString();
    }

    @Test
    public void contactsGetUniqueNamesAndIdsAndListByPrefix() throws Exception {
        engine.saveContact(new Contact("bob", "1", "2", "b@x.org"));
        int k = Integer.parseInt(engine.findContact("bob").note.substring(1));
        // A second "bob" is stored as "bob*" with the next C number; " bob " at 131 is trimmed to
        // "bob**" and keeps its given note U9.
        engine.saveContact(new Contact("bob", "", "", ""));
        Contact kept = new Contact(" bob ", "", "", "");
        kept.note = "U9";
        engine.saveContact(kept);
        Contact gone = new Contact("Bobby", "", "", ""), changed = new Contact("alice", "", "", "");
        Contact.setFlag(gone, (byte) 2);
        Contact.setFlag(changed, (byte) 1);
        engine.saveContact(gone);
        engine.saveContact(changed);
        assertEquals("C" + (k + 1), engine.findContact("bob*").note);
        assertEquals("U9", engine.findContact("bob**").note);
        assertNull(engine.findContact("Bob"));
        // The prefix match ignores case but the sort does not, so "Bobby" comes before "bob".
        assertEquals("Bobby,bob,bob*,bob**,", labels(engine.listContacts("BO", false, false)));
        // The third argument leaves out Bobby, the contact given flag 2.
        assertEquals("bob,bob*,bob**,", labels(engine.listContacts("bo", false, true)));
        // The second argument keeps only contacts given a flag, here 2 and 1.
        assertEquals("Bobby,alice,", labels(engine.listContacts("", true, false)));
        assertNull(engine.listContacts("zz", false, false));

        Contact bob = engine.findContact("bob");
        // A rename keeps the row id and frees the old name.
        bob.setName("robert");
        engine.saveContact(bob);
        assertNull(engine.findContact("bob"));
        assertEquals(bob.rowId, engine.findContact("robert").rowId);

        Vector ids = new Vector();
        ids.addElement(bob.rowId);
        engine.saveGroup(new Collection("Team", ids));
        engine.saveGroup(new Collection("team b", null));
        engine.saveGroup(new Collection("Other", null));
        assertEquals("Team,team b,", labels(engine.listGroups("TE")));
        // Deleting a contact removes its id from groups; an emptied group's childIds becomes null.
        // An unknown name at 159 throws nothing.
        engine.deleteContact("robert");
        assertNull(engine.findContact("robert"));
        engine.deleteContact("nobody");
        assertNull(engine.findGroup("Team").childIds);
        engine.deleteGroup("Team");
        assertNull(engine.findGroup("Team"));
        assertEquals("team b,", labels(engine.listGroups("te")));
    }

    @Test
    public void countersReturnOldValueAndFailWhenMissing() throws Exception {
        Account a = new Account("n", "l", "d", "k1", "k2", "r", "a", "t", 0, "s", "UTC", 0, false, "p", "e", "w", "m", "st", "c", "pc");
        engine.setEidPf("pf");
        // 32 hex digits, then a dot, a counter, a dot, and a three-digit number that does not
        // start with 0.
        Pattern p = Pattern.compile("([0-9a-f]{32})(\\.(\\d+)\\.[1-9]\\d\\d)");
        Matcher m1 = p.matcher(engine.buildTransactionId(a)), m2 = p.matcher(engine.buildTransactionId(a));
        assertTrue(m1.matches() && m2.matches());
        // Each id takes the next counter value.
        assertEquals(Integer.parseInt(m1.group(3)) + 1, Integer.parseInt(m2.group(3)));
        // The hash is MD5 over the account's first field, the "#!@:#" separator, the prefix from
        // setEidPf and the id's suffix.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("n#!@:#pf" + m1.group(2)).getBytes());
        assertEquals(String.format("%032x", new BigInteger(1, md5)), m1.group(1));

        RecordStore idx = RecordStore.openRecordStore("IDX", false);
        // Removes the EID and UUID setting records, so counters are missing; finally adds their
        // bytes back so later tests still find them.
        byte[][] saved = {dropSetting(idx, "EID"), dropSetting(idx, "UUID")};
        try {
            assertEquals(1, assertThrows(StoreException.class, () -> engine.buildTransactionId(a)).code);
            // A save that cannot take an id fails with code 1 and stores no contact.
            assertEquals(1, assertThrows(StoreException.class, () -> engine.saveContact(new Contact("x", "", "", ""))).code);
            assertNull(engine.findContact("x"));
        } finally {
            for (byte[] r : saved) {
                idx.addRecord(r, 0, r.length);
            }
        }
    }

    /**
     * Setting records start with type byte 8 and a UTF key. nextRecordId throws once the records
     * run out, so a missing key ends in an exception.
     */
    private static byte[] dropSetting(RecordStore idx, String key) throws Exception {
        RecordEnumeration e = idx.enumerateRecords(null, null, false);
        while (true) {
            int id = e.nextRecordId();
            byte[] r = idx.getRecord(id);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(r));
            if (in.readByte() == 8 && in.readUTF().equals(key)) {
                idx.deleteRecord(id);
                return r;
            }
        }
    }

    @Test
    public void timeOffsetAndDstWindow() throws Exception {
        // 19800000 ms is 5.5 h, so +05:30; 20700000 ms is 5.75 h, so +05:45.
        assertEquals("+05:30", AppModel.formatOffset(19800000));
        assertEquals("-03:30", AppModel.formatOffset(-12600000));
        assertEquals("+05:45", AppModel.formatOffset(20700000));
        assertEquals("-11:00", AppModel.formatOffset(-39600000));
        assertEquals(18000000, engine.adjustForDst(18000000, false));
        int year = LocalDate.now(ZoneOffset.UTC).getYear();
        long start = LocalDate.of(year, 4, 1).with(TemporalAdjusters.firstInMonth(DayOfWeek.SUNDAY)).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        long end = LocalDate.of(year, 10, 1).with(TemporalAdjusters.lastInMonth(DayOfWeek.SUNDAY)).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        long now = System.currentTimeMillis();
        // One hour, 3600000 ms, is added only from the first Sunday of April up to, but not
        // including, the last Sunday of October, both taken at 00:00 UTC in the current year.
        assertEquals(now >= start && now < end ? 21600000 : 18000000, engine.adjustForDst(18000000, true));
        // Compared as Instant text, so a failure shows readable dates.
        assertEquals(Instant.ofEpochMilli(start) + "/" + Instant.ofEpochMilli(end), Instant.ofEpochMilli((Long) field("dstStart")) + "/" + Instant.ofEpochMilli((Long) field("dstEnd")));
    }

    private static Object field(String name) throws Exception {
        java.lang.reflect.Field f = AppModel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(engine);
    }

    @Test
    public void emailCheck() {
        for (String ok : new String[] {"a@b.co", "first.last@mail.example.org"}) {
            assertTrue(ok, AppModel.isValidEmail(ok));
        }
        // A dot is needed after the @ and may not end the address; a second @, a comma, a
        // semicolon or a space fails it.
        for (String bad : new String[] {"", "@b.co", "a@", "a@b@c.co", "a@b", "a.b@c", "a@b.", "a,b@c.co", "a;b@c.co", "a b@c.co"}) {
            assertFalse(bad, AppModel.isValidEmail(bad));
        }
    }
}
