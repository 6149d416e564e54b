package dalviro.mailer;

import org.apache.log4j.Logger;

/**
 * Small text helpers: replacing text and reading a parameter of a structured header value.
 */
public class TextMisc {
	private static Logger log = Logger.getLogger(TextMisc.class.getName());

	private TextMisc() {}

	/**
	 * Replaces every occurrence of from with to.
	 *
	 * @return the changed text; null stays null
	 */
	public static String replace(String text, String from, String to) {
		if (text == null) {
			return null;
		}
		// The text is replaced literally, not as a pattern. from and to must not be null.
		return text.replace(from, to);
	}

	/**
	 * Finds the value of a parameter in a header value such as
	 * <code>text/plain; name="a b.txt"; charset=us-ascii</code>. The parameter name is matched
	 * without regard to case and only where it starts a parameter. A quoted value keeps its quotes
	 * and may contain ';'.
	 *
	 * @param param parameter name without '=' (e.g. "boundary")
	 * @param headerValue the whole header value
	 * @return the value, or "" when the parameter is absent
	 */
	public static String getParameterValue(String param, String headerValue) {
		if (headerValue == null) {
			return "";
		}
		String lower = headerValue.toLowerCase();
		String name = param.toLowerCase();
		int from = 0;
		while (true) {
			int spot = lower.indexOf(name, from);
			if (spot < 0) {
				return "";
			}
			// Searching on from here keeps a rejected match from being found again, such as "name"
			// inside "filename".
			from = spot + name.length();
			// the name must start a parameter: at the beginning or after ';' and blanks
			int before = spot - 1;
			while (before >= 0 && Character.isWhitespace(lower.charAt(before))) {
				before--;
			}
			int eq = from;
			while (eq < lower.length() && Character.isWhitespace(lower.charAt(eq))) {
				eq++;
			}
			// The name must be followed, after any blanks, by '='. For example, "charset" inside
			// "xcharset=" is rejected by the char before it.
			if ((before >= 0 && lower.charAt(before) != ';') || eq >= lower.length() || lower.charAt(eq) != '=') {
				continue;
			}
			int start = eq + 1;
			while (start < headerValue.length() && Character.isWhitespace(headerValue.charAt(start))) {
				start++;
			}
			int end;
			if (start < headerValue.length() && headerValue.charAt(start) == '"') {
				// A quoted value runs to the next quote, quotes included. Without a closing quote
				// it takes the rest of the value.
				end = headerValue.indexOf('"', start + 1);
				end = end < 0 ? headerValue.length() : end + 1;
			} else {
				// Example: "charset=us-ascii; x=1" yields "us-ascii".
				end = headerValue.indexOf(';', start);
				if (end < 0) {
					end = headerValue.length();
				}
			}
			String value = headerValue.substring(start, end).trim();
			if (log.isDebugEnabled()) {
				log.debug("getParameterValue(" + param + ") = " + value);
			}
			return value;
		}
	}
}
