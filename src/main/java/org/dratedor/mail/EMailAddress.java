package org.dratedor.mail;

import org.apache.log4j.Logger;

/**
 * One RFC 822 mailbox (or a nickname or newsgroup name typed in an address field) together with the
 * header "mode" it came from, such as "To:", "Cc:", "Bcc:" or "Newsgroups:". Two addresses are equal
 * when their bare addresses are equal ignoring case; the mode and the display name do not count.
 * toString gives the normal form, which the one-argument constructor reads back.
 */
public class EMailAddress implements Comparable<EMailAddress> {
	/** log4j logger */
	private static Logger log = Logger.getLogger(EMailAddress.class.getName());

	/** the mode used when none is given */
	private static final String DEFAULT_MODE = "To:";

	private String mode;
	private String name;
	private String address;

	/**
	 * An empty address.
	 */
	public EMailAddress() {
		this(DEFAULT_MODE, "", "");
	}

	/**
	 * Parses one address, e.g. <code>Name &lt;a@b&gt;</code>, <code>"Name" &lt;a@b&gt;</code>,
	 * <code>a@b (Name)</code> or <code>a@b</code>, in "To:" mode.
	 */
	public EMailAddress(String text) {
		this(DEFAULT_MODE, text);
	}

	/**
	 * Parses one address in the given mode.
	 */
	public EMailAddress(String mode, String text) {
		// A null mode becomes "To:"; null text parses as an empty address.
		this.mode = mode == null ? DEFAULT_MODE : mode;
		parse(text == null ? "" : text.trim());
	}

	/**
	 * An address built from its parts; the address may be given with or without angle brackets.
	 */
	public EMailAddress(String mode, String name, String address) {
		this.mode = mode == null ? DEFAULT_MODE : mode;
		this.name = unquote(name == null ? "" : name.trim());
		this.address = stripBrackets(address == null ? "" : address.trim());
	}

	/**
	 * Splits the text into display name and address.
	 */
	private void parse(String text) {
		name = "";
		// Unless a bracketed part or comment is found, the whole text is the address and there is
		// no name.
		address = text;
		// The address is the last bracketed part that is not inside quotes. A list of several
		// addresses (a comma outside quotes, brackets and comments) is kept as it is.
		int open = -1;
		boolean quoted = false;
		boolean list = false;
		int depth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\') {
				// The escaped character is skipped, so \" and \< neither toggle quoting nor count
				// as brackets.
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (!quoted) {
				if (c == '<') {
					// Later brackets override earlier ones, so open ends at the last '<' outside
					// quotes.
					open = i;
					depth++;
				} else if (c == '(') {
					depth++;
				} else if ((c == '>' || c == ')') && depth > 0) {
					depth--;
				} else if (c == ',' && depth == 0) {
					// "a@b, c@d" stays whole as the address with no name, while the comma in "Doe,
					// J" <a@b> is quoted and ignored.
					list = true;
				}
			}
		}
		if (list) {
			return;
		}
		if (open >= 0) {
			int close = text.indexOf('>', open);
			if (close < 0) {
				// A missing '>' takes the address to the end of the text.
				close = text.length();
			}
			address = text.substring(open + 1, close).trim();
			name = unquote(text.substring(0, open).trim());
			// "<a@b> (Name)" carries the name as a comment after the address
			if (name.length() == 0 && close < text.length()) {
				name = comment(text.substring(close + 1).trim());
			}
		} else {
			int paren = text.indexOf('(');
			// Text that starts with "(" has no address before the comment. A leading quote means
			// the parenthesis may belong to a quoted name.
			if (paren > 0 && !text.startsWith("\"")) {
				address = text.substring(0, paren).trim();
				name = comment(text.substring(paren));
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("parsed [" + text + "] as name [" + name + "] address [" + address + "]");
		}
	}

	/**
	 * The text of a "(comment)", or "" if the text is not one.
	 */
	private static String comment(String text) {
		if (text.startsWith("(") && text.endsWith(")")) {
			// For "a@b (Name) x" the rest does not end with ')', so the name stays "".
			return unquote(text.substring(1, text.length() - 1).trim());
		}
		return "";
	}

	/**
	 * Removes surrounding double quotes and backslash escapes from a display name.
	 */
	private static String unquote(String text) {
		// The length check keeps a lone '"' from reaching substring(1, 0), which would throw.
		if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
			text = text.substring(1, text.length() - 1);
		}
		if (text.indexOf('\\') < 0) {
			return text;
		}
		StringBuffer buf = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A trailing backslash has nothing to escape and is kept.
			if (c == '\\' && i + 1 < text.length()) {
				c = text.charAt(++i);
			}
			buf.append(c);
		}
		return buf.toString();
	}

	private static String stripBrackets(String text) {
		if (text.startsWith("<") && text.endsWith(">")) {
			return text.substring(1, text.length() - 1).trim();
		}
		return text;
	}

	/**
	 * @return the bare address without brackets, or the nickname or newsgroup text; never null
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @return the display name, "" if there is none
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return a suggested nickname: the part of the address before '@' (the whole text if there is
	 *         no '@')
	 */
	public String getNickname() {
		int at = address.indexOf('@');
		return at < 0 ? address : address.substring(0, at);
	}

	/**
	 * @return the header mode as given, e.g. "To:" or "cc:"
	 */
	public String getMode() {
		return mode;
	}

	/**
	 * @return the address in angle brackets, as SMTP MAIL FROM and RCPT TO take it
	 */
	public String getBracketedAddress() {
		return "<" + address + ">";
	}

	private boolean isMode(String tag) {
		// The mode is trimmed and compared ignoring case, so " CC:" counts as Cc.
		return mode.trim().equalsIgnoreCase(tag);
	}

	public boolean isTo() {
		return isMode("to:");
	}

	public boolean isCc() {
		return isMode("cc:");
	}

	public boolean isBcc() {
		return isMode("bcc:");
	}

	public boolean isNews() {
		return isMode("newsgroups:") || isMode("news:");
	}

	/**
	 * @return the same address in another mode
	 */
	public EMailAddress copy(String mode) {
		return new EMailAddress(mode, name, address);
	}

	/**
	 * Orders addresses by their normal form, ignoring case.
	 */
	public int compareTo(EMailAddress other) {
		// Addresses that equals treats alike may still order apart when their names differ.
		return toString().compareToIgnoreCase(other.toString());
	}

	/**
	 * @return <code>"Name" &lt;a@b&gt;</code>, or the bare address (also for newsgroups) when there
	 *         is no name
	 */
	public String toString() {
		if (name.length() == 0 || isNews()) {
			return address;
		}
		StringBuffer buf = new StringBuffer(name.length() + address.length() + 5);
		buf.append('"');
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Quotes and backslashes are escaped so that unquote restores the name: Ann "A"
			// becomes "Ann \"A\"" <a@b>.
			if (c == '"' || c == '\\') {
				buf.append('\\');
			}
			buf.append(c);
		}
		buf.append("\" <").append(address).append('>');
		return buf.toString();
	}

	public boolean equals(Object o) {
		// The mode and the name are ignored.
		return o instanceof EMailAddress && address.equalsIgnoreCase(((EMailAddress) o).address);
	}

	public int hashCode() {
		// The address is lower-cased so that addresses equal ignoring case also hash alike.
		return address.toLowerCase().hashCode();
	}
}
