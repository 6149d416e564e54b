package dalviro.mailer;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * One file to attach to an outgoing MIME message, with the way MimeEncode must send it: as a
 * quoted-printable text part, as an inline message/rfc822 part, or else as a base64 part.
 */
class MimeFile {
	private static Logger log = Logger.getLogger(MimeFile.class.getName());

	private File file;
	/**
	 * With neither flag set, the file is sent as base64.
	 */
	private boolean text;
	private boolean rfc822;

	MimeFile(File file) {
		this.file = file;
	}

	void setText(boolean text) {
		this.text = text;
	}

	void setRfc822(boolean rfc822) {
		this.rfc822 = rfc822;
	}

	boolean isText() {
		return text;
	}

	boolean isRfc822() {
		return rfc822;
	}

	File getFile() {
		return file;
	}

	/**
	 * @return the file name for the name= and filename= parameters, with every character above
	 *         0x7F replaced by '_' and quotes dropped, so that it can stand in a quoted parameter
	 */
	String getContentFileName() {
		// Quotes are dropped because they would end the quoted parameter early: a"b.txt becomes
		// ab.txt.
		return MimeEncode.removeHighChars(file.getName()).replace("\"", "");
	}
}
