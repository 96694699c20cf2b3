package mapy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

/**
 * <code>MapBlock</code> blok mapy je jeden obrazek mapy.
 */
public class MapBlock {
    public Image map;

    public byte[] data;

    public long coor_x;

    public long coor_y;

    public int id;

    public long scale;

    public int scale_level;

    public String name;

    /**
     * Konstruktor.
     * 
     * @param map
     *            data mapy
     * @param coor_x
     *            souradnice X v mapovem systemu
     * @param coor_y
     *            souradnice Y v mapovem systemu
     * @param scale_level
     *            uroven meritka
     * @param scale
     *            pomer
     */
    public MapBlock(byte[] map, long coor_x, long coor_y, int scale_level,
            long scale) {
        this.coor_x = coor_x;
        this.coor_y = coor_y;
        data = map;
        this.map = Image.createImage(map, 0, map.length);
        this.scale = scale;
        this.scale_level = scale_level;
        name = "default";
        id = 0;
    }

    /**
     * Vytvoreni kopie
     * 
     * @return kopie
     */
    public MapBlock getCopy() {
        MapBlock copy = new MapBlock(data, coor_x, coor_y, scale_level, scale);
        copy.name = name;
        copy.id = id;
        return copy;
    }

    /**
     * Nacteni mapoveho bloku z pole bytu, ktere vzniklo metodou <code>getBytes()</code>.
     * 
     * @param bytes
     *            data
     */
    public MapBlock(byte[] bytes) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bais);
        name = util.Data.getNextString(dis);
        coor_x = dis.readLong();
        coor_y = dis.readLong();
        scale_level = dis.readInt();
        scale = dis.readLong();
        int read;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        while ((read = dis.read()) != -1) {
            bos.write(read);
        }

        data = bos.toByteArray();
        map = Image.createImage(data, 0, data.length);
    }

    /**
     * Nastaveni nazvu mapoveho bloku
     * 
     * @param name
     *            nazev
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Reprezentace mapoveho bloku polem bytu, vhodna k ulozeni.
     * 
     * @return pole bytu
     * @see #MapBlock(byte[])
     */
    public byte[] getBytes() throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        byte[] tmp = util.Utf8.getBytes(name);
        out.write((tmp.length + "\n").getBytes());
        out.write(tmp);
        out.writeLong(coor_x);
        out.writeLong(coor_y);
        out.writeInt(scale_level);
        out.writeLong(scale);
        out.write(data);

        return baos.toByteArray();
    }
}
