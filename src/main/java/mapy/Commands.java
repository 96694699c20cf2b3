/*
 * Shared Command instances for the application's screens. Listeners compare incoming commands with
 * these fields by reference, as BadKey.commandAction does, so each field is one fixed instance.
 * Labels with non-ASCII letters are built by appending chars by their codes. Some entries are not
 * shown as menu items: Locations.run passes error, bad_key and update_data straight to its
 * listener as result signals.
 */
package mapy;

import javax.microedition.lcdui.Command;

/**
 * <code>Commands</code> je trida mnozstvi pouzitych prikazu
 * 
 */
public class Commands {
    public final static Command exit = new Command("Konec", Command.EXIT, 2);

    /**
     * BACK type; BadKey routes it according to the screen that issued it.
     */
    public final static Command back = new Command("Zp" + (char)283 + "t", Command.BACK, 2);

    public final static Command order = new Command("Objednat", Command.OK, 3);

    public final static Command details = new Command("Detail", Command.SCREEN, 6);

    public final static Command ok = new Command("Ok", Command.OK, 1);

    public final static Command find = new Command("Najdi", Command.OK, 1);
    
    public final static Command select = new Command("Vyber", Command.OK, 1);
    
    public final static Command choose = new Command("Zvolit", Command.OK, 1);

    public final static Command send = new Command("Poslat", Command.ITEM, 3);

    public final static Command save = new Command("Ulo" + (char)382 + "it", Command.ITEM, 3);

    public final static Command load = new Command("Na" + (char)269 + (char)237 + "st", Command.OK, 1);

    public final static Command sign = new Command("Ozna" + (char)269 + "it", Command.OK, 1);

    public final static Command delete = new Command("Zmazat", Command.ITEM, 3);

    public final static Command read = new Command("" + (char)268 + (char)237 + "st", Command.OK, 1);

    public final static Command aktualize = new Command("Aktualizace", Command.ITEM, 3);

    public final static Command error = new Command("Error", Command.ITEM, 3);

    /**
     * Same label as error but a separate object, so comparing references still tells the two
     * apart.
     */
    public final static Command full_memory = new Command("Error", Command.ITEM, 3);

    /**
     * Sent by Locations.run after a BadKeyException, so the listener can fetch the reply through
     * possibilities().
     */
    public final static Command bad_key = new Command("Bad key", Command.ITEM, 3);

    /**
     * Locations.run can send this twice in one search: once after refreshing news and once after a
     * successful search.
     */
    public final static Command update_data = new Command("Update", Command.ITEM, 3);

    public final static Command cancel = new Command("Zru" + (char)353, Command.CANCEL,
            1);

    public final static Command change = new Command("Zme" + (char)328, Command.OK, 1);

    public final static Command images_request = new Command("request",
            Command.ITEM, 1);

    public final static Command next = new Command("Dal" + (char)353 + (char)237 + " mapa",
            Command.ITEM, 2);

    public final static Command previous = new Command("P" + (char)345 + "edch" + (char)225
            + "zej" + (char)237 + "c" + (char)237 + " mapa", Command.ITEM, 2);

    /**
     * Fire command of BadKey's confirm dialog in Yes/No mode.
     */
    public final static Command yes = new Command("Ano", Command.OK, 1);

    /**
     * Declared with BACK type, although BadKey treats it separately from back.
     */
    public final static Command no = new Command("Ne", Command.BACK, 1);
    
    public final static Command zoom_in = new Command("P" + (char)345 + "ibl" + (char)237 + (char)382 + "it (zoom +)", Command.ITEM, 1);

    public final static Command zoom_out = new Command("Odd" + (char)225 + "lit (zoom -)", Command.ITEM, 2);
    
    public final static Command zoom_shift = new Command("Uprav zoom", Command.ITEM, 2);
}
