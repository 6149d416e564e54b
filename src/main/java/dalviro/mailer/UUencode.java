package dalviro.mailer;

import java.awt.Label;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.apache.log4j.Logger;
import org.dratedor.util.ResourceManager;

/**
 * Writes a file in uuencode form ("begin 644 name" ... "end") onto an SMTP data stream, with CRLF
 * line ends and dot-stuffing, for messages sent with the UUENCODE encoding style.
 */
public class UUencode {
	private static Logger log = Logger.getLogger(UUencode.class.getName());

	/** bytes per encoded line */
	private static final int LINEBYTES = 45;

	private Label textWindow;

	public UUencode() {
	}

	/**
	 * @param textWindow label that shows the progress, or null
	 */
	public void setTextWindow(Label textWindow) {
		this.textWindow = textWindow;
	}

	/**
	 * Encodes the file onto out.
	 *
	 * @param path the file to send; its name goes into the begin line
	 * @param out the message stream
	 */
	public void encodeFile(String path, PrintStream out) throws IOException {
		File file = new File(path);
		long size = file.length();
		if (log.isDebugEnabled()) {
			log.debug("encodeFile(" + path + "), " + size + " bytes");
		}
		String oldText = textWindow != null ? textWindow.getText() : null;
		ResourceManager rm = ResourceManager.current();

		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			// The leading CRLF puts the begin line on a line of its own after any preceding text.
			out.print("\r\nbegin 644 " + file.getName() + "\r\n");
			// 45 bytes encode to 60 chars, plus one length char per line.
			byte[] buf = new byte[LINEBYTES];
			StringBuffer line = new StringBuffer(64);
			long done = 0;
			int lines = 0;
			int len;
			// readLine fills the buffer, so every line but the last holds exactly 45 bytes.
			while ((len = readLine(in, buf)) > 0) {
				line.setLength(0);
				// The first char gives the line's byte count; 45 encodes as 'M'.
				line.append(encodeChar(len));
				for (int i = 0; i < len; i += 3) {
					int b0 = buf[i] & 0xff;
					// The last group is padded with zero bytes. The length char tells the decoder
					// how many of them are real.
					int b1 = i + 1 < len ? buf[i + 1] & 0xff : 0;
					int b2 = i + 2 < len ? buf[i + 2] & 0xff : 0;
					line.append(encodeChar(b0 >> 2));
					line.append(encodeChar(((b0 << 4) | (b1 >> 4)) & 0x3f));
					line.append(encodeChar(((b1 << 2) | (b2 >> 6)) & 0x3f));
					line.append(encodeChar(b2 & 0x3f));
				}
				// a line that starts with '.' (a 14-byte line) is dot-stuffed for SMTP
				if (line.charAt(0) == '.') {
					out.print('.');
				}
				out.print(line);
				out.print("\r\n");
				done += len;
				// Updates every 50 lines, which is 2250 bytes. Math.max keeps the division away
				// from a zero size.
				if (textWindow != null && (++lines % 50) == 0) {
					textWindow.setText(oldText + " (" + (int) (100L * done / Math.max(size, 1))
						+ rm.getString("percent.of") + size + ")");
				}
			}
			// A zero-length line ('`') ends the data before "end".
			out.print(encodeChar(0) + "\r\nend\r\n");
		} finally {
			in.close();
			if (textWindow != null) {
				// The label is restored even when reading fails.
				textWindow.setText(oldText);
			}
		}
	}

	/**
	 * Fills buf as far as the stream allows.
	 *
	 * @return the number of bytes read, 0 at the end
	 */
	private static int readLine(InputStream in, byte[] buf) throws IOException {
		int off = 0;
		int r;
		// read may return fewer bytes than asked for, so this loops until the buffer is full or
		// the stream ends.
		while (off < buf.length && (r = in.read(buf, off, buf.length - off)) > 0) {
			off += r;
		}
		return off;
	}

	/**
	 * The uuencode character of a 6-bit value; 0 is written as '`' rather than a blank, which
	 * mail gateways may strip.
	 */
	private static char encodeChar(int value) {
		return value == 0 ? '`' : (char) (value + ' ');
	}
}
