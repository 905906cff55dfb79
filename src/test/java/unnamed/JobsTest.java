package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One test a job: the MIDlet as its user drives it, each phone with a store of its own, against
 * the stand-in server.
 */
public class JobsTest {
    private static String server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Phone.startServer();
    }

    @Test
    public void startShowsFirstRunScreen() throws Exception {
        PhoneApi phone = Phone.startIsolated(server);
        assertTrue(phone.waitFor("Welcome").contains("Set up your profile"));
    }
}
