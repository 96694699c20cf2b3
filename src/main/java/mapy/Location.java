/*
 * Value object for a found place: text descriptions, a type, two coordinate pairs and default view
 * settings. It can be built empty, from individual values, from a stream, or as a copy. getBytes
 * writes the fields in the order the stream constructor reads them: three strings, then cx, cy,
 * px, py, def_scale_level, def_scale, def_x and def_y.
 */
package mapy;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Data misto
 */
public class Location {
    /** Dlouhy popis lokality */
    public String description;

    /** Kratky popis */
    public String short_desc;

    /** typ lokace (Obec, Kraj...) */
    public String type;

    /**
     * Locations.parseLocation fills cx and cy from the last two fields of a result line.
     */
    public long cx;

    public long cy;

    public long def_scale;

    public int def_scale_level;

    public int def_x;

    public int def_y;

    /**
     * parseLocation copies these from cx and cy, so a newly parsed place has both pairs equal.
     */
    public long px;

    public long py;

    /** Je bod */
    public boolean point;

    /**
     * Konstruktor
     */
    public Location() {
        // point starts as true here; def_x and def_y keep their default of 0.
        cx = 0;
        cy = 0;
        px = 0;
        py = 0;
        point = true;
        def_scale = 0;
        def_scale_level = 0;
        description = "";
        short_desc = "";
        type = "";
    }

    /**
     * Konstruktor
     * 
     * @param description
     *            popis
     * @param short_desc
     *            kratky popis
     * @param type
     *            typ
     * @param def_scale_level
     *            pocatecni uroven meritka
     * @param def_scale
     *            pocatecni pomer
     * @param def_x
     *            pocatecni x
     * @param def_y
     *            pocatecni y
     */
    public Location(String description, String short_desc, String type,
            long cx, long cy, int def_scale_level, long def_scale, long px,
            long py, int def_x, int def_y) {
        // point is not set here, so it stays false; getCopy therefore copies point explicitly
        // after calling this constructor.
        this.description = description;
        this.short_desc = short_desc;
        this.type = type;
        this.cx = cx;
        this.cy = cy;
        this.def_scale = def_scale;
        this.def_scale_level = def_scale_level;
        this.def_x = def_x;
        this.def_y = def_y;
        this.py = py;
        this.px = px;
    }

    /**
     * Vytvoreni kopie
     * 
     * @return kopie
     */
    public Location getCopy() {
        Location copy = new Location(description, short_desc, type, cx, cy,
                def_scale_level, def_scale, px, py, def_x, def_y);
        copy.point = point;
        return copy;
    }

    /**
     * Nacte misto z datoveho proudu
     * 
     * @param is
     *            proud dat
     */
    public Location(InputStream is) throws Exception {
        DataInputStream dis = new DataInputStream(is);
        description = util.Data.getNextString(dis);
        short_desc = util.Data.getNextString(dis);
        type = util.Data.getNextString(dis);

        // An empty description, short description or type rejects the record with an IOException
        // before any number is read.
        if (description.equals("") || short_desc.equals("")
                || type.equals("")) {
            throw new IOException();
        }

        cx = dis.readLong();
        cy = dis.readLong();
        px = dis.readLong();
        py = dis.readLong();
        def_scale_level = dis.readInt();
        def_scale = dis.readLong();
        def_x = dis.readInt();
        def_y = dis.readInt();
    }

    /**
     * Ziska bajtove vyjadreni mista.
     * 
     * @return bajtove vyjadreni
     */
    public byte[] getBytes() {
        byte[] block = null;

        // Any write failure makes this method return null, so callers must check the result.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            byte[] tmp = util.Utf8.getBytes(description);
            // Each string is written as its UTF-8 byte count in decimal, a newline, then the
            // bytes; for example, "Praha" gives "5\n" followed by five bytes.
            out.write((tmp.length + "\n").getBytes());
            out.write(tmp);
            tmp = util.Utf8.getBytes(short_desc);
            out.write((tmp.length + "\n").getBytes());
            out.write(tmp);
            tmp = util.Utf8.getBytes(type);
            out.write((tmp.length + "\n").getBytes());
            out.write(tmp);
            out.writeLong(cx);
            out.writeLong(cy);
            out.writeLong(px);
            out.writeLong(py);
            out.writeInt(def_scale_level);
            out.writeLong(def_scale);
            out.writeInt(def_x);
            out.writeInt(def_y);

            block = baos.toByteArray();
        } catch (Exception e) {
            block = null;
        }

        return block;
    }
}
