/*
 * Starts the MIDlet without marking any key paid and searches, then follows the expired-credit
 * alert into the offer list; choosing the first offer and confirming must leave exactly one SMS in
 * the emulator's Connection.sent.
 */
package mapy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Credit: an unpaid key leads to the offers, and a chosen offer is paid by SMS. */
public class CreditTest {

    @Test
    public void unpaidSearchOffersCreditAndSendsSms() throws Exception {
        // Unlike SearchTest.search, no StubServer.markPaid call precedes this start, so the search
        // meets the expired-credit alert.
        Phone phone = Phone.start();
        phone.command("Vyber");
        phone.type("Vodičkova", "");
        phone.command("Najdi");
        phone.waitFor("Platnost vašeho kreditu vypršela.");
        phone.command("OK");
        phone.waitFor("Dobytí kreditu Kredit na 7 dní (30 Kč) Kredit na 30 dní (99 Kč) Synchronizace");
        phone.command("Vyber");
        phone.waitFor("Odesláním SMS za 30 Kč si dobijete kredit na 7 dní.");
        phone.command("Ano");
        phone.waitFor("Váš kredit bude aktualizován");
        assertEquals(1, Connection.sent.size());
        assertTrue(Connection.sent.get(0), Connection.sent.get(0).matches("90230: MAPY K\\w+"));
    }
}
