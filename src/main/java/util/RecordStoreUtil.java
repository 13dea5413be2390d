package util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Persists a string array as the single record 1 of a named RMS store.
 */
public final class RecordStoreUtil {
	private static RecordStore recordStore;
	/**
	 * save all strings to record storage, i.e. persistence storage
	 * @param recordStoreName name of the record store
	 * @param allStrings strings to save
	 */
	public static final void saveStrings(String recordStoreName, String[] allStrings) {
		byte[] bytes = encodeStrings(allStrings);
		saveBytes(recordStoreName, bytes);
	}

	/**
	 * load all strings from record storage
	 * @return the stored strings, or null if none could be read
	 */
	public static final String[] loadStrings(String recordStoreName) {

		byte[] bytes = loadBytes(recordStoreName);
		if (bytes != null) {
			return decodeStrings(bytes);
		}
		return null;
	}

	private static void saveBytes(String recordStoreName, byte[] bytes) {

		try {
			// Opening with create=true means a missing store is created; it is closed once written.
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			// The first save adds the record, which becomes id 1; later saves overwrite id 1.
			if (recordStore.getNumRecords() < 1) {
				recordStore.addRecord(bytes, 0, bytes.length);
			} else {
				recordStore.setRecord(1, bytes, 0, bytes.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private static byte[] loadBytes(String recordStoreName) {

		byte[] bytes = null;
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			// A store with no records reads as null, the same as a read failure.
			if (recordStore.getNumRecords() < 1) {
				recordStore.closeRecordStore();
				return null;
			} else {
				bytes = recordStore.getRecord(1);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;

	}
	private static byte[] encodeStrings(String[] allStrings) {

		byte[] bytes = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Layout is an int count, then each string in modified UTF-8. decodeStrings must read
			// it back in this order, and a null element makes writeUTF fail, which drops the whole
			// save.
			dos.writeInt(allStrings.length);
			for (int i = 0; i < allStrings.length; i++) {
				String s = allStrings[i];
				dos.writeUTF(s);
			}

			bytes = baos.toByteArray();
			dos.close();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}
	private static String[] decodeStrings(byte[] bytes) {

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			// The count is taken from storage; corrupt data can throw, and then null is returned.
			String[] allStrings = new String[dis.readInt()];
			for (int i = 0; i < allStrings.length; i++) {
				allStrings[i] = dis.readUTF();
			}
			dis.close();
			bais.close();
			return allStrings;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
