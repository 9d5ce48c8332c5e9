/*
 * Persists a SessionInfo in one RMS record: save writes five nullable strings and then the
 * timestamp, and load reads them back in the same order. Each string is preceded by a boolean
 * present flag, so a null field survives the round trip. Errors in either direction are printed
 * and swallowed, and load leaves the session untouched when readRecord returns null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.sonyericsson.sohualbum.RecordStoreHelper;

/*
 * Keeps the session in RMS, so that it survives a restart.
 */
public final class SessionStore {
	private static final String STORE_NAME = "SohuSession";

	public static void load(SessionInfo session) {
		byte[] data = new RecordStoreHelper().readRecord(STORE_NAME);
		if (data == null) {
			return;
		}
		// A failure part-way, such as a truncated record, leaves the fields read so far set and
		// the rest unchanged.
		try {
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
			session.userId = readString(input);
			session.userName = readString(input);
			session.sessionId = readString(input);
			session.password = readString(input);
			session.pixel = readString(input);
			session.timestamp = input.readLong();
			input.close();
		} catch (Exception e) {
			System.out.println("Load session error:" + e.toString());
		}
	}

	public static void save(SessionInfo session) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(baos);
			writeString(output, session.userId);
			writeString(output, session.userName);
			writeString(output, session.sessionId);
			writeString(output, session.password);
			writeString(output, session.pixel);
			output.writeLong(session.timestamp);
			output.close();
			new RecordStoreHelper().writeRecord(STORE_NAME, baos.toByteArray());
		} catch (Exception e) {
			System.out.println("Save session error:" + e.toString());
		}
	}

	private static void writeString(DataOutputStream output, String text) throws IOException {
		// The flag is needed because writeUTF alone throws NullPointerException on a null string.
		output.writeBoolean(text != null);
		if (text != null) {
			output.writeUTF(text);
		}
	}

	private static String readString(DataInputStream input) throws IOException {
		return input.readBoolean() ? input.readUTF() : null;
	}
}
