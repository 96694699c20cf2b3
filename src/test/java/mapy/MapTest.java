/*
 * Drives the map screen through Phone: open runs a search and chooses a place, block picks the map
 * image out of the last paint, and waitForOther polls until a MapView is current and draws a block
 * other than a given one. Tests tell a fetched block from a reused one by object identity, and
 * read the zoom level off the gauge screen, which level leaves and re-enters.
 */
package mapy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The map screen: open, move, zoom, history, save, saved maps and send. */
public class MapTest {

    /** Searches the place, chooses the first found and waits for its map. */
    static Phone open(Phone phone, String place) throws Exception {
        // With no phone, SearchTest.search starts a new emulator with Key.default_key marked paid;
        // otherwise the search form must already be current, as after two Zpět from a map.
        if (phone == null) {
            phone = SearchTest.search(place, "");
        } else {
            phone.type(place, "");
            phone.command("Najdi");
        }
        phone.waitFor("Výběr lokace");
        phone.command("Zvolit");
        waitForMap(phone);
        return phone;
    }

    /** From a map opened through the search: back to the main menu, declining the news. */
    static void toMenu(Phone phone) throws Exception {
        // Each Zpět leaves one screen; leaving the search form asks about the news the search
        // downloaded, and Ne declines them.
        phone.command("Zpět");
        phone.waitFor("Výběr lokace");
        phone.command("Zpět");
        phone.waitFor("Hledaná ulice");
        phone.command("Zpět");
        phone.waitFor("Byly stáhnuty nové novinky.");
        phone.command("Ne");
        phone.waitFor("Mapy v hrsti");
    }

    static void waitForMap(Phone phone) throws Exception {
        waitForOther(phone, null);
    }

    /** The map block drawn on the screen: the picture twice the screen's width. */
    static Image block(Phone phone) {
        // screen() repaints into the recorder and refills phone.images, which otherwise still hold
        // an older paint.
        phone.screen();
        for (Image img : phone.images) {
            // Only the map block is twice the screen's width, e.g. 352 pixels on a 176-wide
            // screen; null means no such image was drawn, which waitForOther reads as not ready.
            if (img.getWidth() == 2 * phone.current().getWidth()) {
                return img;
            }
        }
        return null;
    }

    /** The level that the zoom gauge shows, read through "Uprav zoom" and back. */
    static String level(Phone phone) throws Exception {
        phone.command("Uprav zoom");
        phone.waitFor("Přiblížení");
        String gauge = phone.screen();
        phone.command("Zpět");
        waitForMap(phone);
        // The gauge text holds "Nejblíž", a newline, then the level followed by a backslash and
        // 30; adding 8 skips "Nejblíž" and its newline, so "25\30" after it yields "25".
        return gauge.substring(gauge.indexOf("Nejblíž\n") + 8, gauge.indexOf("\\30"));
    }

    @Test
    public void choosingPlaceOpensServerBlockAtItsTypesLevel() throws Exception {
        Phone phone = open(null, "Vodičkova");
        int[] corner = new int[1];
        // One pixel at (0,0) is read into corner; the mask drops its alpha byte before the colour
        // is compared.
        block(phone).getRGB(corner, 0, 1, 0, 0, 1, 1);
        assertEquals(0x7a1f1f, corner[0] & 0xffffff);
        assertEquals("25", level(phone));
        phone.command("Zpět");
        phone.waitFor("Výběr lokace");
        phone.command("Zpět");
        assertEquals("14", level(open(phone, "Kolín")));
        phone.command("Zpět");
        phone.waitFor("Výběr lokace");
        phone.command("Zpět");
        assertEquals("17", level(open(phone, "Smíchov")));
    }

    static final String QUESTION = "Chcete stáhnout vedlejší mapu?";

    /** Answers the download question with FIRE; waits for the neighbour block and returns it. */
    static Image fetchNeighbour(Phone phone) throws Exception {
        // The block is taken before FIRE, which answers the download question with yes, so the
        // wait needs a newly drawn block.
        Image before = block(phone);
        phone.key(Canvas.FIRE);
        waitForOther(phone, before);
        return block(phone);
    }

