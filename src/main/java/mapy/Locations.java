/*
 * Canvas that runs a place search on its own thread and shows progress while it runs. getLocations
 * stores the query and starts run. run can refresh news first, builds the request URL, reads the
 * whole HTTP body into memory, then parses a status line, a count and one pipe-separated line per
 * place into Location objects. The result is reported by calling the registered listener with
 * Commands.update_data, bad_key or error, after which result(), newsResult(), possibilities() and
 * getError() give the data. exit() only sets a flag that run checks between steps and on each byte
 * read. setCommandListener must be called before a search, since run calls cmdls directly.
 */
package mapy;

import graphics.ProgressBar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import util.Data;
import util.News;
import util.URLUTF8Encoder;

/**
 * <code>Locations</code> tato trida se stara o vyhledavani lokalit.
 * 
 */
public class Locations extends Canvas implements Runnable {
    private String key_string;

    private String city;

    private Key key;

    /**
     * Reply carried by a BadKeyException, kept for the listener to read through possibilities().
     */
    private String response_possibilities;

    /**
     * Reset to null at the start of each run and set only on the error paths.
     */
    private String error;

    private Vector locations;

    private Vector news;

    /**
     * Count taken from the block header of the reply; it is not recomputed from the parsed lines.
     */
    private int found;

    private CommandListener cmdls;

    /**
     * When false, run fetches news before searching.
     */
    private boolean akt_news;

    /**
     * Set by exit() and cleared when a search starts; run checks it before connecting, after
     * connecting, before reading, on each byte and after parsing.
     */
    private boolean exits;

    private ProgressBar progress;

    private Font font;

    /**
     * The two centred text lines drawn by paint; run and exit change them, and run restores them
     * when it ends.
     */
    private String line1 = "Prob" + (char) 237 + "h" + (char) 225 + " inicializace";

    private String line2 = "p" + (char) 345 + "ipojen" + (char) 237;

    /**
     * Konstruktor
     * 
     * @param key
     *            klic
     */
    public Locations(Key key) {
        locations = null;
        news = null;
        error = null;
        this.key = key;
        response_possibilities = "";
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // Bar geometry: starts at one eighth of the width, spans three quarters of it, is one
        // sixth of the height tall and sits two font lines below the centre. Example: for a
        // 240x320 canvas with a 16-pixel font this gives x 30, y 192, width 180 and height 53.
        progress = new ProgressBar(getWidth() / 8, getHeight() / 2 + 2
                * font.getHeight(), 3 * getWidth() / 4, getHeight() / 6);
        this.addCommand(Commands.cancel);
    }

    /**
     * Nastavi poslouchace udalosti.
     * 
     * @param cmdls
     *            poslouchac udalosti
     */
    public void setCommandListener(CommandListener cmdls) {
        // A copy is kept because run must call the listener directly and Displayable offers no
        // getter for it.
        this.cmdls = cmdls;
        super.setCommandListener(cmdls);
    }

