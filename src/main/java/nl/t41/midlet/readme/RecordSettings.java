/*
 * Holds the reader settings in static fields and keeps them in one record store. The static block
 * applies the defaults before any load. loadState parses record 1, and on any failure it deletes
 * the store and falls back to the defaults.
 */
package nl.t41.midlet.readme;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordSettings {
	
	private RecordSettings() { }
	/**
	 * Record 1 of this store holds the state as text "autoDelay;manualDelay;book", e.g. "100;250;0".
	 */
	private final static String storeName = "qrstwyyy1122334455956";
	
	public volatile static int autoDelay;
	public volatile static int manualDelay;
	public volatile static int selectedBook;
	
	static {
		reset();
	}
	
	public static void saveState() {
		/* save state */
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			try {
				byte[] data = new StringBuffer().append(String.valueOf(autoDelay)).append(";").append(String.valueOf(manualDelay)).append(";")
					.append(String.valueOf(selectedBook)).toString().getBytes();
				try {
					// setRecord throws when record 1 does not exist yet. addRecord then creates
					// it, and it becomes record 1 because record IDs in a store start at 1.
					rs.setRecord(1, data, 0, data.length);
				} catch (InvalidRecordIDException ie) {
					rs.addRecord(data, 0, data.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
	
	public static void loadState() {
		reset();
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			try {
				byte[] data = rs.getRecord(1);
				String params = new String(data);
				int first = params.indexOf(';');
				// For "100;250;0", first is 3 and second is 7, giving 100, 250 and 0.
				int second = params.indexOf(';', first + 1);
				autoDelay = Integer.valueOf(params.substring(0, first));
				manualDelay = Integer.valueOf(params.substring(first + 1, second));
				selectedBook = Integer.valueOf(params.substring(second + 1));
			} finally {
				rs.closeRecordStore();
			}
		} catch (Throwable t) {
			// A missing record, a malformed string or a failed parse all come here, so bad stored
			// data is wiped instead of being reused.
			try {
				RecordStore.deleteRecordStore(storeName);
			} catch (RecordStoreException rse) {
			}
			reset();
		}
	}
	
	public static void reset() {
		autoDelay = 100;
		manualDelay = 250;
		selectedBook = 0;
	}
}
