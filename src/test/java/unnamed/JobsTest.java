package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One test a job: the MIDlet as its user drives it, each phone with a store of its own, against
 * the stand-in server.
 */
public class JobsTest {
    /**
     * One server for the whole class; all phones of all tests use it.
     */
    private static String server;
    /**
     * Static, so numbers stay distinct across the tests of the class and phones sharing the server
     * do not collide.
     */
    private static int numbers;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Phone.startServer();
    }

    /** A fresh phone registered as `name` with +44 `number`, logged in, on the home menu. */
    private static PhoneApi login(String name, String number) throws Exception {
        PhoneApi p = Phone.startIsolated(server);
        p.waitFor("Welcome");
        p.press("OK");
        p.waitFor("New profile");
        // Typed into fields 0..6 in order. Field 2 is the display name edited in
        // editProfileAndTimeZone; 3 and 4 are prefix and number.
        String[] fields = {name, "Lee", name, "44", number, "1234", name + "@example.com"};
        for (int i = 0; i < fields.length; i++) {
            p.type(i, fields[i]);
        }
        p.press("OK");
        p.waitFor("Time zone");
        p.press("Save");
        p.waitFor("Log in");
        // The login relies on the server taking this code.
        p.type(0, "12");
        p.press("Save");
        p.waitFor("Menu");
        return p;
    }

    private static String number() {
        // The first call gives "5550001", the next "5550002".
        return String.valueOf(5550000 + ++numbers);
    }

    /** Chooses the entries in turn, each time waiting for the screen titled by the next one. */
    private static String open(PhoneApi p, String... steps) {
        String text = null;
        // Steps come in pairs of entry and expected title, so an odd count fails at steps[i + 1].
        // Returns the last screen's text, or null with no steps.
        for (int i = 0; i < steps.length; i += 2) {
            p.choose(steps[i]);
            text = p.waitFor(steps[i + 1]);
        }
        return text;
    }

    /** Dismisses the alert with this title and returns its text. */
    private static String alert(PhoneApi p, String title) {
        String text = p.waitFor(title);
        // The alert must be dismissed before the next screen can be waited for.
        p.press("OK");
        return text;
    }

    /** From the home menu: saves the contact, its number checked, and returns to the home menu. */
    private static void addContact(PhoneApi p, String name, String number) {
        open(p, "Contacts", "Contacts", "New contact", "Contact name");
        p.type(-1, name);
        p.press("OK");
        p.waitFor("Phone number");
        // Field 0 is the prefix and field 1 the number; all test numbers use prefix 44.
        p.type(0, "44");
        p.type(1, number);
        p.press("OK");
        p.waitFor("E-mail address");
        // Saved with no e-mail address.
        p.press("Save");
        assertTrue(alert(p, "Info").contains("Contact saved"));
        p.waitFor("Contacts");
        p.press("Back");
        p.waitFor("Menu");
    }

    /** From the home menu: turns "Send at once" and "Show help" to these values. */
    private static void preferences(PhoneApi p, boolean sendAtOnce, boolean help) {
        open(p, "Settings", "Settings", "Preferences", "Preferences");
        p.check(1, 0, sendAtOnce);
        p.check(2, 0, help);
        p.press("Save");
        p.waitFor("Settings");
    }

    /**
     * From the home menu: a message of this type to contact `to` (its place in the list), dated
     * `hours` after 10:00 tomorrow; Question and Meeting get the options Yes and No. Returns the
     * alert's text on the type menu.
     */
    private static String compose(PhoneApi p, String type, int to, int hours, String subject) {
        open(p, "New message", "New message", type, "Recipients");
        p.key(javax.microedition.lcdui.Canvas.DOWN);
        p.check(type.equals("SMS") ? 0 : 1, to, true);
        p.press("OK");
        p.waitFor(type.equals("SMS") ? "Time" : "Setup");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 0);
        // Local 10:00 tomorrow plus `hours`: hours 2 gives 12:00, the time the Pending list shows
        // for the Notice.
        long at = day.getTimeInMillis() + hours * 3600000L;
        if (type.equals("Meeting")) {
            // A Meeting has a second date, one hour earlier, in field 5.
            p.date(5, at - 3600000L);
        }
        if (!type.equals("SMS")) {
            // The date field is 2 on a Notice and 3 on Question and Meeting.
            p.date(type.equals("Notice") ? 2 : 3, at);
        }
        p.press("OK");
        p.waitFor(type.equals("SMS") ? "SMS text" : "Subject");
        p.type(-1, subject);
        if (!type.equals("SMS")) {
            p.press("OK");
            p.waitFor("Details");
            p.press("Details");
            p.choose("See you there.");
            assertTrue(p.waitFor(type + " Details").contains("See you there."));
        }
        if (type.equals("Question") || type.equals("Meeting")) {
            p.press("OK");
            open(p, "New option", "Replies");
            for (String option : new String[] {"Yes", "No"}) {
                // The picker stays open after each pick and confirms it with an Info alert.
                p.choose(option);
                alert(p, "Info");
                p.waitFor("Replies");
            }
            p.press("Done");
            p.waitFor("Options");
        }
        p.press("Save");
        // "Saved for sending." when sending at once is off; with it on, the text holds the
        // exchange counts.
        String text = alert(p, "Info");
        p.waitFor("New message");
        p.press("Back");
        p.waitFor("Menu");
        return text;
    }

    @Test
    public void startShowsFirstRunScreen() throws Exception {
        PhoneApi phone = Phone.startIsolated(server);
        assertTrue(phone.waitFor("Welcome").contains("Set up your profile"));
    }

    @Test
    public void registerAndLogIn() throws Exception {
        // The title carries four digits after "Menu".
        assertTrue(login("Ann", number()).title().matches("Menu \\[\\d{4}\\]"));
    }

    @Test
    public void editProfileAndTimeZone() throws Exception {
        PhoneApi p = login("Ann", number());
        open(p, "Settings", "Settings", "Profile", "Edit profile");
        p.type(2, "Annie");
        p.press("Save");
        p.waitFor("Settings");
        assertTrue(open(p, "Profile", "Edit profile").contains("Display name Annie"));
        p.press("Back");
        p.waitFor("Settings");
        open(p, "Time zone", "Time zone");
        // Item 1 of group 0 and item 14 of group 1 are "On" and GMT+01:00, as the assertion reads
        // them back.
        p.check(0, 1, true);
        p.check(1, 14, true);
        p.press("Save");
        p.waitFor("Settings");
        String zone = open(p, "Time zone", "Time zone");
        assertTrue(zone, zone.contains("On[x]") && zone.contains("GMT+01:00[x]"));
    }

    @Test
    public void savePreferences() throws Exception {
        PhoneApi p = login("Ann", number());
        preferences(p, false, false);
        // With help off the Help command is gone, so pressing it fails.
        assertThrows(AssertionError.class, () -> p.press("Help"));
        assertTrue(open(p, "Preferences", "Preferences").contains("Send at once[ ] \n Show help[ ]"));
    }

    @Test
    public void editPhraseTable() throws Exception {
        PhoneApi p = login("Ann", number());
        open(p, "Settings", "Settings", "Phrase tables", "Phrase tables", "Replies", "Replies", "Maybe", "Edit");
        p.type(-1, "Perhaps");
        p.press("Save");
        p.waitFor("Replies");
        p.press("Done");
        p.waitFor("Phrase tables");
        String table = open(p, "Replies", "Replies");
        assertTrue(table, table.contains("Perhaps") && !table.contains("Maybe"));
    }

    @Test
    public void addFindEditAndDeleteContact() throws Exception {
        String own = number();
        PhoneApi p = login("Ann", own);
        open(p, "Contacts", "Contacts", "New contact", "Contact name");
        p.press("OK");
        // An empty name is refused.
        assertTrue(alert(p, "Error").contains("Please enter some text."));
        p.waitFor("Contact name");
        p.press("Back");
        p.waitFor("Contacts");
        p.press("Back");
        // Contact numbers are checked against the server, so the test uses a registered number,
        // here the phone's own.
        addContact(p, "Bob", own);
        open(p, "Contacts", "Contacts", "Find contact", "Find contact");
        p.type(-1, "Bo");
        p.press("OK");
        assertTrue(open(p, "Bob", "Contact details").contains("Bob:\n+44 " + own));
        p.press("Edit");
        p.waitFor("Contact name");
        p.type(-1, "Robert");
        p.press("OK");
        p.waitFor("Phone number");
        p.press("OK");
        p.waitFor("E-mail address");
        p.type(-1, "rob@example.com");
        p.press("Save");
        alert(p, "Info");
        open(p, "Find contact", "Find contact");
        p.press("OK");
        assertTrue(open(p, "Robert", "Contact details").contains("Robert:\n+44 " + own + "\nrob@example.com"));
        p.press("Delete");
        p.waitFor("Delete contact");
        p.press("Delete");
        assertTrue(alert(p, "Info").contains("Contact deleted"));
        // After the delete only the sample entry is left.
        assertEquals("Sample Help (Email)\n", p.waitFor("Contacts"));
    }

    @Test
    public void createFindAndDeleteGroup() throws Exception {
        PhoneApi p = login("Ann", number());
        open(p, "Contacts", "Contacts", "New group", "Group name");
        p.paste("Team");
        p.press("OK");
        p.waitFor("Members");
        // Item 0 of the members is the sample entry, as the group's details show.
        p.check(-1, 0, true);
        p.press("Save");
        assertTrue(alert(p, "Info").contains("Group saved"));
        open(p, "Find group", "Find group");
        p.type(-1, "Te");
        p.press("OK");
        String group = open(p, "Team", "Group");
        assertTrue(group, group.contains("Team:\n\n \n Sample Help (Email)"));
        p.press("Delete");
        p.waitFor("Delete group");
        p.press("Delete");
        assertTrue(alert(p, "Info").contains("Group deleted"));
        open(p, "Find group", "Find group");
        p.press("OK");
        assertTrue(p.waitFor("Info").contains("Nothing found."));
    }

    @Test
    public void exchangeContacts() throws Exception {
        String own = number();
        PhoneApi first = login("Ann", own);
        addContact(first, "Bob", own);
        open(first, "Contacts", "Contacts", "Synchronize", "Info");
        // A second phone with the same name and number; its synchronize brings Bob over from the
        // first.
        PhoneApi second = login("Ann", own);
        open(second, "Contacts", "Contacts", "Synchronize", "Info");
        second.press("OK");
        open(second, "Find contact", "Find contact");
        second.press("OK");
        assertTrue(open(second, "Bob", "Contact details").contains("Bob:\n+44 " + own));
    }

    @Test
    public void composeAndSaveEachType() throws Exception {
        String own = number();
        PhoneApi p = login("Ann", own);
        addContact(p, "Me", own);
        // Send at once is off, so every compose only queues and returns "Saved for sending.".
        preferences(p, false, true);
        p.press("Back");
        p.waitFor("Menu");
        assertEquals("Saved for sending.", compose(p, "SMS", 0, 0, "Call me"));
        assertEquals("Saved for sending.", compose(p, "Notice", 1, 2, "Reminder"));
        assertEquals("Saved for sending.", compose(p, "Question", 1, 3, "Urgent"));
        assertEquals("Saved for sending.", compose(p, "Meeting", 1, 4, "Team lunch"));
        String list = open(p, "Messages", "Messages", "Pending", "Pending");
        // The SMS has no date, and the Notice at hours 2 shows 12:00.
        assertTrue(list, list.matches("\\[SMS\\] No date Call me\n\\[N\\] \\d\\d/\\d\\d 12:00 Reminder\n\\[Q\\] .* Urgent\n\\[M\\] .* Team lunch\n"));
    }

    @Test
    public void exchangeTheQueue() throws Exception {
        PhoneApi p = login("Ann", number());
        preferences(p, false, true);
        p.press("Back");
        p.waitFor("Menu");
        compose(p, "Notice", 0, 2, "Reminder");
        compose(p, "Question", 0, 3, "Urgent");
        assertTrue(open(p, "Messages", "Messages").contains("Pending (0/2)"));
        // The two queued messages go out and none come in.
        assertTrue(open(p, "Synchronize", "Info").contains("Sent: 2\nReceived: 0"));
        p.press("OK");
        String folders = p.waitFor("Messages");
        // Both leave Pending, one into Archive and one into Sent.
        assertTrue(folders, folders.contains("Archive (0/1)\n") && folders.contains("Sent (0/1)\n") && folders.contains("Pending\n"));
    }

    @Test
    public void deliverAnswerAndCount() throws Exception {
        String bea = number();
        PhoneApi b = login("Bea", bea);
        PhoneApi a = login("Al", number());
        addContact(a, "Bea", bea);
        // Send at once keeps its default here, so saving sends right away and reports "Sent: 1".
        assertTrue(compose(a, "Meeting", 0, 3, "Team lunch").contains("Sent: 1"));
        open(b, "Messages", "Messages");
        assertTrue(open(b, "Synchronize", "Info").contains("Received: 1"));
        b.press("OK");
        // The star marks an unread message.
        open(b, "Inbox", "Inbox - Unread", "*[M]", "[M]");
        b.press("Options");
        b.waitFor("Your answer");
        b.check(0, 0, true);
        b.press("Save");
        assertTrue(alert(b, "Info").contains("Sent: 1"));
        open(a, "Messages", "Messages");
        // Bea's answer updates Al's sent meeting.
        assertTrue(open(a, "Synchronize", "Info").contains("Updated: 1"));
        a.press("OK");
        assertTrue(open(a, "Sent", "Sent", "*[M]", "[M]").contains("1/1 replied"));
        a.press("Answers");
        assertEquals("Yes (1)\nNo (0)\n", a.waitFor("Options"));
        assertTrue(open(a, "Yes", "Yes (1)").contains("- Bea"));
    }

    @Test
    public void browseWithFilterAndSort() throws Exception {
        String bea = number();
        PhoneApi b = login("Bea", bea);
        PhoneApi a = login("Al", number());
        addContact(a, "Bea", bea);
        compose(a, "Notice", 0, 2, "Reminder");
        compose(a, "Notice", 0, 5, "Urgent");
        open(b, "Messages", "Messages", "Synchronize", "Info");
        b.press("OK");
        assertTrue(b.waitFor("Messages").contains("Inbox (2/2)"));
        assertTrue(open(b, "Inbox", "Inbox - Unread").matches("\\*\\[N\\] .* Reminder\n\\*\\[N\\] .* Urgent\n"));
        b.press("Sort");
        // Sort puts Urgent, dated three hours later, first.
        assertTrue(b.waitFor("Inbox - Unread").matches("\\*\\[N\\] .* Urgent\n\\*\\[N\\] .* Reminder\n"));
        assertTrue(open(b, "*[N]", "[N]").contains("Urgent"));
        b.press("Back");
        // Once opened, Urgent is no longer unread, and the unread view drops it.
        assertTrue(b.waitFor("Inbox - Unread").matches("\\*\\[N\\] .* Reminder\n"));
        b.press("All");
        assertTrue(b.waitFor("Inbox - All").matches("\\[N\\] .* Urgent\n\\*\\[N\\] .* Reminder\n"));
        b.press("Filter");
        assertTrue(b.waitFor("Inbox - Unread").matches("\\*\\[N\\] .* Reminder\n"));
        b.press("Done");
        // One of the two inbox messages is still unread.
        assertTrue(b.waitFor("Messages").contains("Inbox (1/2)"));
    }

    @Test
    public void resetShareAndReport() throws Exception {
        String bea = number();
        PhoneApi b = login("Bea", bea);
        PhoneApi a = login("Al", number());
        addContact(a, "Bea", bea);
        compose(a, "Notice", 0, 2, "Reminder");
        compose(a, "Meeting", 0, 3, "Team lunch");
        open(a, "Messages", "Messages", "Sent", "Sent", "[M]", "[M]");
        a.press("Answers");
        a.waitFor("Options");
        a.press("Decide");
        a.waitFor("Decision");
        a.check(0, 0, true);
        a.type(1, "Room 4");
        a.press("Save");
        assertTrue(alert(a, "Info").contains("Sent: 1"));
        a.waitFor("Sent");
        a.press("Done");
        String report = open(a, "Archive", "Archive", "[M]", "[M]");
        assertTrue(report, report.contains("Confirmed on") && report.contains("Comment: Room 4"));

        open(b, "Messages", "Messages", "Synchronize", "Info");
        b.press("OK");
        open(b, "Inbox", "Inbox", "*[N]", "[N]");
        b.press("Delete");
        b.waitFor("Inbox");
        b.press("Done");
        // The deleted inbox message shows in Pending, marked deleted.
        assertTrue(open(b, "Pending", "Pending", "[N]", "[N]").contains("Message deleted"));
        b.press("Reset");
        assertTrue(alert(b, "Info").contains("Message restored."));
        b.waitFor("Pending");
        b.press("Done");
        open(b, "Inbox", "Inbox - Unread");
        b.press("All");
        open(b, "[N]", "[N]");
        b.press("Share");
        assertTrue(alert(b, "Info").contains("Message archived."));
        b.waitFor("Inbox");
        b.press("Done");
        String folders = b.waitFor("Messages");
        assertTrue(folders, folders.contains("Inbox (1/1)\nArchive (0/1)\n"));
    }
}