    static void keys(Phone phone, int gameAction, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            phone.key(gameAction);
        }
    }

    @Test
    public void arrowsMoveAndAskBeforeDownloadingNeighbour() throws Exception {
        Phone phone = open(null, "Vodičkova");
        Image centre = block(phone);
        // Two steps right stay inside the centre block, still the same Image object; the third
        // reaches its edge and asks.
        keys(phone, Canvas.RIGHT, 2);
        assertSame(centre, block(phone));
        phone.key(Canvas.RIGHT);
        phone.waitFor(QUESTION);
        phone.command("Ne");
        phone.key(Canvas.RIGHT);
        phone.waitFor(QUESTION);
        phone.key(Canvas.UP);
        assertFalse(phone.text().contains(QUESTION));
        phone.key(Canvas.DOWN);
        phone.key(Canvas.RIGHT);
        phone.waitFor(QUESTION);
        phone.command("Ano");
        waitForOther(phone, centre);
        Image right = block(phone);

        // two blocks further right the grid slides; coming back, the cached centre shows unasked
        keys(phone, Canvas.RIGHT, 5);
        fetchNeighbour(phone);
        keys(phone, Canvas.RIGHT, 5);
        fetchNeighbour(phone);
        keys(phone, Canvas.LEFT, 10);
        waitForMap(phone);
        assertSame(right, block(phone));
        phone.key(Canvas.LEFT);
        assertFalse(phone.text().contains(QUESTION));
        assertEquals(centre, block(phone));
    }

    @Test
    public void cancelledNeighbourDownloadKeepsView() throws Exception {
        Phone phone = open(null, "Vodičkova");
        Image centre = block(phone);
        keys(phone, Canvas.RIGHT, 3);
        phone.waitFor(QUESTION);
        // Held keeps the Ano request unanswered until cancel presses Zruš; closing restores the
        // proxy, so later downloads reach StubServer again.
        try (Phone.Held held = new Phone.Held()) {
            phone.command("Ano");
            held.cancel(phone);
        }
        phone.waitFor("Operace zrušena uživatelem.");
        phone.command("OK");
        waitForMap(phone);
        // After the cancel the view keeps the centre block, and with no neighbour stored, RIGHT
        // asks again.
        assertSame(centre, block(phone));
        phone.key(Canvas.RIGHT);
        phone.waitFor(QUESTION);
    }

    /** Opens the zoom gauge, presses the key there, confirms with Ok and waits for the map. */
    static void gauge(Phone phone, int gameAction) throws Exception {
        Image before = block(phone);
        phone.command("Uprav zoom");
        phone.waitFor("Přiblížení");
        phone.key(gameAction);
        phone.command("Ok");
        waitForOther(phone, before);
    }

    static void zoomKey(Phone phone, int keyCode) throws Exception {
        Image before = block(phone);
        // KEY_NUM3 moves one level nearer and KEY_NUM1 one farther, as 26 to 27 and back to 26
        // below.
        phone.press(keyCode);
        waitForOther(phone, before);
    }

    /** Waits for the map screen drawing a block other than this one (any block, for null). */
    static void waitForOther(Phone phone, Image before) throws Exception {
        phone.waitUntil(() -> {
            Image now = block(phone);
            // The class is matched by name, and now != before compares identity, so with before
            // null any drawn block passes; a RuntimeException from a paint mid-change is swallowed
            // by waitUntil and retried.
            return phone.current().getClass().getName().equals("mapy.MapView") && now != null && now != before;
        }, "the map screen");
    }

    @Test
    public void gaugeAndKeysZoomWithinServersLevels() throws Exception {
        Phone phone = open(null, "Vodičkova");
        gauge(phone, Canvas.RIGHT);
        assertEquals("26", level(phone));
        zoomKey(phone, Canvas.KEY_NUM3);
        assertEquals("27", level(phone));
        zoomKey(phone, Canvas.KEY_NUM1);
        assertEquals("26", level(phone));

        // DOWN on the gauge jumps to the nearest level 30; there KEY_NUM3 changes neither level
        // nor block, so press is used, since zoomKey would wait for a new block until it timed
        // out.
        gauge(phone, Canvas.DOWN);
        assertEquals("30", level(phone));
        Image nearest = block(phone);
        phone.press(Canvas.KEY_NUM3);
        assertEquals("30", level(phone));
        assertSame(nearest, block(phone));

        gauge(phone, Canvas.UP);
        assertEquals("0", level(phone));
        Image farthest = block(phone);
        phone.press(Canvas.KEY_NUM1);
        assertEquals("0", level(phone));
        assertSame(farthest, block(phone));
    }

    @Test
    public void keyZoomFromMovedViewCentresWhereGaugeDoes() throws Exception {
        Phone phone = open(null, "Vodičkova");
        // The view is moved two steps right before each zoom; the key zoom, made after stepping
        // back in history, must draw the same Image object as the gauge zoom.
        keys(phone, Canvas.RIGHT, 2);
        gauge(phone, Canvas.RIGHT);
        Image byGauge = block(phone);
        phone.command("Předcházející mapa");
        phone.waitUntil(() -> phone.commands().contains("Další mapa"), "the previous map");
        keys(phone, Canvas.RIGHT, 2);
        zoomKey(phone, Canvas.KEY_NUM3);
        assertSame(byGauge, block(phone));
    }

    @Test
    public void historyStepsBackAndForth() throws Exception {
        Phone phone = open(null, "Vodičkova");
        assertFalse(phone.commands().contains("Předcházející mapa"));
        zoomKey(phone, Canvas.KEY_NUM3);
        phone.command("Předcházející mapa");
        phone.waitUntil(() -> phone.commands().contains("Další mapa"), "the previous map");
        assertFalse(phone.commands().contains("Předcházející mapa"));
        assertEquals("25", level(phone));
        phone.command("Další mapa");
        phone.waitUntil(() -> phone.commands().contains("Předcházející mapa"), "the next map");
        assertEquals("26", level(phone));

        // twenty maps are kept: past them the oldest goes, and Previous still steps one back
        for (int i = 0; i < 19; i++) {
            zoomKey(phone, Canvas.KEY_NUM1);
        }
        // Nineteen steps out from 26 end at level 7 after 21 maps in all (25, 26, then 25 down to
        // 7); Previous then shows 8, one step back.
        phone.command("Předcházející mapa");
        phone.waitUntil(() -> phone.commands().contains("Další mapa"), "the previous map");
        assertEquals("8", level(phone));
    }
}
