package dalviro.mailer;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.dratedor.mail.Message;

/**
 * A message as the filter rules read it: its headers and decoded body, read from the message file
 * on first use and kept.
 */
public class FilterWrapper {
	private static Logger log = Logger.getLogger(FilterWrapper.class.getName());

	private Message item;
	private File file;
	private Headers headers;
	private String body;

	/**
	 * A message of a folder.
	 */
	public FilterWrapper(Message item) {
		this(item, item.getFile());
	}

	/**
	 * A message just stored in a folder, with its file.
	 */
	public FilterWrapper(Message item, File file) {
		this.item = item;
		this.file = file;
	}

	public Message getItem() {
		return item;
	}

	/**
	 * The message file; it follows the message when an action moved it.
	 */
	public File getFile() {
		// The message's file is asked on every call, so a move by an earlier action is seen; the
		// file given to the constructor is used only without a message.
		return item != null ? item.getFile() : file;
	}

	public Headers getHeaders() throws IOException {
		if (headers == null) {
			// If the file is missing, the exception leaves headers null, so the next call tries
			// again.
			if (!getFile().isFile())
				throw new IOException("message file not found: " + getFile());
			headers = new Headers(getFile());
		}
		return headers;
	}

	/**
	 * The decoded body text, without headers.
	 */
	public String getBody() throws IOException {
		if (body == null) {
			if (!getFile().isFile())
				throw new IOException("message file not found: " + getFile());
			if (log.isDebugEnabled())
				log.debug("reading the body of " + getFile());
			// The body is read once and kept; while it is still null, each call reads the file
			// again.
			body = new PopFileProcedure().getLineText(getFile());
		}
		return body;
	}

	/**
	 * The headers, a blank line and the body.
	 */
	public String getAllText() throws IOException {
		return getHeaders().getAllHeaders(true) + "\n\n" + getBody();
	}
}