    /**
     * Expects seven '|'-separated fields: name, type, municipality, district, region, cx, cy.
     * Example: "A|Obec|B|C|D|10|20" gives short_desc "Obec B [C]", description "Obec B\nOkres :
     * C\nKraj : D\n" and cx 10, cy 20; with another type the name and type lead instead, as in
     * short_desc "A, B". On any failure the partly filled Location is returned rather than an
     * exception thrown.
     */
    private Location parseLocation(String s) throws Exception {
        Location location = new Location();
        int a;
        int b;
        try {
            char ch = '|';
            String short_desc = "";
            String description = "";
            a = 0;
            b = s.indexOf(ch, 0);
            short_desc += s.substring(0, b) + ", ";
            description += s.substring(0, b) + " ";

            // Only here can a equal b: an empty first field, with '|' at index 0, rejects the
            // line.
            if (a == b) {
                throw new Exception();
            }

            a = b;
            b = s.indexOf(ch, a + 1);
            description += s.substring(a + 1, b) + "\n";
            location.type = s.substring(a + 1, b);

            if (a == b) {
                throw new Exception();
            }

            a = b;
            b = s.indexOf(ch, a + 1);

            if (location.type.equals("Obec")) {
                short_desc = "Obec " + s.substring(a + 1, b);
                description = short_desc + "\n";
            } else {
                short_desc += s.substring(a + 1, b);
                description += "Obec : " + s.substring(a + 1, b) + "\n";
            }

            if (a == b) {
                throw new Exception();
            }

            a = b;
            b = s.indexOf(ch, a + 1);

            if (location.type.equals("Obec")) {
                short_desc += " [" + s.substring(a + 1, b) + "]";
            }

            description += "Okres : " + s.substring(a + 1, b) + "\n";

            if (a == b) {
                throw new Exception();
            }

            a = b;
            b = s.indexOf(ch, a + 1);
            description += "Kraj : " + s.substring(a + 1, b) + "\n";

            if (a == b) {
                throw new Exception();
            }

            a = b;
            b = s.indexOf(ch, a + 1);
            String h = s.substring(a + 1, b);
            location.cx = Long.parseLong(h);
            h = s.substring(b + 1);
            location.cy = Long.parseLong(h);
            location.short_desc = short_desc;
            location.description = description;
            location.px = location.cx;
            location.py = location.cy;

            return location;
        } catch (Exception e) {
            return location;
        }
    }

    /**
     * Zjisti, zda bylo vyhledani zruseno
     * 
     * @return zruseno
     */
    public boolean canceled() {
        return exits;
    }

    /**
     * Nastavi vyhledavani
     * 
     * @param key_string
     *            hledany klic
     * @param city
     *            hledana obec
     * @param akt_news
     *            jsou aktualni novinky
     */
    public void getLocations(String key_string, String city, boolean akt_news) {
        // Resets the results and starts a new thread for each call; run reads the query from these
        // fields.
        exits = false;
        this.akt_news = akt_news;
        locations = null;
        news = null;
        this.key_string = key_string;
        this.city = city;
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Zjisti pripadne chybove hlaseni
     * 
     * @return chybove hlaseni (null, kdyz neni)
     */
    public String getError() {
        return error;
    }

    /**
     * Vrati pocet nalezenych lokalit
     * 
     * @return pocet nalezenych lokalit
     */
    public int locationsFound() {
        return found;
    }

    /**
     * Aktualizace behu
     */
    public void working() {
        // Repaints only when progress.working() returns true.
        if (progress.working())
            repaint();
    }

    /**
     * Hleda lokality dotazem na server.
     */
    public void run() {
        HttpConnection con = null;
        InputStream is = null;
        locations = null;
        progress.reset();
        repaint();
        exits = false;
        error = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            // A news failure is ignored so that the search still runs.
            if (!akt_news) {
                try {
                    news = News.updateNews("Mapy", key.getKey());
                    cmdls.commandAction(Commands.update_data, this);
                } catch (Exception e) {
                }
            }

            repaint();
            
            // s1 and s2 are added only when not empty. The check below still rejects a main query
            // shorter than two characters, or a cancelled search, before any connection is opened.
            String target_url =
                    "http://maps-server.example/jport2-1.php?job=" + "target" + "&key=" + key.getKey();

            if (!key_string.equals("")) {
                target_url += "&s1=" + URLUTF8Encoder.encode(key_string);
            }

            if (!city.equals("")) {
                target_url += "&s2=" + URLUTF8Encoder.encode(city);
            }

            if ((key_string.length() <= 1) || exits) {
                throw new Exception("Not enough parameters or too short main parameter");
            }
            
            target_url += "&lid=" + Mapy.generateLid();
           	
            repaint();
            con = (HttpConnection) Connector.open(target_url);

            if (con == null) {
                throw new IOException("HTTP error: cannot establish connection");
            }

            if (exits) {
                throw new Exception();
            }

            int rc = con.getResponseCode();

            if (rc != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + rc);
            }

            // getLength returns -1 when the server sends no length, so the +1 gives 0 in that
            // case; a known length of 500 gives 501.
            progress.setLength((int) con.getLength() + 1);
            progress.start();
            repaint();
            line1 = "Hled" + (char) 225 + "m,";
            line2 = "pros" + (char) 237 + "m, " + (char) 269 + "ekejte...";
            repaint();

            if (exits) {
                throw new Exception();
            }

            is = con.openInputStream();

            if (is == null) {
                throw new IOException("HTTP error: cannot open InputStream");
            }

            int read;

            // Reads byte by byte so that cancellation is checked and the bar advances on every
            // byte.
            while ((read = is.read()) != -1) {
                if (exits) {
                    throw new Exception();
                }

                bos.write(read);
                working();
            }

            is.close();
            is = new ByteArrayInputStream(bos.toByteArray());
            locations = new Vector();
            // The status line goes to Mapy.parseError before any place is read, and the next value
            // is the count kept in found.
            Mapy.parseError(Data.getLine(is));
            found = Data.getLengthOfBlock(is);
            String line;

            // Place lines are read until Data.getLine returns an empty string.
            while (!(line = Data.getLine(is)).equals("")) {
                locations.addElement(parseLocation(line));
            }

            if (is != null) {
                is.close();
            }

            if (con != null) {
                con.close();
            }

            // Cancelling after parsing still ends as an error with the cancel message, not as
            // update_data.
            if (exits) {
                throw new Exception();
            }

            cmdls.commandAction(Commands.update_data, this);
        } catch (BadKeyException e) {
            response_possibilities = e.getResponse();
            cmdls.commandAction(Commands.bad_key, this);
        } catch (SecurityException se) {
            error = "Operace nebyla povolena.";
            cmdls.commandAction(Commands.error, this);
        } catch (Throwable e) {
            // The message depends on exits, so a cancelled search is reported as cancelled rather
            // than as a server error.
            if (exits) {
                error = "Operace zru" + (char) 353 + "ena u" + (char) 382 + "ivatelem.";
            } else {
                error = "Chyba pri komunikaci se serverem.";
            }

            cmdls.commandAction(Commands.error, this);
        }

