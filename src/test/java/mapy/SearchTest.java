/*
 * Covers the search form and its results: search marks Key.default_key paid on StubServer, starts
 * a new phone, fills street and town and presses Najdi, leaving each test to wait for the list, an
 * alert or an error. Tests check the detail, a too-short query, a capped result list, narrowing by
 * town, not-found, an unreachable server and a cancelled request.
 */
package mapy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import stubs.StubServer;

/** Search: the form, the list of places, their detail and the search's own rules. */
public class SearchTest {

    static Phone search(String street, String town) throws Exception {
        // Without this the search would meet the expired-credit alert, as CreditTest's unpaid
        // start does.
        StubServer.markPaid(Key.default_key);
        Phone phone = Phone.start();
        phone.command("Vyber");
        phone.waitFor("Hledaná ulice (objekt)");
        // The form's two fields take street then town, in that order.
        phone.type(street, town);
        phone.command("Najdi");
        return phone;
    }

    @Test
    public void findsPlacesAndShowsDetail() throws Exception {
        Phone phone = search("Vodičkova", "");
        phone.waitFor("Výběr lokace");
        assertTrue(phone.screen(), phone.screen().contains("Vodičkova, Praha\n"));
        phone.command("Detail");
        phone.waitFor("Vodičkova Ulice Obec : Praha Okres : Hlavní město Praha Kraj : Hlavní město Praha");
        phone.command("Zpět");
        phone.waitFor("Výběr lokace");
    }

    @Test
    public void oneLetterQueryIsTooShort() throws Exception {
        // The single letter between spaces still counts as too short, so an alert titled "Krátký
        // parametr" appears instead of a list.
        Phone phone = search(" a ", "");
        phone.waitUntil(() -> phone.current() instanceof Alert, "alert");
        assertEquals("Krátký parametr", phone.current().getTitle());
    }

    @Test
    public void broadQueryGetsNoticeThenList() throws Exception {
        Phone phone = search("nádražní", "");
        phone.waitFor("Bylo nalezeno 13 lokací, zobrazených 10 z 13.");
        phone.command("Ok");
        phone.waitFor("Výběr lokace");
        // Splitting on "Nádražní, " gives one more piece than there are rows, e.g. ten rows give
        // eleven pieces, hence the minus one.
        assertEquals(10, phone.screen().split("Nádražní, ").length - 1);
    }

    @Test
    public void townNarrowsSearchAndUnknownPlaceIsNotFound() throws Exception {
        Phone phone = search("Nádražní", "Brno");
        phone.waitFor("Výběr lokace");
        assertEquals("Výběr lokace\nNádražní, Brno\n", phone.screen());
        phone.command("Zpět");
        phone.type("Neexistující", "");
        phone.command("Najdi");
        phone.waitFor("Litujeme, pro zadané údaje se nenašel žádný záznam");

        // the first search again is asked anew, and its place opens
        phone.command("OK");
        phone.type("Nádražní", "Brno");
        phone.command("Najdi");
        phone.waitFor("Výběr lokace");
        phone.command("Zvolit");
        MapTest.waitForMap(phone);
    }

    @Test
    public void unreachableServerShowsErrorAndReturnsToForm() throws Exception {
        try (AutoCloseable offline = Phone.unreachable()) {
            Phone phone = search("Vodičkova", "");
            phone.waitFor("Chyba pri komunikaci se serverem.");
            phone.command("Ok");
            phone.waitFor("Hledaná ulice (objekt)");
        }
    }

    @Test
    public void cancelledSearchSaysSoAndReturnsToForm() throws Exception {
        StubServer.markPaid(Key.default_key);
        Phone phone = Phone.start();
        phone.command("Vyber");
        // The Held socket takes the proxy before Najdi, so the search request arrives there and
        // waits until cancel presses Zruš.
        try (Phone.Held held = new Phone.Held()) {
            phone.type("Vodičkova", "");
            phone.command("Najdi");
            held.cancel(phone);
        }
        phone.waitFor("Operace zrušena uživatelem.");
        assertEquals("Zrušeno", phone.current().getTitle());
        phone.command("OK");
        phone.waitFor("Hledaná ulice (objekt)");
    }
}
