package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** SyncClient's error paths against a local server that answers as each test sets. */
public class SyncClientTest {
    private static final Account ACCOUNT = new Account("n", "l", "d", "k1", "k2", "r", "a", "t", 0, "s", "UTC", 0, false, "p", "e", "w", "m", "st", "c", "pc");
    private static final List<String> auth = new CopyOnWriteArrayList<>();
    /**
     * The handler runs on the server's own thread while the tests set these fields, so they are
     * volatile.
     */
    private static volatile int status, redirects;
    private static volatile byte[] body = new byte[0];
    private static HttpServer server;
    private static String url;
    private static AppModel engine;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port; the url is built from the real port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", x -> {
            x.getRequestBody().readAllBytes();
            // A missing header is stored as the text "null", so the first, unsigned request can be
            // asserted.
            auth.add(String.valueOf(x.getRequestHeaders().getFirst("X-Authorization")));
            // The counter goes down on every request and may go below zero; only while it is still
            // positive is the answer a 302 back to this same url.
            int code = redirects-- > 0 ? 302 : status;
            if (code == 302) {
                x.getResponseHeaders().add("Location", url);
            }
            if (code == 401) {
                x.getResponseHeaders().add("X-WWW-Authenticate", "X-Digest budr=\"realm\", budn=\"nonce\", budo=\"opaque\"");
            }
            // With this HttpServer, -1 sends no body and 0 would mean a chunked body, so an empty
            // reply must use -1.
            x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/";
        Phone.start(url).waitFor("Welcome");
        engine = AppController.getEngine();
        ActionTask.getInstance().init(engine, null, null, ACCOUNT, 11, null, null, (short) -1, (short) -1);
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static StoreException login(int code, byte[] reply) {
        status = code;
        body = reply;
        // Cleared for each call, so the size checks count only the requests of that one call.
        auth.clear();
        return assertThrows(StoreException.class, () -> engine.authenticate(ACCOUNT, "code"));
    }

    @Test
    public void challengeAnsweredOnceThenLoginFails() {
        assertEquals(13, login(401, new byte[0]).code);
        // Exactly two requests: the challenge is answered once, and a second 401 ends the login
        // with code 13.
        assertEquals(2, auth.size());
        assertEquals("null", auth.get(0));
        assertTrue(auth.get(1), auth.get(1).matches("X-Digest budcc=\"k1\", budmn=\"m\", budem=\"e\", budr=\"realm\", budn=\"nonce\", budo=\"opaque\", uri=\"/\", rsp=\"[0-9a-f]{32}\""));
    }

    @Test
    public void serverErrorIsNotRetried() {
        assertEquals(9, login(500, new byte[0]).code);
        assertEquals(1, auth.size());
    }

    @Test
    public void statusTwoCarriesServerMessage() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(2);
        d.writeUTF("Account locked");
        StoreException e = login(200, b.toByteArray());
        assertEquals(-1, e.code);
        assertEquals("Account locked", e.getMessage());
        // Any status word other than 2 with no message gives code 10.
        assertEquals(10, login(200, new byte[] {0, 0, 0, 7}).code);
    }

    @Test
    public void redirectIsFollowedAfterAnEarlierSuccess() throws Exception {
        status = 200;
        body = new byte[5];
        engine.authenticate(ACCOUNT, "code");
        redirects = 1;
        auth.clear();
        engine.authenticate(ACCOUNT, "code");
        // Two requests: the 302 and the followed request, each sending a header.
        assertEquals(2, auth.size());
    }

    @Test
    public void contactChangesStayPendingWhenTheExchangeFails() throws Exception {
        Contact changed = new Contact("Pat", "", "", ""), gone = new Contact("Sam", "", "", "");
        Contact.setFlag(changed, (byte) 1);
        Contact.setFlag(gone, (byte) 2);
        engine.saveContact(changed);
        engine.saveContact(gone);
        status = 401;
        assertEquals(13, assertThrows(StoreException.class, () -> engine.syncContacts(ACCOUNT)).code);
        assertTrue(Contact.hasFlag(engine.findContact("Pat"), (byte) 1));
        assertNotNull(engine.findContact("Sam"));
    }
}
