/*
 * Checks the news screens: offerDownload starts on an empty memory store, where Novinky asks
 * before downloading. Tests then download and read an item, fail the first download offline, open
 * Novinky after an offline search, and follow the "(!)" mark that news from a search leaves on the
 * menu.
 */
package mapy;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** News: downloading, reading, and the "(!)" mark of news not yet viewed. */
public class NewsTest {

    /** On an empty store: Novinky from the main menu, which offers the download. */
    static Phone offerDownload() throws Exception {
        Phone phone = Phone.start();
        phone.select("Novinky");
        phone.command("Vyber");
        phone.waitFor("Momentálně nejsou stáhnuty žádné novinky. Přejete si je aktualizovat?");
        return phone;
    }

    @Test
    public void emptyStoreOffersDownloadThenListsAndReads() throws Exception {
        Phone phone = offerDownload();
        phone.command("Ano");
        phone.waitFor("Novinky Nové mapy měst Posílání map Uložené mapy");
        phone.select("Posílání map");
        phone.command("Číst");
        phone.waitFor("Mapu můžete poslat jako obrazovou zprávu");
        phone.command("Zpět");
        phone.waitFor("Nové mapy měst");
    }

    @Test
    public void failedFirstDownloadReturnsToMenu() throws Exception {
        Phone phone = offerDownload();
        // Phone.unreachable points the proxy at port 1 until closed, so the download fails; the
        // proxy is restored even if the wait times out.
        try (AutoCloseable offline = Phone.unreachable()) {
            phone.command("Ano");
            phone.waitFor("Chyba pri komunikaci so serverem");
        }
        phone.command("Ok");
        phone.waitFor("Mapy v hrsti");
    }

    @Test
    public void noNewsAfterFailedSearchSaysSoAndGoesBack() throws Exception {
        // The search runs offline too, so it fetches no news and Novinky has none to show.
        try (AutoCloseable offline = Phone.unreachable()) {
            Phone phone = SearchTest.search("Vodičkova", "");
            phone.waitFor("Chyba pri komunikaci se serverem.");
            phone.command("Ok");
            phone.command("Zpět");
            phone.waitFor("Mapy v hrsti");
            phone.select("Novinky");
            phone.command("Vyber");
            phone.waitFor("Je nám líto, ale momentálně nejsou dostupné žádné novinky.");
            phone.command("Zpět");
            phone.waitFor("Mapy v hrsti");
        }
    }

    @Test
    public void newsFromSearchMarkMenuUntilViewed() throws Exception {
        Phone phone = SearchTest.search("Karlín", "");
        phone.waitFor("Výběr lokace");
        phone.command("Zpět");
        phone.waitFor("Hledaná ulice (objekt)");
        phone.command("Zpět");
        phone.waitFor("Byly stáhnuty nové novinky. Přejete si je prohlédnout?");
        // Declining leaves the news unviewed, so the menu row reads "Novinky (!)" until it is
        // opened.
        phone.command("Ne");
        phone.waitFor("Novinky (!)");
        phone.select("Novinky (!)");
        phone.command("Vyber");
        phone.waitFor("Uložené mapy");
        phone.command("Zpět");
        phone.waitFor("Mapy v hrsti");
        // After viewing, the row is plain "Novinky", between newlines in the menu's text.
        assertTrue(phone.screen(), phone.screen().contains("\nNovinky\n"));
    }
}
