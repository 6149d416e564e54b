package dalviro.mailer;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dratedor.html.StripTags;
import org.dratedor.io.MimeInputStream;
import org.dratedor.mail.Message;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.FileUtil;
import org.dratedor.util.HeaderRevealState;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.StringUtil;
import org.dratedor.util.WordWrap;

/**
 * The MIME decoder and renderer of one stored message file (.POP). readFile reads the headers and
 * walks the body: multipart parts, embedded messages, base64, quoted-printable and uuencoded
 * content, character sets. Text parts are kept, attachments are saved into the attachment
 * directory (with a table of their Content-IDs for cid: images), and the result is rendered as
 * plain text (getPopText) or as HTML for the WebKit view (getPopHTMLText), following the header
 * level, decode, attachment, format and sticky-note settings the caller made before reading.
 */
public class PopFileProcedure {
	private static Logger log = Logger.getLogger(PopFileProcedure.class.getName());

	/** kinds of the pieces a message is read into, in message order */
	private static final int HEADERS = 0, TEXT = 1, HTML = 2, ATTACHMENT = 3, RAW = 4;

	/** one piece of the read message */
	private static class Piece {
		int kind;
		String text;
		Headers headers;
		File file;

		Piece(int kind, String text, Headers headers, File file) {
			this.kind = kind;
			this.text = text;
			this.headers = headers;
			this.file = file;
		}
	}

	/** attribute and CSS values that point at a web server */
	private static final Pattern REMOTE_LINK = Pattern.compile(
		"(?i)((?:src|background|href|poster)\\s*=\\s*[\"']?\\s*|url\\(\\s*[\"']?\\s*)http(s?)://");
	/** the same, restricted to what a browser loads by itself */
	private static final Pattern REMOTE_CONTENT = Pattern.compile(
		"(?i)(?:src|background|poster)\\s*=\\s*[\"']?\\s*https?://|url\\(\\s*[\"']?\\s*https?://");
	/**
	 * Dot matches newlines and the match is lazy, so each style element is found on its own.
	 */
	private static final Pattern STYLE = Pattern.compile("(?is)<style[^>]*>.*?</style>");
	/** script elements, and script start tags left without an end tag */
	private static final Pattern SCRIPT = Pattern.compile("(?is)<script\\b.*?</script\\s*>|<script\\b[^>]*>");
	/** event-handler attributes inside a tag */
	private static final Pattern EVENT_ATTR = Pattern.compile("(?i)(<[^>]*?[\\s/\"'])on([a-z]+\\s*=)");
	/** javascript: addresses in attribute values */
	private static final Pattern SCRIPT_URL = Pattern.compile("(?i)(=\\s*[\"']?\\s*)javascript:");
	/**
	 * Group 1 is the file name. For "begin 644 photo.jpg" it is photo.jpg.
	 */
	private static final Pattern UU_BEGIN = Pattern.compile("^begin [0-7]{3,4} (.+)$");

	private int headerState = HeaderRevealState.NORMAL_HEADERS;
	private boolean html;
	private boolean decode = true;
	private boolean attachment = true;
	private boolean format;
	private Font htmlFont;
	private boolean stickyNotes;
	/**
	 * Set by setStickyNotes, so that an explicit value wins over the message's own notes.
	 */
	private boolean stickySet;
	private boolean stickyOff;
	private Message message;
	private boolean handleAttachments;
	private Vector lineVector;
	private boolean loadRemoteContent;

	/** true while reading for text only: nothing is saved, pieces are kept for their text */
	private boolean textOnly;
	private Vector pieces = new Vector();
	private Vector headers = new Vector();
	private Vector attachments = new Vector();
	private Hashtable cidHash = new Hashtable();
	private boolean htmlInMessage;
	private boolean remoteContent;

	public PopFileProcedure() {
	}

	/**
	 * @param state the header level (0 none, 1 brief, 2 normal, 3 all) plus the
	 *            HeaderRevealState flags PGP_HEADERS and PGP_KEYBLOCK
	 */
	public void setHeaderState(int state) {
		headerState = state;
	}

	/**
	 * @param html true to prefer the HTML alternative of a multipart/alternative body
	 */
	public void setHtml(boolean html) {
		this.html = html;
	}

	/**
	 * @param decode false to show the body as it is stored, without MIME decoding
	 */
	public void setDecode(boolean decode) {
		this.decode = decode;
	}

