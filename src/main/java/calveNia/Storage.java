/*
 * Keeps each saved string in its own record store, named by the key, always as record 1. load
 * reads the string back; save adds it on first use and overwrites it after that. Stores are opened
 * with create set and closed in finally, so even a load of a key never saved leaves an empty store
 * behind.
 */
package calveNia;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Saved values, one record store for each key.
 */
public final class Storage {

    /**
     * @return the value saved under key, or "" when nothing is saved
     */
    public static String load(String key) {
        try {
            RecordStore store = RecordStore.openRecordStore(key, true);
            try {
                // Only one record is ever added, and the first record ID is 1, so the value is
                // always record 1. The bytes are decoded with the platform's default encoding, the
                // same one save used to encode them.
                return store.getNumRecords() == 0 ? "" : new String(store.getRecord(1));
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            System.out.println("Exception in load " + e);
            return "";
        }
    }

    public static void save(String key, String value) {
        byte[] data = value.getBytes();
        try {
            RecordStore store = RecordStore.openRecordStore(key, true);
            try {
                // The first save adds record 1 and later saves overwrite it, so a key never holds
                // more than one record. A store error is only printed, and the value is not saved.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            System.out.println("Exception in save " + e);
        }
    }
}
