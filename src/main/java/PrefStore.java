/*
 * Keeps string name/value pairs in a table and mirrors them to a record store, one record per pair
 * written as name, a bar, then value. The constructor loads every record into the table. get and
 * put touch only the table, so changes reach the store only when save runs, which deletes all
 * existing records and writes the whole table back. isEmpty asks the store itself, not the table.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PrefStore
{
	private String storeName;
	private Hashtable values;

    public PrefStore(String storeName) throws RecordStoreException
    {
        this.storeName = storeName;
        values = new Hashtable();
		load();
    }

	public String get(String name)
	{
		return (String)values.get(name);
	}

	public void put(String name, String value)
    {
        // Hashtable rejects null values, so null is kept as an empty string and reads back that
        // way.
        if (value == null) value = "";
		values.put(name, value);
	}

	private void load() throws RecordStoreException
	{
		RecordStore store = null;
		RecordEnumeration enumer = null;
		try
		{
			store = RecordStore.openRecordStore(storeName, true);
			enumer = store.enumerateRecords(null, null, false);
			while (enumer.hasNextElement())
			{
				byte[] rec = enumer.nextRecord();
				// Decoded with the platform's default encoding, the same one getBytes uses in
				// save.
				String pair = new String(rec);
				// Only the first bar splits the pair, so a value may contain bars but a name may
				// not; a record with no bar gives -1 and substring throws.
				int sep = pair.indexOf("|");
				put(pair.substring(0, sep), pair.substring(sep + 1));
			}
		}
		finally
		{
			// Both handles are released even when reading fails, and the exception still
			// propagates to the caller.
			if (enumer != null) enumer.destroy();
			if (store != null) store.closeRecordStore();
		}
	}

    public boolean isEmpty() throws RecordStoreException
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(storeName, true);
            return store.getNumRecords() == 0;
        }
        finally
        {
            if (store != null) store.closeRecordStore();
        }
    }

	public void save() throws RecordStoreException
	{
		RecordStore store = null;
		RecordEnumeration enumer = null;
		try
		{
			store = RecordStore.openRecordStore(storeName, true);
			enumer = store.enumerateRecords(null, null, false);
			// Delete all previous values
			while (enumer.hasNextElement())
			{
				// Only the record ids are needed, so no record data is read before deleting.
				store.deleteRecord(enumer.nextRecordId());
			}
			Enumeration keys = values.keys();
			while (keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				String value = get(key);
				String pair = key + "|" + value;
				byte[] rec = pair.getBytes();
				store.addRecord(rec, 0, rec.length);
			}
		}
		finally
		{
			if (enumer != null) enumer.destroy();
			if (store != null) store.closeRecordStore();
		}
	}
}