	/**
	 * @param attachment true to save attachments (and inline uuencoded files) into the attachment
	 *            directory; false to show their encoded text
	 */
	public void setAttachment(boolean attachment) {
		this.attachment = attachment;
	}

	/**
	 * @param format true to word wrap the text for display
	 */
	public void setFormat(boolean format) {
		this.format = format;
	}

	public void setHtmlFont(Font font) {
		htmlFont = font;
	}

	/**
	 * @param on whether the message has a sticky note, which selects the sticky-note image
	 */
	public void setStickyNotes(boolean on) {
		stickyNotes = on;
		stickySet = true;
	}

	/**
	 * Leaves the sticky-note image out of the HTML (for messages outside any folder).
	 */
	public void setStickyNotesOff() {
		stickyOff = true;
	}

	/**
	 * @param message the folder entry of the file; its sticky note counts unless setStickyNotes
	 *            was called
	 */
	public void setMessage(Message message) {
		this.message = message;
	}

	/**
	 * @param handle true to take the text of text attachments and embedded messages into the
	 *            text-only reading (getLineText, readFile(file, true))
	 */
	public void setHandleAttachments(boolean handle) {
		handleAttachments = handle;
	}

	/**
	 * @param lines receives the decoded body lines as Strings when a file is read
	 */
	public void setLineVector(Vector lines) {
		lineVector = lines;
	}

	/**
	 * @param load true to let the HTML view load remote images and links as they are
	 */
	public void setLoadRemoteContent(boolean load) {
		loadRemoteContent = load;
	}

	/**
	 * Reads the message for display: attachments are saved when attachment decoding is on.
	 */
	public void readFile(File file) throws IOException {
		readFile(file, false);
	}

