/*
 * Stand-in for the servers that the MIDlet calls by fixed URLs, which can't be had here: the
 * search (maps-server.example), the map blocks (tiles.example), the news and the orders of maps
 * sent to a phone (mapy.example). The emulator's JVM reaches it through the standard proxy
 * properties (http.proxyHost, http.proxyPort), so each request arrives with its absolute URL and
 * the services are told apart by host and path. Each answer has the format that its caller in
 * src/main parses. The search works on the gazetteer lokace.txt and the news on novinky.txt.
 * The map renderer is not rebuilt: a block is a plain grid picture with its coordinates and level.
 * Search and map blocks are paid by credit: every key is unpaid, and only tests mark one paid.
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer {

    /** Most places that one search answer lists; the count line still says how many matched. */
    public static final int LIMIT = 10;

    /** Key levels of the map blocks, as MapView.min_zoom and max_zoom. */
    public static final int MIN_LEVEL = 0, MAX_LEVEL = 30;

    private static final Set<String> paid = Collections.synchronizedSet(new HashSet<String>());

    private static final Set<String> issued = Collections.synchronizedSet(new HashSet<String>());

    private final HttpServer server;

    private final List<String[]> places = new ArrayList<String[]>();

    private final List<String> news = new ArrayList<String>();

    /** Marks a key as paid. Only tests call this: the service itself never does. */
    public static void markPaid(String key) {
        paid.add(key);
    }

    public StubServer(int port) throws IOException {
        for (String line : lines("lokace.txt")) {
            places.add(line.split("\\|"));
        }
        StringBuilder entry = new StringBuilder();
        for (String line : lines("novinky.txt")) {
            if (line.equals("---")) {
                news.add(entry.toString());
                entry.setLength(0);
            } else {
                entry.append(entry.length() > 0 ? "\n" : "").append(line);
            }
        }
        news.add(entry.toString());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Starts the server on the port given (8780 without one) until the process ends. */
    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8780);
        System.out.println("Stand-in servers listening on 127.0.0.1:" + s.port());
    }

    private static List<String> lines(String name) throws IOException {
        List<String> out = new ArrayList<String>();
        BufferedReader r = new BufferedReader(new InputStreamReader(
                StubServer.class.getResourceAsStream(name), "UTF-8"));
        for (String line; (line = r.readLine()) != null;) {
            if (!line.startsWith("#") && line.length() > 0) {
                out.add(line);
            }
        }
        r.close();
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
        String service = host + uri.getPath();
        Map<String, String> q = query(uri.getRawQuery());
        byte[] body;
        try {
            if (service.equals("maps-server.example/jport2-1.php") && "target".equals(q.get("job"))) {
                body = search(q);
            } else if (service.equals("tiles.example/jport2-1.php") && "render".equals(q.get("job"))) {
                body = render(q);
            } else if (service.equals("mapy.example/news.php")) {
                body = news();
            } else if (service.equals("mapy.example/wappush-order.php")) {
                body = order(q);
            } else {
                body = null;
            }
        } catch (RuntimeException e) {
            body = "ERROR:3\n".getBytes("UTF-8");
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
        ex.close();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    /** The status line that Mapy.parseError reads: the code stands at index 6. */
    private static String status(int code) {
        return "ERROR:" + code;
    }

    /** Null when the key is paid, else the unpaid answer: error 1 and the offer BadKey parses. */
    private static String unpaid(String key) {
        if (key != null && paid.contains(key)) {
            return null;
        }
        // a key that this service has not issued gets a new one, which the SMS code names
        String k = key;
        if (k == null || !issued.contains(k)) {
            k = "K" + Long.toString(System.nanoTime(), 36).toUpperCase();
            issued.add(k);
        }
        return status(1)
                + "<o>90230;Kredit na 7 dní (30 Kč);Odesláním SMS za 30 Kč si dobijete kredit na 7 dní. Odeslat SMS?</o>"
                + "<o>90299;Kredit na 30 dní (99 Kč);Odesláním SMS za 99 Kč si dobijete kredit na 30 dní. Odeslat SMS?</o>"
                + "<o>;Synchronizace;Kredit se obnoví při příštím hledání, jakmile bude vaše platba zpracována.</o>"
                + "<k>" + k + "</k><c>MAPY " + k + "</c>\n";
    }

    private byte[] search(Map<String, String> q) throws IOException {
        String s1 = q.get("s1");
        String s2 = q.get("s2");
        if (s1 == null || s1.trim().length() < 2) {
            return (status(2) + "\n").getBytes("UTF-8");
        }
        String refused = unpaid(q.get("key"));
        if (refused != null) {
            return refused.getBytes("UTF-8");
        }
        String name = s1.trim().toLowerCase();
        String town = s2 == null ? "" : s2.trim().toLowerCase();
        List<String> found = new ArrayList<String>();
        for (String[] p : places) {
            if (p[0].toLowerCase().contains(name) && p[2].toLowerCase().contains(town)) {
                found.add(String.join("|", p));
            }
        }
        StringBuilder sb = new StringBuilder(status(0)).append('\n').append(found.size()).append('\n');
        for (String line : found.subList(0, Math.min(LIMIT, found.size()))) {
            sb.append(line).append('\n');
        }
        return sb.toString().getBytes("UTF-8");
    }

    /** Map units of a block's scale at a level: a whole number that grows as the level falls. */
    public static int scale(int level) {
        return (int) Math.round(400 * Math.pow(2, (MAX_LEVEL - level) / 2.0));
    }

    private byte[] render(Map<String, String> q) throws IOException {
        String refused = unpaid(q.get("key"));
        if (refused != null) {
            return refused.getBytes("UTF-8");
        }
        long x = Long.parseLong(q.get("x"));
        long y = Long.parseLong(q.get("y"));
        int w = Math.max(8, Math.min(1024, Integer.parseInt(q.get("ox"))));
        int h = Math.max(8, Math.min(1024, Integer.parseInt(q.get("oy"))));
        int level = Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, Integer.parseInt(q.get("scale"))));

        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xf4f1e6));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0xc9c2a8));
        for (int i = 0; i <= 8; i++) {
            g.drawLine(i * (w - 1) / 8, 0, i * (w - 1) / 8, h);
            g.drawLine(0, i * (h - 1) / 8, w, i * (h - 1) / 8);
        }
        g.setColor(new Color(0x7a1f1f));
        g.drawRect(0, 0, w - 1, h - 1);
        g.setColor(Color.BLACK);
        g.drawString("x " + x, w / 2 - 40, h / 2 - 16);
        g.drawString("y " + y, w / 2 - 40, h / 2);
        g.drawString("level " + level, w / 2 - 40, h / 2 + 16);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((status(0) + "\n" + q.get("key") + "\n" + level + "\n" + scale(level) + "\n").getBytes("UTF-8"));
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Entries "title\ntext", each as "<length>\n<text>", the length in characters; then "0\n". */
    private byte[] news() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String entry : news) {
            sb.append(entry.length()).append('\n').append(entry);
        }
        return sb.append("0\n").toString().getBytes("UTF-8");
    }

    private byte[] order(Map<String, String> q) throws IOException {
        String x = q.get("x"), y = q.get("y"), scale = q.get("scale"), to = q.get("to");
        if (x == null || y == null || scale == null || to == null || to.length() == 0) {
            return "error\n".getBytes("UTF-8");
        }
        boolean marked = q.containsKey("px") && q.containsKey("py");
        String code = "MAPA " + x + " " + y + " " + scale + (marked ? " " + q.get("px") + " " + q.get("py") : "") + " " + to;
        String text = "Mapa se středem " + x + ", " + y + " (přiblížení " + scale + ")"
                + (marked ? " s označeným objektem" : "") + " bude odeslána jako obrazová zpráva na číslo "
                + to + ". Cena 10 Kč. Potvrďte objednávku odesláním SMS.";
        return ("done\n" + code + "\n90210\n" + text + "\n").getBytes("UTF-8");
    }
}
