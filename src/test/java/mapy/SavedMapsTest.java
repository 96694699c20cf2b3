package mapy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import stubs.StubServer;

/** Saving a map under a name, and the saved maps of the main menu. */
public class SavedMapsTest {

    static void save(Phone phone, String name) throws Exception {
        phone.command("Uložit");
        phone.type(name);
        phone.command("Uložit");
    }

    @Test
    public void saveOffersPlaceNameAndAsksBeforeOverwriting() throws Exception {
        Phone phone = MapTest.open(null, "Vodičkova");
        phone.command("Uložit");
        phone.waitFor("Uložit jako Vodičkova, Praha");
        phone.command("Uložit");
        MapTest.waitForMap(phone);
        for (int time = 0; time < 2; time++) {
            save(phone, "Vodičkova, Praha");
            phone.waitFor("Zadaný název již existuje, přejete si přepsat uloženou mapu?");
            phone.command("Ne");
            phone.waitFor("Uložit jako Vodičkova, Praha");
            phone.command("Uložit");
            phone.waitFor("Zadaný název již existuje");
            phone.command("Ano");
            MapTest.waitForMap(phone);
        }
        MapTest.toMenu(phone);
        phone.select("Uložené lokace");
        phone.command("Vyber");
        phone.waitFor("Uložené lokace Vodičkova, Praha");
        assertEquals("Uložené lokace\nVodičkova, Praha\n", phone.screen());
    }

    /** On an emptied file store: opens the place from the main menu and makes these moves. */
    static Phone openOnNewFileStore(int... moves) throws Exception {
        File home = new File(System.getProperty("user.home"), ".microemulator");
        if (home.exists()) {
            Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
        }
        StubServer.markPaid(Key.default_key);
        Phone phone = Phone.start("--rms", "file");
        phone.select("Uložené lokace");
        phone.command("Vyber");
        phone.waitFor("Zatím nebyly uloženy žádné mapy");
        phone.command("OK");
        phone.waitFor("Mapy v hrsti");
        phone.select("Hledat ulici");
        phone.command("Vyber");
        MapTest.open(phone, "Vodičkova");
        for (int i = 0; i < moves.length; i += 2) {
            MapTest.keys(phone, moves[i], moves[i + 1]);
            MapTest.fetchNeighbour(phone);
        }
        return phone;
    }

    /** Saves the map, ends the program and starts it again; loads the saved map. */
    static Phone saveAndLoadAfterRestart(Phone phone, String name) throws Exception {
        save(phone, name);
        MapTest.waitForMap(phone);
        MapTest.toMenu(phone);
        phone.command("Konec");
        Phone again = Phone.start("--rms", "file");
        again.select("Uložené lokace");
        again.command("Vyber");
        again.waitFor("Uložené lokace " + name);
        again.command("Načíst");
        MapTest.waitForMap(again);
        return again;
    }

    @Test
    public void savedMapsLoadFromStoreAfterRestartAndDelete() throws Exception {
        Phone phone = openOnNewFileStore(Canvas.RIGHT, 3);

        // a new start reads the store; no server is asked for a saved map
        try (AutoCloseable offline = Phone.unreachable()) {
            Phone again = saveAndLoadAfterRestart(phone, "Domov");
            Image saved = MapTest.block(again);
            MapTest.keys(again, Canvas.LEFT, 3);
            assertFalse(again.text().contains(MapTest.QUESTION));
            assertTrue(MapTest.block(again) != saved);
            again.command("Zpět");
            again.waitFor("Uložené lokace Domov");
            again.command("Zmazat");
            again.waitFor("Zatím nebyly uloženy žádné mapy");
            again.command("OK");
            again.waitFor("Mapy v hrsti");

            // with no map left, the next start shows the main menu and no alert
            again.command("Konec");
            Phone.start("--rms", "file");
        }
    }

    @Test
    public void fullGridLoadsAfterRestart() throws Exception {
        // the eight neighbours, ending in the top right corner
        Phone phone = openOnNewFileStore(Canvas.RIGHT, 3, Canvas.DOWN, 3, Canvas.LEFT, 1, Canvas.LEFT, 5,
                Canvas.UP, 1, Canvas.UP, 5, Canvas.RIGHT, 1, Canvas.RIGHT, 5);
        try (AutoCloseable offline = Phone.unreachable()) {
            Phone again = saveAndLoadAfterRestart(phone, "Plna");
            // the cache of four keeps the saved view's block and those nearest it
            again.key(Canvas.LEFT);
            assertFalse(again.text().contains(MapTest.QUESTION));
        }
    }
}
