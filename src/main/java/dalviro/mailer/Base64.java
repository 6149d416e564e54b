package dalviro.mailer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.dratedor.io.Base64OutputStream;

/**
 * Base64 (RFC 2045) helpers: encoded words and IMAP logon strings, the decoding of encoded words
 * and message parts, and whole files written as MIME base64 lines.
 */
public class Base64 {
	private static Logger log = Logger.getLogger(Base64.class.getName());

	/**
	 * The value of each base64 character, -1 for every other byte.
	 */
	private static final byte[] values = new byte[256];

	static {
		// Every byte outside the alphabet maps to -1 and is skipped by decode().
		java.util.Arrays.fill(values, (byte) -1);
		for (int i = 0; i < Base64OutputStream.base64.length(); i++) {
			// Alphabet chars are used as indexes, so each must be below 256.
			values[Base64OutputStream.base64.charAt(i)] = (byte) i;
		}
	}

	private Base64() {}

	/**
	 * Encodes a string whose chars are bytes (0..255) into one line of base64 text.
	 *
	 * @param text bytes as ISO-8859-1 chars
	 * @return base64 text without line breaks
	 */
	public static String encode(String text) {
		// ISO-8859-1 maps chars 0..255 to one byte each; higher chars become '?'.
		return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Decodes the first len bytes of src. Bytes that are not base64 characters (line ends,
	 * blanks) are skipped, and decoding stops at the first '='.
	 *
	 * @return the decoded bytes
	 */
	public static byte[] decode(byte[] src, int len) {
		// Every 4 characters give 3 bytes, plus a margin of 3. For len 10 that is 7 + 3 = 10
		// bytes.
		byte[] res = new byte[len * 3 / 4 + 3];
		int count = 0, bits = 0, n = 0;
		for (int i = 0; i < len; i++) {
			// Masking turns negative bytes into indexes 128..255.
			int c = src[i] & 0xff;
			if (c == '=') {
				break;
			}
			int v = values[c];
			if (v < 0) {
				continue;
			}
			bits = (bits << 6) | v;
			if (++n == 4) {
				// Four characters give 24 bits, which are written as 3 bytes, high first.
				res[count++] = (byte) (bits >> 16);
				res[count++] = (byte) (bits >> 8);
				res[count++] = (byte) bits;
				bits = 0;
				n = 0;
			}
		}
		// two or three characters left over carry one or two bytes
		if (n == 2) {
			// Two characters hold 12 bits; the top 8 are one byte and the low 4 are padding.
			res[count++] = (byte) (bits >> 4);
		} else if (n == 3) {
			// Three characters hold 18 bits, which are two bytes and 2 padding bits.
			res[count++] = (byte) (bits >> 10);
			res[count++] = (byte) (bits >> 2);
		}
		byte[] out = new byte[count];
		System.arraycopy(res, 0, out, 0, count);
		return out;
	}

	/**
	 * Writes the whole stream as base64 lines of 76 characters, each ended by CRLF.
	 *
	 * @param out stream to write to
	 * @param in stream to encode; it is read to its end but not closed
	 */
	public static void base64Full(PrintStream out, InputStream in) throws IOException {
		Base64OutputStream enc = new Base64OutputStream(out);
		byte[] buf = new byte[8192];
		int len;
		long total = 0;
		// read() returns -1 at the end of the stream, which ends the loop.
		while ((len = in.read(buf)) > 0) {
			enc.write(buf, 0, len);
			total += len;
		}
		enc.flush();
		if (log.isDebugEnabled()) {
			log.debug("base64Full(): " + total + " bytes encoded");
		}
	}
}
