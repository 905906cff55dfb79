// Stands in for the real sync server, which cannot be had: a small working replacement that speaks
// SyncClient's protocol, written from SyncClient's side of each exchange, for local tests only.
// It keeps accounts, messages, pending deliveries and contacts in the data folder (one file per
// account) and relays messages between the accounts that register with it: a new message goes to
// every account whose phone is among its recipients, an answer goes back to the sender's counts.
// It does not check sign-in (a plain stand-in: any well-formed X-Digest answer and any activation
// code are accepted), relay reports (13) or moves (60) to the other side, or give a second phone
// of the same user the messages (only the contacts).
// Start: java -cp target/classes stubs/SyncServer.java <port> <data dir>   (listens on localhost)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import unnamed.Account;
import unnamed.Contact;
import unnamed.Event;
import unnamed.StoreException;

public class SyncServer {

    /** The separator of Account.combinedKey and Contact.toDelimited. */
    static final String SEP = "#!@:#";
    static final Pattern DIGEST = Pattern.compile(
            "X-Digest .*budr=\"[^\"]+\".*budn=\"[^\"]+\".*budo=\"[^\"]+\".*rsp=\"[0-9a-f]{32}\".*");
    static final SecureRandom RANDOM = new SecureRandom();

    static File dir;
    /** Accounts by login, the combined key "country code#!@:#number". */
    static final Map<String, User> users = new HashMap<>();
    /** The sender of each message, by the message label. */
    static final Map<String, User> senders = new HashMap<>();

    /** One account and what the server keeps for it. */
    static final class User {
        String login;
        String code;
        Account account;
        /** Its messages by label: those it sent (as its phone keeps them) and those delivered to it. */
        final Map<String, Event> messages = new LinkedHashMap<>();
        /** Commands waiting for its next full exchange, until acknowledged: 21 new message, 22 answered one. */
        final Map<String, Byte> commands = new LinkedHashMap<>();
        /** Answer texts for its sent messages, reported once in the next "updated" list. */
        final Map<String, String> updates = new LinkedHashMap<>();
        /** Its phone book, by UUID (note). */
        final Map<String, Contact> contacts = new LinkedHashMap<>();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        dir = new File(args[1]);
        dir.mkdirs();
        load();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", SyncServer::handle);
        server.start();
        System.out.println("SyncServer listening on localhost port " + port + ", data in " + dir);
    }

