/*
 * Handles a server reply that rejects the stored key. badKey splits the reply into tagged segments
 * that give credit options, an SMS code and a replacement key, then shows an info alert followed
 * by a list of the options. commandAction runs the screens that follow. Picking an option opens
 * confirm_request, either with Yes/No or with Back only, and Yes sends the SMS through util.SMS
 * when the wireless messaging class exists. Each SMS outcome is reported in the shared error
 * dialog, and the done flag decides whether Back there leads to the option list or to the saved
 * screen. badKey must run before a select command arrives, because it creates cred_options and
 * credit.
 */
package mapy;

import graphics.GList;
import graphics.TextDialog;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import util.SMS;

/**
 * <code>BadKey</code> obsluhuje hlaseni chybneho klice a dobiti kreditu.
 * Zpracuje odpoved serveru, zobrazi seznam moznosti dobiti kreditu a po
 * potvrzeni uzivatelem odesle SMS. Pokud telefon odesilani SMS z aplikace
 * nepodporuje, zobrazi pokyny k rucnimu odeslani.
 */
public class BadKey implements CommandListener {
    /**
     * Passed together with credit to display.setCurrent, so the option list appears once this
     * alert is dismissed.
     */
    public static final Alert bad_key_info = new Alert("Kredit",
            "Platnost va\u0161eho kreditu vypr\u0161ela. V p\u0159\u00edpade, \u017ee jste p\u0159esv\u011bd\u010den o opaku, zvolte mo\u017enost 'Synchronizace'",
            null, AlertType.INFO);

    /**
     * Its value is replaced, and stored by setKey, when the reply contains a k segment.
     */
    private Key key;

    /**
     * Unparsed rest of the reply; it shrinks as segments are consumed, so the parse error text
     * shows only the part not yet handled.
     */
    private String resp;

    /**
     * Text from the c segment, which is sent on Yes or shown for manual sending.
     */
    private String sms_code;

    /**
     * Phone number of the chosen option; an empty string puts the confirm dialog into Back-only
     * mode.
     */
    private String number;

    /**
     * True only after badKey has built the list; Back on the error dialog returns to the list when
     * true and to disp otherwise. It is cleared after a successful send or a missing messaging
     * class, but not on the two SMS error paths, which therefore return to the list.
     */
    private boolean done;

    /**
     * Entries are appended in cred_options order, so the selected index of this list is also the
     * index into cred_options.
     */
    private GList credit;

    /**
     * Screen that was showing when the key expired; leaving the credit flow returns here.
     */
    private Displayable disp;

    private Vector cred_options;

    private Option choice;

    private Display display;

    private Image backimg;

    private TextDialog confirm_request;

    private TextDialog error;