	/**
	 * Reads and decodes a message file.
	 *
	 * @param file the message file
	 * @param textOnly true when only the text is wanted (tokenizing, searching): nothing is saved
	 *            to disk
	 */
	public void readFile(File file, boolean textOnly) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("readFile(" + file + ", " + textOnly + ")");
		}
		// All state of a previous read is reset so that the object can read another file.
		// lineVector is not cleared, so lines of every read are appended to it.
		this.textOnly = textOnly;
		pieces.removeAllElements();
		headers.removeAllElements();
		attachments.removeAllElements();
		cidHash.clear();
		htmlInMessage = false;
		remoteContent = false;
		// the character set table is built by the first getInstance (not yet done when
		// tokenizing from the command line)
		CharacterSets.getInstance();

		InputStream fin = new FileInputStream(file);
		try {
			MimeInputStream in = new MimeInputStream(fin);
			Headers h = new Headers();
			h.setFile(file);
			h.read(in);
			headers.addElement(h);
			// Piece 0 and header block 0 are always the message's own headers. The renderers and
			// readAttachment rely on that.
			pieces.addElement(new Piece(HEADERS, null, h, null));
			if (decode) {
				readPart(in, h, pieces);
				if (!textOnly) {
					// X-Attachments files are added after the attachments saved while reading.
					addLocalAttachments(h);
				}
			} else {
				// Undecoded, the body is one RAW piece in the default 8-bit set. No parts and no
				// attachments are read, and htmlInMessage stays false.
				pieces.addElement(new Piece(RAW, readLines(in, CharacterSets.getDefault8bit()), null, null));
			}
		} finally {
			fin.close();
		}

		if (lineVector != null) {
			// StringTokenizer skips empty tokens, so blank lines never reach lineVector.
			StringTokenizer tok = new StringTokenizer(getBodyText(), "\n");
			while (tok.hasMoreTokens()) {
				lineVector.addElement(tok.nextToken());
			}
		}
	}

	/**
	 * Reads the body of one part, whose headers h have been read.
	 */
	private void readPart(MimeInputStream in, Headers h, Vector out) throws IOException {
		h.parseForMime();
		String type = h.getMimeContentType().toLowerCase();
		if (h.isMimeMultiPart()) {
			readMultipart(in, h, out, type.indexOf(Headers.alternative_suffix) >= 0);
		} else if (type.startsWith(Headers.message_rfc822_param) && (!textOnly || handleAttachments)) {
			Headers inner = new Headers();
			inner.read(in);
			// The embedded headers are added before those of its parts, so getHeaders follows the
			// order of the message.
			headers.addElement(inner);
			out.addElement(new Piece(HEADERS, null, inner, null));
			readPart(in, inner, out);
		} else if (isHiddenPgpPart(type)) {
			// left out: the caller's hasMoreParts passes over its lines
			if (log.isDebugEnabled()) {
				log.debug("PGP part " + type + " not shown");
			}
		} else if (h.isText() && !h.getContentDisposition().toLowerCase().startsWith(Headers.attachment_param)) {
			addText(readText(in, h), type.indexOf(Headers.text_html_param) >= 0, out);
		} else {
			readAttachment(in, h, out);
		}
	}

	/**
	 * @return true for a PGP signature or key part that the header state does not show
	 */
	private boolean isHiddenPgpPart(String type) {
		return (type.startsWith("application/pgp-signature") && (headerState & HeaderRevealState.PGP_HEADERS) == 0)
			|| (type.startsWith("application/pgp-keys") && (headerState & HeaderRevealState.PGP_KEYBLOCK) == 0);
	}

	/**
	 * Reads the parts of a multipart body. Of a multipart/alternative body only one part is kept:
	 * the HTML one when HTML is preferred, otherwise the plain text one, otherwise the last.
	 */
	private void readMultipart(MimeInputStream in, Headers h, Vector out, boolean alternative) throws IOException {
		// Delimiter lines are the boundary with "--" in front: boundary abc gives --abc.
		String boundary = "--" + h.getBoundary();
		in.setBoundary(boundary);
		Vector chosen = null;
		boolean chosenFits = false;
		// the first call skips the preamble
		while (in.hasMoreParts()) {
			Headers part = new Headers();
			part.read(in);
			// Each alternative is read into its own vector so that only the chosen one reaches
			// out. Header blocks, saved attachments, htmlInMessage and remoteContent still count
			// every alternative.
			Vector partOut = alternative ? new Vector() : out;
			headers.addElement(part);
			readPart(in, part, partOut);
			// a nested multipart body leaves its own boundary behind
			in.setBoundary(boundary);
			if (alternative) {
				boolean isHtml = part.getMimeContentType().toLowerCase().indexOf(Headers.text_html_param) >= 0;
				boolean isPlain = part.getMimeContentType().toLowerCase().indexOf(Headers.text_plain_param) >= 0;
				boolean fits = html ? isHtml : isPlain;
				// A fitting part replaces any earlier choice, and one that does not fit replaces
				// only a part that does not fit either. With HTML preferred, html then plain keeps
				// html, plain then html takes html, and two unfitting parts give the last one.
				if (chosen == null || fits || !chosenFits) {
					chosen = partOut;
					chosenFits = fits;
				}
			}
		}
		// chosen is null when the body has no parts, and nothing is added then.
		if (chosen != null) {
			for (int i = 0; i < chosen.size(); i++) {
				out.addElement(chosen.elementAt(i));
			}
		}
	}

	/**
	 * Decodes a text part into a String in its character set.
	 */
	private String readText(MimeInputStream in, Headers h) throws IOException {
		CharacterSet set = h.getMimeCharacterSet();
		if (h.isBase64() || h.isQuotedPrintable()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (h.isBase64()) {
				decodeBase64(in, out);
			} else {
				decodeQuotedPrintable(in, out);
				// decodeQuotedPrintable drops the last line break, so it is put back here. This
				// way the text ends in '\n' like that of readLines.
				out.write('\n');
			}
			byte[] bytes = out.toByteArray();
			try {
				return set.translateString(bytes);
			} catch (UnsupportedEncodingException x) {
				log.error("readText: " + x, x);
				// With hibyte 0, every byte becomes the char of the same value, as in ISO-8859-1.
				return new String(bytes, 0);
			}
		}
		return readLines(in, set);
	}

	/**
	 * @return the lines up to the end of the part, each ended by '\n'
	 */
	private static String readLines(MimeInputStream in, CharacterSet set) throws IOException {
		StringBuffer buf = new StringBuffer(4096);
		String line;
		while ((line = in.readLine(set)) != null) {
			buf.append(line).append('\n');
		}
		return buf.toString();
	}

	/**
	 * Adds the text of a text part. Inline uuencoded files in plain text are saved as attachments
	 * when attachments are decoded, and left out of a text-only reading.
	 */
	private void addText(String text, boolean isHtml, Vector out) throws IOException {
		if (isHtml) {
			htmlInMessage = true;
			if (REMOTE_CONTENT.matcher(text).find()) {
				remoteContent = true;
			}
			out.addElement(new Piece(HTML, text, null, null));
			return;
		}
		// Without "begin " anywhere the text cannot hold a uuencoded file, so it is kept as one
		// piece.
		if (!attachment || text.indexOf("begin ") < 0) {
			out.addElement(new Piece(TEXT, text, null, null));
			return;
		}
		StringBuffer buf = new StringBuffer(text.length());
		OutputStream file = null;
		int start = 0;
		// The loop ends when start reaches the end, so a final '\n' adds no empty line.
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			start = end + 1;
			// Outside a file, only a line that wholly matches UU_BEGIN starts one.
			if (file == null) {
				Matcher m = UU_BEGIN.matcher(line);
				if (!m.matches()) {
					buf.append(line).append('\n');
					continue;
				}
				// The text before the file becomes its own piece, so text and attachment keep the
				// message order.
				if (buf.length() > 0) {
					out.addElement(new Piece(TEXT, buf.toString(), null, null));
					buf.setLength(0);
				}
				if (textOnly) {
					// In a text-only reading the file is decoded into memory and thrown away, and
					// nothing is written to disk.
					file = new ByteArrayOutputStream();
				} else {
					File f = newAttachmentFile(m.group(1).trim(), "bin");
					file = new FileOutputStream(f);
					attachments.addElement(f);
					out.addElement(new Piece(ATTACHMENT, null, null, f));
				}
			} else if (line.equals("end")) {
				file.close();
				file = null;
			} else {
				// ISO-8859-1 gives one byte per char, so the uuencoded characters keep their
				// values.
				byte[] bytes = line.getBytes("ISO-8859-1");
				uudecodeLine(bytes, bytes.length, file);
			}
		}
		// A file without an end line is closed with what was decoded.
		if (file != null) {
			file.close();
		}
		if (buf.length() > 0) {
			out.addElement(new Piece(TEXT, buf.toString(), null, null));
		}
	}

	/**
	 * Saves an attachment part, or keeps its text where attachments are not decoded.
	 */
	private void readAttachment(MimeInputStream in, Headers h, Vector out) throws IOException {
		String type = h.getMimeContentType().toLowerCase();
		// In a text-only reading, only text attachments are kept, and only with handleAttachments.
		// Nothing is saved.
		if (textOnly) {
			if (handleAttachments && h.isText()) {
				addText(readText(in, h), type.indexOf(Headers.text_html_param) >= 0, out);
			}
			return;
		}
		if (!attachment) {
			// the part as it is: its headers (unless they are the message's) and its encoded lines
			String text = readLines(in, CharacterSets.getDefault8bit());
			// The part is the message's own block when a single-part message is itself the
			// attachment. Its headers are then already in piece 0.
			out.addElement(new Piece(RAW, h == headers.elementAt(0) ? text : h.getAllHeaders(false) + "\n" + text,
				null, null));
			return;
		}

		String ext = h.getFileExtension();
		// The extension is used without its dot: ".pdf" gives "pdf".
		if (ext.startsWith(".")) {
			ext = ext.substring(1);
		}
		File file = null;
		OutputStream os = null;
		try {
			if (h.isUUEncoded()) {
				// the name may come from the begin line
				String line;
				String name = h.getMimeFile();
				// Lines before the begin line are passed over. A name from the MIME headers wins
				// over the one on the begin line.
				while ((line = in.readLine()) != null) {
					Matcher m = UU_BEGIN.matcher(line);
					if (m.matches()) {
						if (name.length() == 0) {
							name = m.group(1).trim();
						}
						break;
					}
				}
				file = newAttachmentFile(name, ext);
				os = new FileOutputStream(file);
				byte[] b;
				// Decoding stops at the "end" line or at the end of the part.
				while ((b = in.readByteLine()) != null && !new String(b, 0).equals("end")) {
					uudecodeLine(b, b.length, os);
				}
			} else {
				file = newAttachmentFile(h.getMimeFile(), ext);
				os = new FileOutputStream(file);
				if (h.isBase64()) {
					decodeBase64(in, os);
				} else if (h.isQuotedPrintable()) {
					decodeQuotedPrintable(in, os);
				} else {
					byte[] b;
					// Lines are joined with '\n' and none is written after the last, because that
					// break belongs to the boundary.
					boolean first = true;
					while ((b = in.readByteLine()) != null) {
						if (!first) {
							os.write('\n');
						}
						os.write(b);
						first = false;
					}
				}
			}
		} finally {
			if (os != null) {
				os.close();
			}
		}
		attachments.addElement(file);
		// The angle brackets are removed, so "<img1@x>" is stored as img1@x, the form a cid:
		// address uses.
		String cid = h.getContentID().trim();
		if (cid.startsWith("<") && cid.endsWith(">")) {
			cid = cid.substring(1, cid.length() - 1);
		}
		if (cid.length() > 0) {
			// The value is the file name alone, and the file lies in the attachment directory.
			cidHash.put(cid, file.getName());
		}
		if (log.isDebugEnabled()) {
			log.debug("saved attachment " + file + (cid.length() > 0 ? " cid " + cid : ""));
		}
		out.addElement(new Piece(ATTACHMENT, null, h, file));
	}

	/**
	 * A file in the attachment directory for an attachment of the given name. A name already
	 * used by this message gets a number in front; a part without a name gets a generated one.
	 */
	private File newAttachmentFile(String name, String ext) {
		// Without a jstreet instance, as when tokenizing from the command line, the files go to
		// the system temp directory.
		File dir = jstreet.getInstance() != null ? jstreet.getInstance().getAttachDir()
			: new File(System.getProperty("java.io.tmpdir"), jstreet.ATTACHMENTS);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// only the last path element of a name counts
		name = name.replaceAll(".*[/\\\\:]", "").trim();
		if (name.length() == 0) {
			return FileUtil.generateName(dir, ext.length() > 0 ? ext : "bin");
		}
		File file = new File(dir, name);
		// Only names already used by this message count. A second a.txt becomes 1_a.txt and a
		// third becomes 2_a.txt.
		for (int i = 1; attachments.contains(file); i++) {
			file = new File(dir, i + "_" + name);
		}
		return file;
	}

	/**
	 * Adds the files an outgoing message lists in X-Attachments (stored drafts, outbox and sent
	 * messages carry their attachments that way).
	 */
	private void addLocalAttachments(Headers h) {
		// Entries are separated by tabs. A " <TEXT>" or "<RFC822>" marker after the file name is
		// cut off.
		StringTokenizer tok = new StringTokenizer(h.getAttachments(), "\t");
		while (tok.hasMoreTokens()) {
			String name = tok.nextToken();
			int spot = name.indexOf(" <TEXT>");
			if (spot < 0) {
				spot = name.indexOf("<RFC822>");
			}
			// A marker at position 0 leaves the entry as it is.
			if (spot > 0) {
				name = name.substring(0, spot);
			}
			File file = new File(StringUtil.unQuote(name.trim()));
			// A listed file that no longer exists is left out without notice.
			if (file.exists()) {
				attachments.addElement(file);
			}
		}
	}

	/**
	 * Decodes base64 lines up to the end of the part.
	 */
	private static void decodeBase64(MimeInputStream in, OutputStream out) throws IOException {
		// The whole part is collected first and decoded in one call, so groups split across lines
		// decode correctly.
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		byte[] buf = new byte[MimeInputStream.getBufferSize()];
		int len;
		while ((len = in.readLines(buf)) > 0) {
			raw.write(buf, 0, len);
		}
		byte[] data = raw.toByteArray();
		out.write(Base64.decode(data, data.length));
	}

	/**
	 * Decodes quoted-printable lines up to the end of the part; the line break after the last
	 * line belongs to the boundary and is not written.
	 */
	private static void decodeQuotedPrintable(MimeInputStream in, OutputStream out) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] line;
		boolean newline = false;
		while ((line = in.readByteLine()) != null) {
			if (newline) {
				buf.write('\n');
			}
			// The '\n' is written before the next line, so the last line gets none. A line for
			// which decode returns true is joined to the next one without a '\n'.
			newline = !QuotedPrintable.decode(line, line.length, buf);
		}
		buf.writeTo(out);
	}

	/**
	 * Decodes one uuencoded line: a length character, then four characters for every three bytes.
	 */
	private static void uudecodeLine(byte[] line, int len, OutputStream out) throws IOException {
		if (len == 0) {
			return;
		}
		// The first character gives the byte count: 'M' (77) minus ' ' (32) is 45, a full line.
		// Through the mask, '`' stands for 0 like a space.
		int n = (line[0] - ' ') & 0x3f;
		for (int i = 1; n > 0; i += 4) {
			// Characters past the end of the line count as 0, which covers lines whose trailing
			// spaces were stripped.
			int c0 = i < len ? (line[i] - ' ') & 0x3f : 0;
			int c1 = i + 1 < len ? (line[i + 1] - ' ') & 0x3f : 0;
			int c2 = i + 2 < len ? (line[i + 2] - ' ') & 0x3f : 0;
			int c3 = i + 3 < len ? (line[i + 3] - ' ') & 0x3f : 0;
			// Four 6-bit values make three bytes. The first fits in 8 bits without a mask (at most
			// 252 | 3).
			out.write((c0 << 2) | (c1 >> 4));
			// n > 1 and n > 2 cut the last group short. With n = 4, the groups give 3 bytes and
			// then 1.
			if (n > 1) {
				out.write(((c1 << 4) | (c2 >> 2)) & 0xff);
			}
			if (n > 2) {
				out.write(((c2 << 6) | c3) & 0xff);
			}
			n -= 3;
		}
	}

	/**
	 * @return the message rendered as plain text: headers at the chosen level, the text parts
	 *         (HTML parts as text), a line for every saved attachment
	 */
	public String getPopText() {
		ResourceManager rm = ResourceManager.current();
		StringBuffer buf = new StringBuffer(8192);
		for (int i = 0; i < pieces.size(); i++) {
			Piece p = (Piece) pieces.elementAt(i);
			switch (p.kind) {
			case HEADERS:
				// An embedded message shows at least the brief level (1), and & 3 drops the PGP
				// flags. Header state 0 gives 1.
				if (i == 0) {
					buf.append(p.headers.getHeaderText(headerState, false, decode));
				} else {
					buf.append('\n').append(rm.getString("pop.embedded.message")).append('\n');
					buf.append(p.headers.getHeaderText(Math.max(headerState & 3, 1), false, decode));
				}
				break;
			case TEXT:
				buf.append(wrap(pgpFilter(p.text)));
				break;
			case HTML:
				buf.append(wrap(new StripTags(p.text).getPlain())).append('\n');
				break;
			case ATTACHMENT:
				buf.append('[').append(rm.getString("pop.attachment")).append(' ')
					.append(p.file.getName()).append("]\n");
				break;
			case RAW:
				buf.append(p.text);
				break;
			}
		}
		return buf.toString();
	}

	/**
	 * @return the message as an HTML page for the WebKit view: the sticky-note image, the
	 *         headers, a notice with a button when remote content was held back, the text and
	 *         HTML parts and a link for every saved attachment. Double clicks, the sticky-note
	 *         image and the button call the page's "pbm" bridge object.
	 */
	public String getPopHTMLText() {
		ResourceManager rm = ResourceManager.current();
		StringBuffer buf = new StringBuffer(16384);
		buf.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n<style>");
		if (htmlFont != null) {
			buf.append("body{font-family:'").append(htmlFont.getFamily()).append("';font-size:")
				.append(htmlFont.getSize()).append("pt;");
			if (htmlFont.isBold()) {
				buf.append("font-weight:bold;");
			}
			if (htmlFont.isItalic()) {
				buf.append("font-style:italic;");
			}
			buf.append('}');
		}
		// pre-wrap lets the view wrap the text to its width when formatting is on.
		buf.append("pre.pbm{white-space:").append(format ? "pre-wrap" : "pre")
			.append(";font-family:inherit;font-size:inherit;margin:0}</style></head>\n");
		buf.append("<body ondblclick=\"pbm.doubleClicked()\">\n");
		if (!stickyOff) {
			// An explicit setStickyNotes wins over the message's own notes.
			boolean sticky = stickySet ? stickyNotes : message != null && message.hasNotes();
			buf.append("<img id=\"pbmsticky\" src=\"cpath:/image/stick").append(sticky ? "on" : "off")
				.append(".gif\" style=\"float:right\" onclick=\"pbm.stickyNotes()\">\n");
		}
		// The notice appears only when an HTML part refers to remote content and loading it is
		// off.
		if (remoteContent && !loadRemoteContent) {
			buf.append("<div>").append(Headers.fixHtmlLine(rm.getString("pop.remote.blocked")))
				.append(" <button onclick=\"pbm.loadRemote()\">")
				.append(Headers.fixHtmlLine(rm.getString("pop.remote.load"))).append("</button></div>\n");
		}
		for (int i = 0; i < pieces.size(); i++) {
			Piece p = (Piece) pieces.elementAt(i);
			switch (p.kind) {
			case HEADERS:
				if (i == 0) {
					buf.append("<div>").append(p.headers.getHeaderText(headerState, true, decode)).append("</div>\n");
				} else {
					buf.append("<hr><div><i>").append(Headers.fixHtmlLine(rm.getString("pop.embedded.message")))
						.append("</i><br>\n")
						.append(p.headers.getHeaderText(Math.max(headerState & 3, 1), true, decode))
						.append("</div>\n");
				}
				break;
			case TEXT:
				buf.append("<pre class=\"pbm\">").append(Headers.fixHtmlLine(pgpFilter(p.text))).append("</pre>\n");
				break;
			case HTML:
				buf.append("<div>").append(htmlBody(p.text)).append("</div>\n");
				break;
			case ATTACHMENT:
				buf.append("<div><a href=\"").append(p.file.toURI()).append("\">[")
					.append(Headers.fixHtmlLine(rm.getString("pop.attachment"))).append(' ')
					.append(Headers.fixHtmlLine(p.file.getName())).append("]</a></div>\n");
				break;
			case RAW:
				buf.append("<pre class=\"pbm\">").append(Headers.fixHtmlLine(p.text)).append("</pre>\n");
				break;
			}
		}
		buf.append("</body></html>\n");
		return buf.toString();
	}

	/**
	 * The content of an HTML part for embedding: its style sheets and the inside of its body,
	 * with web addresses turned into pttp(s) ones unless remote content may be loaded.
	 */
	private String htmlBody(String text) {
		String lower = text.toLowerCase();
		int body = lower.indexOf("<body");
		StringBuffer buf = new StringBuffer(text.length() + 100);
		if (body >= 0) {
			// Of everything before the body, only the style elements are kept.
			Matcher m = STYLE.matcher(text.substring(0, body));
			while (m.find()) {
				buf.append(m.group()).append('\n');
			}
			// The text starts after the '>' of the body tag. Without a "</body>" after it, the
			// text runs to the end.
			int start = lower.indexOf('>', body) + 1;
			int end = lower.lastIndexOf("</body>");
			buf.append(text.substring(start, end > start ? end : text.length()));
		} else {
			buf.append(text);
		}
		// Scripts are removed whether or not remote content may load.
		String content = noScript(buf.toString());
		if (loadRemoteContent) {
			return content;
		}
		return REMOTE_LINK.matcher(content).replaceAll("$1pttp$2://");
	}

	/**
	 * The HTML without script elements, with event-handler attributes renamed and javascript:
	 * addresses made inert, so the mail's own code does not run in the view.
	 */
	private static String noScript(String text) {
		// A script start tag without an end tag is removed, and the text after it stays.
		String s = SCRIPT.matcher(text).replaceAll("");
		String prev;
		// Each match starts at '<', so only one handler per tag is renamed in a pass. <a onclick=x
		// onmouseover=y> needs two passes, and a third pass finds no change.
		do {
			prev = s;
			s = EVENT_ATTR.matcher(s).replaceAll("$1x-on$2");
		} while (!s.equals(prev));
		// href="javascript:f()" becomes href="x-javascript:f()".
		return SCRIPT_URL.matcher(s).replaceAll("$1x-javascript:");
	}

	/**
	 * Leaves out the PGP armor of signed messages and PGP key blocks unless the header state
	 * asks for them, undoing the dash escapes of the signed text.
	 */
	private String pgpFilter(String text) {
		boolean showHeaders = (headerState & HeaderRevealState.PGP_HEADERS) != 0;
		boolean showKeys = (headerState & HeaderRevealState.PGP_KEYBLOCK) != 0;
		// Nothing needs removing when both kinds are shown or the text holds no armor.
		if ((showHeaders && showKeys) || text.indexOf("-----BEGIN PGP ") < 0) {
			return text;
		}
		StringBuffer buf = new StringBuffer(text.length());
		// 1: armor headers up to the blank line, 2: a block up to its END line
		int skip = 0;
		boolean signed = false;
		int start = 0;
		// The <= lets the text after the last '\n' be handled even when it is empty, and last
		// keeps the line ends as they were: "a\n" gives back "a\n".
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			boolean last = end == text.length();
			start = end + 1;
			if (skip == 2) {
				if (line.startsWith("-----END PGP ")) {
					skip = 0;
				}
				continue;
			}
			if (skip == 1) {
				// Armor headers end at the first blank line.
				if (line.trim().length() == 0) {
					skip = 0;
				}
				continue;
			}
			if (!showHeaders && line.startsWith("-----BEGIN PGP SIGNED MESSAGE-----")) {
				skip = 1;
				signed = true;
				continue;
			}
			if (!showHeaders && line.startsWith("-----BEGIN PGP SIGNATURE-----")) {
				skip = 2;
				// Dash escapes are undone only between the signed-message header and the
				// signature.
				signed = false;
				continue;
			}
			if (!showKeys && line.startsWith("-----BEGIN PGP PUBLIC KEY BLOCK-----")) {
				skip = 2;
				continue;
			}
			// A dash-escaped line loses its "- ": "- -----x" becomes "-----x".
			if (signed && !showHeaders && line.startsWith("- ")) {
				line = line.substring(2);
			}
			buf.append(line);
			if (!last) {
				buf.append('\n');
			}
		}
		return buf.toString();
	}

	/**
	 * Word wraps text at the account's wrap column when formatting is on; quoted lines stay.
	 */
	private String wrap(String text) {
		if (!format) {
			return text;
		}
		AccountSettings profile = AccountSettings.getCurrentInstance();
		// Without account settings the text wraps at column 80.
		int column = profile != null ? profile.getWordWrapOffset() : 80;
		return WordWrap.getStringBuffer(text, column, "> ", 0).toString();
	}

	/**
	 * @return the decoded text of the body: text parts, HTML parts as text, raw text
	 */
	private String getBodyText() {
		StringBuffer buf = new StringBuffer(8192);
		for (int i = 0; i < pieces.size(); i++) {
			Piece p = (Piece) pieces.elementAt(i);
			if (p.kind == TEXT || p.kind == RAW) {
				buf.append(p.text);
			} else if (p.kind == HTML) {
				// Headers and attachment lines are not part of the body text.
				buf.append(new StripTags(p.text).getPlain()).append('\n');
			}
		}
		return buf.toString();
	}

	/**
	 * Reads the file for its text alone; nothing is saved.
	 *
	 * @return the decoded body text, "" when the file cannot be read
	 */
	public String getLineText(File file) {
		try {
			readFile(file, true);
		} catch (IOException x) {
			log.error("getLineText(" + file + "): " + x, x);
			return "";
		}
		return getBodyText();
	}

	/**
	 * @return the number of header blocks read: the message's, then one for every part and
	 *         embedded message
	 */
	public int getHeaderCount() {
		return headers.size();
	}

	public Headers getHeaders(int index) {
		return (Headers) headers.elementAt(index);
	}

	/**
	 * @return Content-ID (without angle brackets) to the name of the saved attachment file
	 */
	public Hashtable getCidHash() {
		return cidHash;
	}

	/**
	 * @param first index of the first attachment wanted; 0 for all
	 * @return the attachment files of the message, saved or listed in X-Attachments
	 */
	public File[] getAttachments(int first) {
		// A first index past the end gives an empty array: 3 files with first 5 give length 0.
		File[] res = new File[Math.max(attachments.size() - first, 0)];
		for (int i = 0; i < res.length; i++) {
			res[i] = (File) attachments.elementAt(first + i);
		}
		return res;
	}

	/**
	 * @return true when the message has an HTML part, which brings its own colours
	 */
	public boolean isHtmlInMessage() {
		return htmlInMessage;
	}

	/**
	 * @return true when an HTML part refers to images or other content on web servers
	 */
	public boolean isRemoteContent() {
		return remoteContent;
	}

	/**
	 * Drops what was read; the saved attachment files stay.
	 */
	public void close() {
		// Only the pieces are dropped. Header blocks, attachments and the Content-ID table stay
		// until the next readFile.
		pieces.removeAllElements();
	}
}
