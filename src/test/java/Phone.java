import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;

/**
 * Runs TheZpace once per test JVM in MicroEmulator's headless device, with the
 * blog stand-in of stubs/ as its HTTP proxy, and does the program's work on the
 * emulator's event thread, as keys and commands are.
 */
final class Phone {
    static TheZpace midlet;
    static Process server;

    static synchronized TheZpace start() throws Exception {
        // The program starts once per JVM. Later calls reuse the MIDlet and the server.
        if (midlet == null) {
            int port;
            // A free port is found by binding port 0. The socket is closed again so the server can
            // bind that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // The server runs as a single-file source program in a child JVM. Its output goes to
            // target/stub.log.
            server = new ProcessBuilder(java, "stubs/BlogServer.java", Integer.toString(port))
                    .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
            // The server is destroyed on JVM exit, so it does not outlive the tests.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // The phone's HTTP goes through the server as its proxy, so the blog URLs never need
            // to resolve.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(port));
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "TheZpace"});
            // This polls for up to 100 × 100 ms, 10 s, until both the MIDlet and its client exist.
            for (int i = 0; i < 100 && (midlet == null || midlet.client == null); i++) {
                Thread.sleep(100);
                midlet = (TheZpace) MIDletBridge.getCurrentMIDlet();
            }
            // This then waits for up to 10 s until the server accepts connections.
            for (int i = 0; i < 100 && !serverUp(port); i++) {
                Thread.sleep(100);
            }
        }
        return midlet;
    }

    private static boolean serverUp(int port) {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static BlogClient client() {
        return midlet.client;
    }

    /** Runs the task on the event thread and waits for it and for the screen changes it asked. */
    static void run(Runnable task) throws Exception {
        serially(task);
        // The empty task runs after anything the first task queued with callSerially, such as a
        // screen change.
        serially(() -> { });
    }

    static void serially(Runnable task) throws Exception {
        Runnable[] done = new Runnable[1];
        RuntimeException[] thrown = new RuntimeException[1];
        // Runtime exceptions are caught on the event thread and rethrown on the test thread, so
        // they fail the test.
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                thrown[0] = e;
            }
            synchronized (done) {
                // done holds the task only as a non-null marker of completion.
                done[0] = task;
                done.notifyAll();
            }
        });
        synchronized (done) {
            while (done[0] == null) {
                // The wait rechecks every 10 s and loops until the task has run.
                done.wait(10000);
            }
        }
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }

    /** Shows the canvas again after a form or an alert, as the program does when they close. */
    static void showCanvas() throws Exception {
        if (shown() != midlet.mainCanvas) {
            run(() -> client().showCanvas());
        }
    }

    /** Starts, and comes back to the home screen shown on the canvas. */
    static void home() throws Exception {
        start();
        showCanvas();
        lookup(21);
        waitScreen(0);
    }

    /** A menu action, a command or a form's answer, as BlogClient.lookup gets it. */
    static void lookup(int action) throws Exception {
        run(() -> client().lookup(action));
    }

    /** A key, as the canvas hands it to the focused item. */
    static void key(int key, int gameAction) throws Exception {
        run(() -> client().contentView.pressKey(key, gameAction));
        // Every press is followed by a release, as on a device.
        run(() -> midlet.mainCanvas.engine.keyReleased());
    }

    /** Waits until the screen is shown, while the loader thread answers. */
    static void waitScreen(int id) throws Exception {
        // This polls for up to 200 × 50 ms, 10 s, and then fails with the screen actually shown.
        for (int i = 0; i < 200 && client().screenId != id; i++) {
            Thread.sleep(50);
        }
        if (client().screenId != id) {
            throw new AssertionError("screen " + client().screenId + " instead of " + id);
        }
    }

    /** The lines of the screen's list. */
    static String[] lines() {
        String[] lines = new String[client().getCount()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = client().getText(i);
        }
        return lines;
    }

    /** What the display shows: a form, an alert or the canvas. */
    static Displayable shown() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Answers the form or alert shown with its command held in the named field. */
    static void answer(String commandField) throws Exception {
        Displayable form = shown();
        // The command is read by reflection from the private field with the given name.
        Field field = form.getClass().getDeclaredField(commandField);
        field.setAccessible(true);
        Command command = (Command) field.get(form);
        run(() -> ((CommandListener) form).commandAction(command, form));
    }

    /** Types into the text field of the shown form that has the label. */
    static void type(String label, String text) {
        Form form = (Form) shown();
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                ((TextField) form.get(i)).setString(text);
                return;
            }
        }
        throw new AssertionError("no field " + label);
    }

    static MovingActor item(int id) {
        return client().contentView.findById(id);
    }
}
