/*
 * Mirrors a record store in two static tables: values maps each key to its text, and ids maps it
 * to its record id. open must come first; it creates the store if missing and reloads both tables.
 * put then rewrites a key's record in place or adds one, keeping values current.
 */
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Key/value pairs in a record store, one record each: the key, a newline, the value.
// open() loads the store's pairs; the static getters read the store opened last.
public final class RecordStorage {
    private static Hashtable values = new Hashtable();
    private static Hashtable ids = new Hashtable();
    private RecordStore store;

    public void open(String name) throws RecordStoreException {
        this.store = RecordStore.openRecordStore(name, true);
        values = new Hashtable();
        ids = new Hashtable();
        RecordEnumeration records = this.store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            int id = records.nextRecordId();
            String record = new String(this.store.getRecord(id));
            // The key ends at the first newline, so a key must not hold one; the value may.
            int split = record.indexOf('\n');
            values.put(record.substring(0, split), record.substring(split + 1));
            ids.put(record.substring(0, split), new Integer(id));
        }
        records.destroy();
    }

    public void put(String key, String value) throws RecordStoreException {
        byte[] data = (key + "\n" + value).getBytes();
        // A key seen by open or an earlier put reuses its record id, so each key stays one record.
        Integer id = (Integer) ids.get(key);
        if (id != null) {
            this.store.setRecord(id.intValue(), data, 0, data.length);
        } else {
            ids.put(key, new Integer(this.store.addRecord(data, 0, data.length)));
        }
        values.put(key, value);
    }

    public void close() throws RecordStoreException {
        this.store.closeRecordStore();
    }

    /**
     * def comes back when the key is absent or its value is no integer, e.g. "12" gives 12, "x"
     * gives def.
     */
    public static int getInt(String key, int def) {
        String value = getString(key);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String getString(String key) {
        return (String) values.get(key);
    }
}
