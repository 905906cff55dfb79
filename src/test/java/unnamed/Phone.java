package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: the MIDlet started from its JAD in MicroEmulator's headless mode (memory record
 * stores), driven through the display as a user drives it, and the stand-in server from stubs/.
 */
public final class Phone implements PhoneApi {

    /** Starts the MIDlet in this class loader; once a JVM, since MicroEmulator's state is static. */
    public static Phone start(String serverUrl) throws Exception {
        File jad = File.createTempFile("phone", ".jad");
        String text = new String(Files.readAllBytes(new File("src/main/jad/messenger.jad").toPath()), "UTF-8");
        Files.write(jad.toPath(), text.replaceAll("Server-URL: .*", "Server-URL: " + serverUrl).getBytes("UTF-8"));
        // The system class loader makes the MIDlet's classes the test's own, so
        // AppController.getEngine reaches this MIDlet.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "client.Budwire", "--propertiesjad", jad.getPath()});
        Phone phone = new Phone();
        // An empty title matches any titled screen, so this returns once the first screen is up.
        phone.waitFor("");
        return phone;
    }

    /** A second phone: a fresh MicroEmulator, MIDlet and store in a class loader of their own. */
    public static PhoneApi startIsolated(String serverUrl) throws Exception {
        String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[path.length];
        for (int i = 0; i < path.length; i++) {
            urls[i] = new File(path[i]).toURI().toURL();
        }
        // With the platform loader as parent, every application class loads anew here. PhoneApi is
        // the one class taken from the test's loader, so the cast at 359 works across the two
        // loaders.
        ClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                return name.equals(PhoneApi.class.getName()) ? PhoneApi.class : super.loadClass(name, resolve);
            }
        };
        Method start = loader.loadClass(Phone.class.getName()).getMethod("start", String.class);
        return (PhoneApi) start.invoke(null, serverUrl);
    }

    /** Starts stubs/SyncServer.java on a free local port with a fresh data folder; returns its URL. */
    public static String startServer() throws Exception {
        File data = Files.createTempDirectory("server").toFile();
        int port;
        // Port 0 gets a free port; the socket is closed so the server can bind it.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                "stubs/SyncServer.java", String.valueOf(port), data.getPath()).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Blocks until the server prints its first line; with stderr merged, an error line also
        // ends the wait.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        return "http://localhost:" + port + "/";
    }

    /**
     * Read when the Phone is built, so it must be built after the MIDlet has started.
     */
    private final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();

    public Displayable screen() {
        return display.getCurrent();
    }

    public String title() {
        return screen().getTitle();
    }

    public String text() {
        Displayable d = screen();
        StringBuffer out = new StringBuffer();
        if (d instanceof Alert) {
            out.append(((Alert) d).getString());
        } else if (d instanceof TextBox) {
            out.append(((TextBox) d).getString());
        } else if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) {
                out.append(((List) d).getString(i)).append('\n');
            }
        } else if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                out.append(item.getLabel() == null ? "" : item.getLabel()).append(' ');
                if (item instanceof StringItem) {
                    out.append(((StringItem) item).getText());
                } else if (item instanceof TextField) {
                    out.append(((TextField) item).getString());
                } else if (item instanceof DateField) {
                    out.append(((DateField) item).getDate());
                } else if (item instanceof ChoiceGroup) {
                    for (int j = 0; j < ((ChoiceGroup) item).size(); j++) {
                        out.append(((ChoiceGroup) item).getString(j)).append(((ChoiceGroup) item).isSelected(j) ? "[x] " : "[ ] ");
                    }
                }
                out.append('\n');
            }
        }
        return out.toString();
    }

    public void press(String label) {
        Displayable d = screen();
        if (d instanceof Alert) {
            // On an alert any label dismisses it.
            fire(Alert.DISMISS_COMMAND, d);
            return;
        }
        for (Object c : commands(d)) {
            if (((Command) c).getLabel().equals(label)) {
                fire((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + title() + ": " + commandLabels(d));
    }

    public void choose(String entry) {
        List list = (List) screen();
        for (int i = 0; i < list.size(); i++) {
            // Only the first entry with this prefix is chosen. It is selected before the select
            // command fires, as the select key does.
            if (list.getString(i).startsWith(entry)) {
                list.setSelectedIndex(i, true);
                fire(selectCommand(list), list);
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " in " + text());
    }

    /** Runs the command on the display's event thread, as a key press does, and waits for it. */
    private void fire(final Command c, final Displayable d) {
        // The second, empty pass waits for work the command queued on the event thread, such as a
        // screen change.
        serially(new Runnable() {
            public void run() {
                display.commandAction(c, d);
            }
        });
        serially(null);
    }

    /** Runs `r` on the display's event thread after what is queued there, and waits for it. */
    private void serially(final Runnable r) {
        final Object done = new Object();
        // Holding the lock before queuing keeps the runnable's notify from coming before the wait.
        // After 10 s the wait returns without an error.
        synchronized (done) {
            display.getDisplay().callSerially(new Runnable() {
                public void run() {
                    if (r != null) {
                        r.run();
                    }
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            try {
                done.wait(10000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void key(int gameAction) {
        int code = DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction);
        display.keyPressed(code);
        display.keyReleased(code);
        serially(null);
    }

    public void paste(String text) {
        // Lets queued events run first, so the paste goes to the screen now shown.
        serially(null);
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).clipboardPaste(text);
    }

    public void type(int item, String value) {
        if (item == -1) {
            ((TextBox) screen()).setString(value);
        } else {
            ((TextField) ((Form) screen()).get(item)).setString(value);
        }
    }

    public void check(int item, int index, boolean on) {
        ((Choice) (item == -1 ? screen() : ((Form) screen()).get(item))).setSelectedIndex(index, on);
    }

    public void date(int item, long millis) {
        ((DateField) ((Form) screen()).get(item)).setDate(new java.util.Date(millis));
    }

    public String waitFor(String title) {
        // 200 tries of 50 ms each wait up to 10 s, and the title need only contain the text.
        for (int i = 0; i < 200; i++) {
            Displayable d = screen();
            if (d != null && d.getTitle() != null && d.getTitle().indexOf(title) >= 0) {
                return text();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("no screen " + title + "; shown: " + (screen() == null ? null : title() + "\n" + text()));
    }

    /** The list's own select command, as the select key fires it. */
    private static Command selectCommand(List list) {
        try {
            // MicroEmulator keeps a list's select command in this private field; when it is null,
            // the list uses List.SELECT_COMMAND.
            java.lang.reflect.Field f = List.class.getDeclaredField("selCommand");
            f.setAccessible(true);
            return f.get(list) == null ? List.SELECT_COMMAND : (Command) f.get(list);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Vector<?> commands(Displayable d) {
        try {
            // getCommands is not public, so it is reached by reflection.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<?>) m.invoke(d);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String commandLabels(Displayable d) {
        StringBuffer out = new StringBuffer();
        for (Object c : commands(d)) {
            out.append(((Command) c).getLabel()).append(' ');
        }
        return out.toString();
    }
}