    /** Every request is a POST whose body starts with the command byte; one handler thread. */
    static void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String auth = ex.getRequestHeaders().getFirst("X-Authorization");
            if (auth == null || !DIGEST.matcher(auth).matches()) {
                ex.getResponseHeaders().set("X-WWW-Authenticate", "X-Digest budn=\"" + nonce()
                        + "\", budo=\"" + nonce() + "\", budr=\"" + nonce() + "\"");
                ex.sendResponseHeaders(401, -1);
                return;
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            String refused;
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
                byte cmd = in.readByte();
                out.writeInt(0);
                serve(cmd, in, out);
                save();
                refused = null;
            } catch (StoreException e) {
                refused = e.code == -1 ? e.getMessage() : "Malformed record";
            } catch (IOException | RuntimeException e) {
                refused = "Malformed request";
            }
            if (refused != null) {
                buf.reset();
                out.writeInt(2);
                out.writeUTF(refused);
                System.out.println("refused: " + refused);
            }
            byte[] reply = buf.toByteArray();
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
        } finally {
            ex.close();
        }
    }

    static void serve(byte cmd, DataInputStream in, DataOutputStream out) throws IOException, StoreException {
        switch (cmd) {
            case 0: // register an existing account
            case 1: // register a new account
            case 5: { // update the profile
                String login = in.readUTF();
                Account account = Account.read(-1, in);
                User u = users.get(login);
                if (u == null) {
                    u = new User();
                    u.login = login;
                    u.code = String.valueOf(1000 + RANDOM.nextInt(9000));
                    users.put(login, u);
                }
                u.account = account;
                out.writeByte(6);
                out.writeUTF(u.code);
                break;
            }
            case 2: { // log in: the code the user typed is not checked
                User u = user(in.readUTF());
                in.readUTF();
                out.writeByte(3);
                out.writeUTF(nonce()); // EIDPF, part of the message ids the phone makes
                out.writeByte(6);
                out.writeUTF(u.code);
                out.writeByte(7);
                out.writeBoolean(true); // numbers can be checked (command 80)
                out.writeByte(120);
                out.writeUTF("Signed in as " + u.account.displayName);
                break;
            }
            case 10: // upload
            case 20: // full exchange
                exchange(cmd, in, out);
                break;
            case 50: { // acknowledges the commands of a full exchange (51 and 52 with the label)
                User u = user(in.readUTF());
                for (int n = in.readInt(); n > 0; n--) {
                    in.readByte();
                    u.commands.remove(in.readUTF());
                }
                break;
            }
            case 80: { // check a number
                user(in.readUTF());
                String prefix = in.readUTF();
                String number = in.readUTF();
                if (users.containsKey(prefix + SEP + number)) {
                    out.writeByte(81);
                    out.writeUTF(prefix);
                    out.writeUTF(number);
                } else {
                    out.writeByte(82);
                }
                break;
            }
            case 90: { // exchange contacts: the newest version of each UUID wins
                User u = user(in.readUTF());
                for (int n = in.readInt(); n > 0; n--) {
                    Contact c = Contact.read(-1, in);
                    Contact old = u.contacts.get(c.note);
                    if (old == null || c.timestamp >= old.timestamp) {
                        u.contacts.put(c.note, c);
                    }
                }
                out.writeByte(91);
                out.writeInt(u.contacts.size());
                for (Contact c : u.contacts.values()) {
                    c.write(out);
                }
                break;
            }
            default:
                throw new StoreException("Unknown command " + cmd);
        }
    }

    /** Commands 10 and 20: takes the phone's queue, then replies as uploadRecords/syncRecords read it. */
    static void exchange(byte cmd, DataInputStream in, DataOutputStream out) throws IOException, StoreException {
        User u = user(in.readUTF());
        int n = in.readInt();
        List<Event> posted = new ArrayList<>();
        List<String> others = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            byte kind = in.readByte();
            if (kind == 11) { // a new message
                posted.add(post(u, Event.read(-1, in)));
            } else if (kind == 13) { // a report: kept as the user's copy, the answers stay the server's
                Event e = Event.read(-1, in);
                Event old = u.messages.get(e.label);
                if (old != null) {
                    e.counts = old.counts;
                    e.links = old.links;
                    e.height = old.height;
                    e.flags = settle(e, true);
                    u.messages.put(e.label, e);
                }
                others.add(e.label);
            } else if (kind == 60 || kind == 70) { // moved, deleted
                String label = in.readUTF();
                in.readBoolean();
                if (kind == 70) {
                    u.messages.remove(label);
                    u.commands.remove(label);
                    u.updates.remove(label);
                }
                others.add(label);
            } else if (kind == 12) { // an answer
                String label = in.readUTF();
                boolean[] marks = new boolean[in.readByte()];
                for (int j = 0; j < marks.length; j++) {
                    marks[j] = in.readBoolean();
                }
                answer(u, label, marks, in.readUTF());
                others.add(label);
            } else {
                throw new StoreException("Unknown queue item " + kind);
            }
        }
        if (cmd == 20) {
            in.readUTF(); // syncRecords sends the login again after the queue
        }
        out.writeByte(cmd);
        out.writeUTF("1.0");
        out.writeInt(n);
        out.writeInt(posted.size());
        for (Event e : posted) {
            out.writeUTF(e.label);
            out.writeUTF(e.key); // the server reference, which the phone keeps as subject
        }
        out.writeInt(others.size());
        for (String label : others) {
            out.writeUTF(label);
        }
        out.writeInt(u.updates.size());
        for (Map.Entry<String, String> e : u.updates.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeInt(u.messages.get(e.getKey()).height); // answered count
            out.writeUTF(e.getValue());
        }
        u.updates.clear();
        out.writeByte(6);
        out.writeUTF(u.code);
        out.writeByte(120);
        out.writeUTF("");
        if (cmd == 20) {
            out.writeByte(6);
            out.writeUTF(u.code);
            out.writeByte(7);
            out.writeBoolean(true);
            out.writeInt(u.commands.size());
            for (Map.Entry<String, Byte> c : u.commands.entrySet()) {
                out.writeByte(c.getValue());
                u.messages.get(c.getKey()).write(out);
            }
        }
    }

    /** Keeps a new message as its sender's phone will, and delivers it to each registered recipient. */
    static Event post(User u, Event e) throws IOException, StoreException {
        if (u.messages.containsKey(e.label)) {
            return u.messages.get(e.label); // sent again because the reply was lost: already delivered
        }
        e.timestamp = System.currentTimeMillis();
        e.key = "R" + Long.toString(e.timestamp, 36);
        Event mine = copy(e);
        mine.flags = settle(e, false);
        u.messages.put(e.label, mine);
        senders.put(e.label, u);
        for (String tag : e.tags) {
            String[] f = tag.split(Pattern.quote(SEP), -1); // name, prefix, number, label
            User r = f.length > 2 ? users.get(f[1] + SEP + f[2]) : null;
            if (r == null || r == u || r.messages.containsKey(e.label)) {
                continue;
            }
            Event c = copy(e);
            // received (4), in the inbox (256), unread (4096), with the sender's type and defer
            // bits; types 2 and 3 await an answer (33554432)
            c.flags = (e.flags & (16 | 32 | 64 | 128 | 65536)) | 4 | 256 | 4096
                    | (e.type == 2 || e.type == 3 ? 33554432L : 0);
            r.messages.put(c.label, c);
            r.commands.put(c.label, (byte) 21);
        }
        return e;
    }

    /** Adds an answer to the sender's copy: option counts, "name#!@:#comment" details, answered count. */
    static void answer(User from, String label, boolean[] marks, String extra) {
        User owner = senders.get(label);
        Event e = owner == null ? null : owner.messages.get(label);
        if (e == null || e.aliases.length == 0) {
            return; // not a message with options that this server delivered
        }
        if (e.counts.length == 0) {
            e.counts = new int[e.aliases.length];
            e.links = new String[e.aliases.length];
            java.util.Arrays.fill(e.links, "");
        }
        String name = from.account.displayName;
        StringBuilder text = new StringBuilder(name).append(':');
        for (int i = 0; i < marks.length && i < e.counts.length; i++) {
            if (marks[i]) {
                e.counts[i]++;
                // a blank comment is " ": the phone's tokenizer drops a trailing empty token
                String comment = i == e.status && extra.trim().length() > 0 ? extra : " ";
                e.links[i] = (e.links[i].length() > 0 ? e.links[i] + SEP : "") + name + SEP + comment;
                text.append(' ').append(e.aliases[i]);
            }
        }
        e.height++;
        e.flags |= 4096; // updated, unread
        owner.updates.merge(label, text.toString(), (a, b) -> a + "\n" + b);
        owner.commands.put(label, (byte) 22);
    }

    /** The flags the sender's phone ends with once the upload is acknowledged (AppModel.clearMessageRules). */
    static long settle(Event e, boolean report) {
        long f = e.flags & 0x1007fff7L & ~131072L;
        if ((f & 512) == 0) {
            return f;
        }
        return (f ^ 512) | (e.state != 0 ? 256 : report || e.type == 1 ? 2048 : 1024);
    }

    static User user(String login) throws StoreException {
        User u = users.get(login);
        if (u == null) {
            throw new StoreException("Unknown account");
        }
        return u;
    }

    static String nonce() {
        return Long.toHexString(RANDOM.nextLong());
    }

    static Event copy(Event e) throws IOException, StoreException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        e.write(new DataOutputStream(b));
        return Event.read(-1, new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
    }

    /** One file per account: login, code, Account, messages, commands, updates, contacts. */
    static void save() throws IOException, StoreException {
        for (User u : users.values()) {
            File file = new File(dir, URLEncoder.encode(u.login, StandardCharsets.UTF_8) + ".acc");
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
                out.writeUTF(u.login);
                out.writeUTF(u.code);
                u.account.write(out);
                out.writeInt(u.messages.size());
                for (Event e : u.messages.values()) {
                    e.write(out);
                }
                out.writeInt(u.commands.size());
                for (Map.Entry<String, Byte> c : u.commands.entrySet()) {
                    out.writeUTF(c.getKey());
                    out.writeByte(c.getValue());
                }
                out.writeInt(u.updates.size());
                for (Map.Entry<String, String> c : u.updates.entrySet()) {
                    out.writeUTF(c.getKey());
                    out.writeUTF(c.getValue());
                }
                out.writeInt(u.contacts.size());
                for (Contact c : u.contacts.values()) {
                    c.write(out);
                }
            }
        }
    }

    static void load() throws IOException, StoreException {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".acc"));
        for (File file : files) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                User u = new User();
                u.login = in.readUTF();
                u.code = in.readUTF();
                u.account = Account.read(-1, in);
                for (int n = in.readInt(); n > 0; n--) {
                    Event e = Event.read(-1, in);
                    u.messages.put(e.label, e);
                    if (Event.hasFlag(e, 2L)) {
                        senders.put(e.label, u);
                    }
                }
                for (int n = in.readInt(); n > 0; n--) {
                    u.commands.put(in.readUTF(), in.readByte());
                }
                for (int n = in.readInt(); n > 0; n--) {
                    u.updates.put(in.readUTF(), in.readUTF());
                }
                for (int n = in.readInt(); n > 0; n--) {
                    Contact c = Contact.read(-1, in);
                    u.contacts.put(c.note, c);
                }
                users.put(u.login, u);
            }
        }
    }
}
