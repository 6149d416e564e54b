package dalviro.mailer;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

/**
 * Quoted-printable (RFC 2045) encoding of message text and attachments, the decoding of
 * quoted-printable body lines, and the decoding of RFC 2047 "Q" encoded words.
 */
public class QuotedPrintable {
	private static Logger log = Logger.getLogger(QuotedPrintable.class.getName());

	private static final char[] hex = "0123456789ABCDEF".toCharArray();

	/** encoded lines are at most this long, the soft break '=' included */
	private static final int MAXLINE = 76;

	private QuotedPrintable() {}

	/**
	 * Encodes bytes as quoted-printable text with '\n' line ends. '\n' in the data is a hard line
	 * break; longer lines get soft breaks ("=" at the end of a line). Blanks before a line end and
	 * all bytes outside 33..126, as well as '=', become =XX.
	 *
	 * @param data bytes to encode
	 * @param crlf true when the data may end its lines in CRLF (a file read as it is): a CR before
	 *            LF then belongs to the line break; otherwise every CR is encoded as =0D
	 * @return the encoded text, ending in '\n' when the data ends in a line break
	 */
	public static String encode(byte[] data, boolean crlf) {
		// Room for the data plus about one escape in eight bytes, to cut down on buffer growth.
		StringBuffer res = new StringBuffer(data.length + data.length / 8 + 16);
		int lineLen = 0;
		for (int i = 0; i < data.length; i++) {
			int c = data[i] & 0xff;
			// A CR counts as part of the line break only when LF follows it at once. A lone CR, or
			// any CR when crlf is false, is encoded as =0D.
			if (c == '\n' || (crlf && c == '\r' && i + 1 < data.length && data[i + 1] == '\n')) {
				if (c == '\r') {
					// Skips the LF, so a CRLF pair gives a single '\n'.
					i++;
				}
				res.append('\n');
				lineLen = 0;
				continue;
			}
			// True when the next byte ends the line or the data. A blank in that place must be
			// encoded, since decode strips trailing blanks.
			boolean lineEnd = i + 1 >= data.length || data[i + 1] == '\n'
				|| (crlf && data[i + 1] == '\r' && i + 2 < data.length && data[i + 2] == '\n');
			boolean literal = (c >= 33 && c <= 126 && c != '=') || ((c == ' ' || c == '\t') && !lineEnd);
			int width = literal ? 1 : 3;
			// keep room for the soft break, unless this is the last char of the line
			if (lineLen + width > MAXLINE - (lineEnd ? 0 : 1)) {
				res.append("=\n");
				lineLen = 0;
			}
			if (literal) {
				res.append((char) c);
			} else {
				res.append('=').append(hex[c >> 4]).append(hex[c & 0x0f]);
			}
			lineLen += width;
		}
		return res.toString();
	}

	/**
	 * Decodes one quoted-printable line (without its line end) into out.
	 *
	 * @param line the encoded line
	 * @param len number of bytes of line to use
	 * @param out receives the decoded bytes
	 * @return true when the line ends in a soft break, so that no line break follows it
	 */
	public static boolean decode(byte[] line, int len, ByteArrayOutputStream out) {
		// trailing blanks were added in transport
		while (len > 0 && (line[len - 1] == ' ' || line[len - 1] == '\t')) {
			len--;
		}
		// Checked after stripping blanks, so "=  " still counts as a soft break.
		boolean soft = len > 0 && line[len - 1] == '=';
		if (soft) {
			len--;
		}
		for (int i = 0; i < len; i++) {
			int c = line[i] & 0xff;
			// An '=' needs two more bytes inside len. A short or non-hex sequence is copied as it
			// is.
			if (c == '=' && i + 2 < len) {
				int h = Character.digit((char) line[i + 1], 16);
				int l = Character.digit((char) line[i + 2], 16);
				if (h >= 0 && l >= 0) {
					out.write((h << 4) | l);
					i += 2;
					continue;
				}
			}
			out.write(c);
		}
		return soft;
	}

	/**
	 * Decodes the text of an RFC 2047 "Q" encoded word: '_' is a space and =XX a byte. The bytes
	 * are then read in the given character set.
	 *
	 * @param text the encoded text between "?Q?" and "?="
	 * @param set character set of the bytes
	 * @return the decoded text
	 */
	public static String decodeQ(String text, CharacterSet set) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
		int len = text.length();
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			if (c == '_') {
				out.write(' ');
			} else if (c == '=' && i + 2 < len
				&& Character.digit(text.charAt(i + 1), 16) >= 0 && Character.digit(text.charAt(i + 2), 16) >= 0) {
				// Both digits were checked above, so parseInt cannot fail here. An '=' without two
				// hex digits falls through as a plain byte.
				out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				// Only the low 8 bits of the char are written.
				out.write(c);
			}
		}
		byte[] bytes = out.toByteArray();
		try {
			return set.translateString(bytes);
		} catch (UnsupportedEncodingException x) {
			log.error("decodeQ(" + text + "): " + x, x);
			// This String constructor turns each byte into the char of the same value, which gives
			// an ISO-8859-1 reading.
			return new String(bytes, 0);
		}
	}
}
