/*
 * Decompresses a complete gzip byte array in memory, copying 1024-byte chunks from a
 * GZIPInputStream into a growing buffer until read returns -1, then returns all the inflated
 * bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/*
 * Inflates gzip-encoded answers (Content-Encoding: gzip).
 */
final class GzipInflater {
	static byte[] inflate(byte[] data) throws IOException {
		GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = input.read(buffer)) != -1) {
			output.write(buffer, 0, len);
		}
		input.close();
		return output.toByteArray();
	}
}