        // Closes the stream and connection again for the exception paths; on success they were
        // already closed, and any exception here is ignored.
        try {
            if (is != null) {
                is.close();
            }
            if (con != null) {
                con.close();
            }
        } catch (Exception e) {
        }

        // Resets the bar and restores the idle text so the next search starts from a clean screen.
        progress.reset();
        repaint();
        line1 = "Prob" + (char) 237 + "h" + (char) 225 + " inicializace";
        line2 = "p" + (char) 345 + "ipojen" + (char) 237;
    }

    /**
     * Vrati odpoved serveru pri chybnem klici
     * 
     * @return odpoved serveru pri chybnem klici
     */
    public String possibilities() {
        return response_possibilities;
    }

    /**
     * Vrati vektor nalezenych lokalit
     * 
     * @return vektor lokalit
     */
    public Vector result() {
        return locations;
    }
    
    public Vector newsResult() {
    	return news;
    }

    /**
     * Ukonci probihajici spojeni.
     */
    public void exit() {
        // Only sets the flag and changes the text; a blocking connect or read continues until run
        // reaches its next check.
        exits = true;
        line1 = "Prob" + (char) 237 + "h" + (char) 225;
        line2 = "ru" + (char) 353 + "en" + (char) 237 + " komunikace";
        repaint();
    }

    /**
     * Proces vykreslovani
     * 
     * @param g
     *            kontext zobrazeni
     */
    protected void paint(Graphics g) {
        // Clears to white, draws the bar, then draws the two lines half a font height above and
        // below the vertical centre.
        g.setColor(0x00ffffff);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0x00000000);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        progress.paint(g);
        g.drawString(line1, this.getWidth() / 2, this.getHeight() / 2 - 1
                * font.getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString(line2, this.getWidth() / 2, this.getHeight() / 2 + 1
                * font.getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
    }
}