    /**
     * Konstruktor
     * 
     * @param display
     *            <code>Display</code> pro zobrazeni obrazovek
     * @param key
     *            instance klice
     * @param backimg
     *            pozadi
     */
    public BadKey(Display display, Key key, Image backimg) {
        this.key = key;
        this.display = display;
        this.backimg = backimg;
        // Both dialogs register this object as listener, so their commands come back into
        // commandAction, where the source screen tells them apart.
        this.confirm_request = new TextDialog("", Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_MEDIUM), backimg, Commands.yes);
        confirm_request.setCommandListener(this);
        this.error = new TextDialog("", Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_MEDIUM), backimg, null);
        error.addCommand(Commands.back);
        error.set_fire_command(Commands.back);
        error.setCommandListener(this);
    }

    /**
     * Hlavni funkce. Zpracuje XML paket poslany serverem a umozni dobiti
     * platnosti klice.
     * 
     * @param disp
     *            <code>Displayable</code>, ktere je na obrazovce v momente
     *            uplynuti platnosti klice.
     * @param response
     *            XML paket s obsahem: seznam nabizenych dobiti, kod SMS
     *            a klic.
     * 
     */
    public void badKey(Displayable disp, String response) {
        // done is reset first so that, if parsing fails, Back on the error dialog leads to disp
        // rather than to a list that was never built.
        this.disp = disp;
        resp = response;
        done = false;
        try {
            // An empty reply is turned into an exception so that it reaches the same error display
            // as a malformed one.
            if (resp.length() > 0) {
                cred_options = new Vector();
                int index;
                String s;
                // Each pass reads a three-character opening tag, takes the text up to its closing
                // tag and drops the four-character closing tag. Example: for "<c>ABC</c><o>x</o>",
                // index is 6, sms_code becomes "ABC", and resp becomes resp.substring(10), which
                // is "<o>x</o>".
                while (resp.length() > 0) {
                    // Fewer than three remaining characters, or a missing closing tag (indexOf
                    // gives -1), make substring throw, which ends in the catch below.
                    s = resp.substring(0, 3);
                    if (s.equals("<o>")) {
                        index = resp.indexOf("</o>");
                        cred_options.addElement(new Option(resp.substring(3,
                                index)));
                        resp = resp.substring(index + 4);
                    } else if (s.equals("<k>")) {
                        index = resp.indexOf("</k>");
                        key.setKey(resp.substring(3, index));
                        resp = resp.substring(index + 4);
                    } else if (s.equals("<c>")) {
                        index = resp.indexOf("</c>");
                        sms_code = resp.substring(3, index);
                        resp = resp.substring(index + 4);
                    } else {
                        // An unknown tag ends parsing; the message holds the tag followed by the
                        // rest of the reply.
                        throw new Exception(s + resp);
                    }
                }
                credit = new GList("Dobyt" + (char) 237 + " kreditu", backimg,
                        0);
                Enumeration enu = cred_options.elements();
                while (enu.hasMoreElements()) {
                    Option opt = (Option) enu.nextElement();
                    credit.append(opt.title);
                }
                credit.setCommandListener(this);
                credit.addCommand(Commands.select);
                credit.addCommand(Commands.back);
                display.setCurrent(bad_key_info, credit);
                // Set only after the whole reply has been parsed and the list shown.
                done = true;
            } else {
                throw new Exception("Empty XML string");
            }
        } catch (Exception e) {
            // Shows the exception and the unparsed rest of the reply in the error dialog; since
            // done is false, Back returns to disp.
            showString("Nastala chyba p" + (char) 345 + "i komunikaci "
                    + "se serverem - " + e.toString() + "\n" + resp, "Chyba");
        }
    }

    /**
     * Zobrazi pozadavek k odeslani SMS. Moznost je <code>true</code>, kdyz muze
     * byt SMS odeslana, jinak <code>false</code>.
     * 
     * @param title
     *            nadpis
     * @param text
     *            text
     * @param confirm
     *            moznost
     */
    public void showConfirmForm(String title, String text, boolean confirm) {
        // Commands of the other mode are removed before the new ones are added, because the same
        // dialog is reused and would otherwise keep both sets.
        confirm_request.set_text(text);
        if (confirm) {
            confirm_request.removeCommand(Commands.back);
            confirm_request.addCommand(Commands.yes);
            confirm_request.addCommand(Commands.no);
            confirm_request.set_fire_command(Commands.yes);
        } else {
            confirm_request.removeCommand(Commands.yes);
            confirm_request.removeCommand(Commands.no);
            confirm_request.addCommand(Commands.back);
            confirm_request.set_fire_command(Commands.back);
        }
        display.setCurrent(confirm_request);
    }

    /**
     * Zobrazi text
     * 
     * @param text
     *            text
     * @param title
     *            nadpis
     */
    public void showString(String text, String title) {
        // Only the text changes on the one shared dialog, so where Back leads depends on done at
        // the moment Back is pressed.
        error.set_text(text);
        display.setCurrent(error);
    }

    /**
     * Zpracovani udalosti
     * 
     * @param c
     *            <code>Command</code> (prikaz)
     * @param disp
     *            <code>Displayable</code>, ktere prikaz vydalo
     * 
     */
    public void commandAction(Command c, Displayable disp) {

        // Handles both the explicit select command and the list's implicit select; relies on
        // badKey having filled cred_options and credit.
        if (c == Commands.select || c == List.SELECT_COMMAND) {
            choice = (Option) cred_options.elementAt(credit.getSelectedIndex());
            number = choice.number;
            boolean b = number.length() > 0;
            String title = choice.title;
            showConfirmForm(title, choice.text, b);
        }

        // Back is routed by the screen that issued it: from the list to disp, from the confirm
        // dialog to the list, and from the error dialog according to done.
        if (c == Commands.back) {
            if (disp == credit)
                display.setCurrent(this.disp);
            if (disp == error) {
                if (done) {
                    display.setCurrent(credit);
                } else
                    display.setCurrent(this.disp);
            }
            if (disp == confirm_request)
                display.setCurrent(credit);
        }

        if (c == Commands.no && disp == confirm_request) {
            display.setCurrent(credit);
        }

        if (c == Commands.yes && disp == confirm_request) {

            try {
                try {
                    // Probes for the wireless messaging class. If it is missing, the exception
                    // leads to instructions containing sms_code and number, and the method returns
                    // before any send is tried.
                    Class.forName("javax.wireless.messaging.MessageConnection");
                } catch (Exception e) {
                    done = false;
                    showString("V\u00e1\u0161 telefon nepodporuje odes\u00edl\u00e1n\u00ed SMS z Java aplikac\u00ed. Ode\u0161lete pros\u00edm ru\u010dn\u011b zpr\u00e1vu s textem \n\""
                            + sms_code + "\"\nna \u010d\u00edslo \n" + number
                            + "\nPo odesl\u00e1n\u00ed SMS bude v\u00e1\u0161 kredit aktualizov\u00e1n v pr\u016fb\u011bhu n\u011bkolika sekund.",
                            "SMS");
                    return;
                }
                // done is cleared after sending, so Back on the result dialog leaves the credit
                // flow for disp.
                SMS.sendSMS(sms_code, number);
                done = false;
                showString("V\u00e1\u0161 kredit bude aktualizov\u00e1n v pr\u016fb\u011bhu n\u011bkolika sekund.",
                        "Hotovo");
            } catch (SecurityException se) {
                // Permission refusal keeps done unchanged, so Back returns to the option list.
                showString("Operace nebyla " + "povolena u" + (char) 382
                        + "ivatelem nebo " + "nastaven" + (char) 237
                        + "m telefonu.", "Chyba");
            } catch (Throwable e) {
                // Any other failure shows the number and message text so the user can send the SMS
                // by hand.
                showString("Chyba v odesl" + (char) 225 + "n" + (char) 237
                        + " SMS\n" + "Zpoplat\u0148ovac\u00ed SMS\n" + (char) 268
                        + "" + (char) 237 + "slo:" + number + "\n" + "Text zpr" + (char)
                        225 + "vy:" + sms_code, "Chyba");
            }
        }
    }
}
