package mapy;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import stubs.StubServer;

/**
 * The phone as a user holds it: MicroEmulator's Headless host runs mapy.Mapy under its own
 * MIDlet class loader, as it does in the window; the test reads what the screen draws and presses
 * its keys and soft-key commands. The stand-in server runs in this JVM behind the proxy setting.
 */
public class Phone {
    private static StubServer server;

    /** Strings and images that the last paint drew. */
    public final List<String> lines = new ArrayList<String>();
    public final List<Image> images = new ArrayList<Image>();

    /**
     * Starts the server (once a JVM) and the MIDlet, on an empty store in memory unless the
     * emulator's arguments say otherwise; waits for the main menu.
     */
    public static Phone start(String... args) throws Exception {
        if (server == null) {
            server = new StubServer(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        List<String> line = new ArrayList<String>(Arrays.asList(args));
        line.add(0, "--quiet");
        line.add("mapy.Mapy");
        Headless.main(line.toArray(new String[0]));
        Phone phone = new Phone(MIDletBridge.getMIDletAccess());
        phone.waitFor("Mapy v hrsti");
        return phone;
    }

    /** The MIDlet this phone started: earlier phones in the JVM may still run. */
    private final MIDletAccess midlet;

    private Phone(MIDletAccess midlet) {
        this.midlet = midlet;
    }

    public DisplayAccess display() {
        return midlet.getDisplayAccess();
    }

    public Displayable current() {
        return display().getCurrent();
    }

    /**
     * A canvas's paint, recorded: its strings and images, and the rows drawn over a list's
     * selection (a full-width fillRect in a colour other than white or black).
     */
    private class Recorder extends Graphics {
        final List<String> selection = new ArrayList<String>();
        private boolean mark;
        private int color;
        private Font font = Font.getDefaultFont();

        public void setColor(int rgb) {
            color = rgb & 0xffffff;
        }

        public int getColor() {
            return color;
        }

        public void setFont(Font f) {
            font = f;
        }

        public Font getFont() {
            return font;
        }

        public void fillRect(int x, int y, int w, int h) {
            mark = w == current().getWidth() && color != 0xffffff && color != 0;
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void translate(int x, int y) {
        }

        public void drawString(String str, int x, int y, int anchor) {
            lines.add(str);
            if (mark) {
                selection.add(str);
                mark = false;
            }
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            images.add(img);
        }
    }

    /** Paints the current screen into the recorder; returns it. */
    private Recorder paint() {
        lines.clear();
        images.clear();
        Recorder r = new Recorder();
        Displayable d = current();
        if (d instanceof Canvas) {
            display().paint(r);
        } else if (d instanceof Alert) {
            lines.add(((Alert) d).getString());
        } else if (d instanceof TextBox) {
            lines.add(((TextBox) d).getString());
        } else if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                lines.add(((Form) d).get(i).getLabel());
            }
        }
        return r;
    }

    /** The text on the screen: its title, then what a canvas draws or a screen holds. */
    public String screen() {
        Displayable d = current();
        paint();
        StringBuilder sb = new StringBuilder(d == null || d.getTitle() == null ? "" : d.getTitle() + "\n");
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /** The screen joined into one line, as wrapped rows are read. */
    public String text() {
        return screen().replace('\n', ' ');
    }

    public List<String> commands() {
        List<String> labels = new ArrayList<String>();
        for (Enumeration e = display().getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();) {
            labels.add(((CommandUI) e.nextElement()).getCommand().getLabel());
        }
        return labels;
    }

    /** The command with this label on the current screen, or null. */
    private Command find(String label) {
        for (Enumeration e = display().getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();) {
            Command c = ((CommandUI) e.nextElement()).getCommand();
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Presses the soft key of the command with this label, once the current screen offers it; the
     * command runs on the event thread, so the screen it sets is shown before a worker's alert.
     */
    public void command(final String label) throws Exception {
        waitUntil(() -> find(label) != null, "command " + label);
        DisplayAccess access = display();
        Displayable d = current();
        Command c = find(label);
        access.getDisplay().callSerially(() -> access.commandAction(c, d));
        settle(access);
    }

    /** Presses the key of a game action (Canvas.UP, Canvas.FIRE...) and waits for it. */
    public void key(int gameAction) throws Exception {
        press(((Canvas) current()).getKeyCode(gameAction));
    }

    /** Presses a key by its code, such as Canvas.KEY_NUM3, and waits for the event queue. */
    public void press(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        settle(display());
    }

    /** Waits until the event queue has handled what is in it now, or the MIDlet has ended. */
    private void settle(DisplayAccess access) throws InterruptedException {
        CountDownLatch handled = new CountDownLatch(1);
        access.getDisplay().callSerially(handled::countDown);
        for (int i = 0; i < 300 && display() != null; i++) {
            if (handled.await(50, TimeUnit.MILLISECONDS)) {
                return;
            }
        }
    }

    /** Types into the current text box, or into the fields of the current form. */
    public void type(String... values) throws Exception {
        waitUntil(() -> current() instanceof TextBox || current() instanceof Form, "a text screen");
        Displayable d = current();
        if (d instanceof TextBox) {
            ((TextBox) d).setString(values[0]);
        } else {
            for (int i = 0; i < values.length; i++) {
                ((TextField) ((Form) d).get(i)).setString(values[i]);
            }
        }
    }

    /** Moves the selection of a list down to the row that starts with this text. */
    public void select(String row) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (selected().startsWith(row)) {
                return;
            }
            key(Canvas.DOWN);
        }
        fail("No row " + row + ":\n" + screen());
    }

    /** The first row drawn over the list's selection. */
    public String selected() {
        List<String> rows = paint().selection;
        return rows.isEmpty() ? "" : rows.get(0);
    }

    /** Waits until the screen shows this text (rows joined by spaces). */
    public void waitFor(final String text) throws Exception {
        waitUntil(() -> text().contains(text), "screen showing " + text);
    }

    public void waitUntil(Callable<Boolean> condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (RuntimeException e) {
                // the screen is changing under the paint
            }
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what + "; screen:\n" + screen() + "commands " + commands());
    }

    /** The system pauses the MIDlet and resumes it; waits for the threads that the resume starts. */
    public void pauseAndResume() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        midlet.pauseApp();
        midlet.startApp();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t)) {
                t.join(15000);
            }
        }
        settle(display());
    }

    /** Points the proxy at a closed port, so no server answers, until closed. */
    public static AutoCloseable unreachable() {
        String proxy = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        return () -> System.setProperty("http.proxyPort", proxy);
    }

    /**
     * Points the proxy at a socket that takes the next request and answers none until closed,
     * so a test can cancel a request in flight. Closing ends the request and restores the proxy.
     */
    public static class Held implements AutoCloseable {
        private final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        private final String proxy = System.getProperty("http.proxyPort");
        private Socket request;

        public Held() throws IOException {
            socket.setSoTimeout(15000);
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }

        /** Waits for the request to arrive, then cancels it with "Zruš" on the phone. */
        public void cancel(Phone phone) throws Exception {
            request = socket.accept();
            phone.command("Zruš");
            phone.waitFor("rušení komunikace");
        }

        public void close() throws IOException {
            if (request != null) {
                request.close();
            }
            socket.close();
            System.setProperty("http.proxyPort", proxy);
        }
    }
}
