package mapy;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** News: downloading, reading, and the "(!)" mark of news not yet viewed. */
public class NewsTest {

    @Test
    public void emptyStoreOffersDownloadThenListsAndReads() throws Exception {
        Phone phone = Phone.start();
        phone.select("Novinky");
        phone.command("Vyber");
        phone.waitFor("Momentálně nejsou stáhnuty žádné novinky. Přejete si je aktualizovat?");
        phone.command("Ano");
        phone.waitFor("Novinky Nové mapy měst Posílání map Uložené mapy");
        phone.select("Posílání map");
        phone.command("Číst");
        phone.waitFor("Mapu můžete poslat jako obrazovou zprávu");
        phone.command("Zpět");
        phone.waitFor("Nové mapy měst");
    }

    @Test
    public void newsFromSearchMarkMenuUntilViewed() throws Exception {
        Phone phone = SearchTest.search("Karlín", "");
        phone.waitFor("Výběr lokace");
        phone.command("Zpět");
        phone.waitFor("Hledaná ulice (objekt)");
        phone.command("Zpět");
        phone.waitFor("Byly stáhnuty nové novinky. Přejete si je prohlédnout?");
        phone.command("Ne");
        phone.waitFor("Novinky (!)");
        phone.select("Novinky (!)");
        phone.command("Vyber");
        phone.waitFor("Uložené mapy");
        phone.command("Zpět");
        phone.waitFor("Mapy v hrsti");
        assertTrue(phone.screen(), phone.screen().contains("\nNovinky\n"));
    }
}
