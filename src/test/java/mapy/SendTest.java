package mapy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

import stubs.StubServer;

/** Sending a map: marking the object, the recipient, the order and its SMS. */
public class SendTest {

    /** From the map: Poslat, answers the marking question, then enters the recipient. */
    static void order(Phone phone, boolean mark, String number) throws Exception {
        phone.command("Poslat");
        phone.waitFor("Přejete si označit objekt pro příjemce?");
        if (mark) {
            phone.command("Ano");
            phone.waitUntil(() -> phone.commands().contains("Označit"), "marking");
            // The marked position goes into the order, so changing these key presses changes the
            // expected SMS code.
            MapTest.keys(phone, Canvas.RIGHT, 2);
            phone.key(Canvas.DOWN);
            phone.command("Označit");
        } else {
            phone.command("Ne");
        }
        phone.waitFor("Zadejte číslo příjemce mapy.");
        phone.command("OK");
        phone.type(number);
        phone.command("Poslat");
    }

    @Test
    public void markedMapIsOrderedAndConfirmedBySms() throws Exception {
        Phone phone = MapTest.open(null, "Vodičkova");
        // An empty number is submitted first, so the recipient prompt must appear again before the
        // real number is typed; the confirmation then shows that number with the +420 prefix
        // added.
        order(phone, true, "");
        phone.waitFor("Zadejte číslo příjemce mapy");
        phone.command("OK");
        phone.waitUntil(() -> phone.current() instanceof TextBox, "the number");
        phone.type("602123456");
        phone.command("Poslat");
        phone.waitFor("s označeným objektem bude odeslána jako obrazová zpráva na číslo +420602123456.");
        phone.command("Ano");
        phone.waitFor("Příjemce obdrží obrazovou zprávu v průběhu několika minut.");
        assertEquals(1, Connection.sent.size());
        assertTrue(Connection.sent.get(0),
                Connection.sent.get(0).matches("90210: MAPA \\d+\\.000 \\d+\\.000 25 6 3 \\+420602123456"));

        // unmarked from a view moved a step right and up, and declined at the end: nothing is sent
        phone.command("Ok");
        MapTest.waitForMap(phone);
        long scale = StubServer.scale(25);
        // The expected centre after one step right and one up is a quarter of the canvas size,
        // converted with the level-25 block scale and added to the starting coordinates; the
        // prompt prints it as thousands with three digits after the point.
        long x = 173387000 + phone.current().getWidth() / 4 * 254 * scale / 960;
        long y = 175491000 + phone.current().getHeight() / 4 * 254 * scale / 960;
        phone.key(Canvas.RIGHT);
        phone.key(Canvas.UP);
        order(phone, false, "+420777000111");
        phone.waitFor(String.format("Mapa se středem %d.%03d, %d.%03d", x / 1000, x % 1000, y / 1000, y % 1000));
        phone.waitFor("bude odeslána jako obrazová zpráva na číslo +420777000111.");
        assertFalse(phone.text().contains("označeným"));
        // Declining the confirmation must send nothing, so the count stays at the one earlier SMS.
        phone.command("Ne");
        MapTest.waitForMap(phone);
        assertEquals(1, Connection.sent.size());
    }

    @Test
    public void cancelOnOrderScreenCancelsOrder() throws Exception {
        Phone phone = MapTest.open(null, "Vodičkova");
        try (Phone.Held held = new Phone.Held()) {
            order(phone, false, "602123456");
            phone.waitFor("objednávání");
            // Cancelling while the order is being fetched must abort it before any SMS is sent.
            held.cancel(phone);
        }
        phone.waitFor("Operace zrušena uživatelem.");
        phone.command("Ok");
        MapTest.waitForMap(phone);
        assertEquals(0, Connection.sent.size());
    }
}
