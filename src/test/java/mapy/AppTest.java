package mapy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Scanner;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, the about screens and exit, through mapy.Mapy in the emulator. */
public class AppTest {

    private static String resource(String name) {
        InputStream in = AppTest.class.getResourceAsStream(name);
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    private static String firstLine(String text) {
        return text.substring(0, text.indexOf('\n'));
    }

    @Test
    public void startShowsMainMenuThenAboutTextsThenExits() throws Exception {
        Phone phone = Phone.start();
        String menu = phone.screen();
        assertTrue(menu, menu.startsWith("Mapy v hrsti\nHledat ulici (obec)\nUložené lokace\nNovinky\nO aplikaci\n"));
        assertFalse(menu, menu.contains("(!)"));
        assertTrue(phone.commands().contains("Konec"));

        // RIGHT pages to the last row shown; O aplikaci > Nápověda shows the help resource
        phone.key(Canvas.RIGHT);
        assertEquals("O aplikaci", phone.selected());
        phone.key(Canvas.FIRE);
        phone.waitFor("Nápověda O službě");

        // the system pauses and resumes the MIDlet: the screen stays
        phone.pauseAndResume();
        assertEquals("O aplikaci Java Mapy", phone.current().getTitle());
        phone.command("Vyber");
        phone.waitFor(firstLine(resource("/napoveda.txt")));
        String help = phone.text();
        assertTrue(help, help.contains("Seznamy: šipky nahoru a dolů"));
        assertFalse(help, help.contains("Chyba"));
        phone.command("Zpět");
        phone.waitFor("O aplikaci Java Mapy");

        // O službě shows the about resource
        phone.key(Canvas.DOWN);
        assertEquals("O službě", phone.selected());
        phone.command("Vyber");
        phone.waitFor(firstLine(resource("/about.txt")));
        assertTrue(phone.text().contains("Služba pro mobilní telefony"));
        phone.command("Zpět");
        phone.waitFor("O aplikaci Java Mapy");
        phone.command("Zpět");
        phone.waitFor("Mapy v hrsti");

        // Konec ends the MIDlet: the emulator's launcher takes over
        phone.command("Konec");
        phone.waitUntil(() -> MIDletBridge.getMIDletContext().isLauncher(), "the MIDlet to end");
    }
}
