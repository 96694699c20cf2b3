/*
 * Holds the current access key in memory and keeps it as record 1 of the record store "KEY". The
 * constructor reads the stored value once and falls back to default_key when the store is empty or
 * cannot be read. setKey changes the in-memory value first and then writes the store. getKey and
 * setKey are synchronized, so a thread reading the key never overlaps with a replacement.
 */
package mapy;

import javax.microedition.rms.RecordStore;

/**
 * <code>Key</code> uchovava klic a uklada jej do pameti telefonu.
 * 
 */
public class Key {
    /**
     * Vychozi klic
     */
    public static final String default_key = "defaultkey";

    private String key;

    /**
     * Konstruktor.
     */
    public Key() {
        key = loadKey();
    }

    /**
     * Precteni klice.
     * 
     * @return klic
     */
    public synchronized String getKey() {
        return key;
    }

    private static String loadKey() {
        RecordStore record_store = null;

        try {
            record_store = RecordStore.openRecordStore("KEY", true);

            // Only record 1 is read, decoded with the platform default encoding to match
            // key.getBytes() in setKey.
            if (record_store.getNumRecords() > 0) {
                String s = new String(record_store.getRecord(1));
                record_store.closeRecordStore();
                return s;
            }

            record_store.closeRecordStore();
            return default_key;
        } catch (Exception e) {
        }

        try {
            record_store.closeRecordStore();
        } catch (Exception ez) {
        }

        return default_key;
    }

    /**
     * Ulozi novy klic.
     * 
     * @param ky
     *            klic k ulozeni
     * @return zda k ulozeni doslo v poradku
     */
    public synchronized boolean setKey(String ky) {
        // The in-memory key changes before storage is tried, so even when false is returned the
        // new key is used for the rest of the session.
        key = ky;

        try {
            byte[] bytes = key.getBytes();
            RecordStore record_store = RecordStore.openRecordStore("KEY", true);

            // The first save adds a record, which becomes record 1 in an empty store; later saves
            // overwrite record 1.
            if (record_store.getNumRecords() == 0) {
                record_store.addRecord(bytes, 0, bytes.length);
            } else {
                record_store.setRecord(1, bytes, 0, bytes.length);
            }

            record_store.closeRecordStore();

            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
