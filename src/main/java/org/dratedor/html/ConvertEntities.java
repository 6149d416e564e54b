package org.dratedor.html;

/** ConvertEntities
 *
 * Converts HTML entities (e.g. &lt; for the less than sign)
 * to their normal text (plain ASCII) representation.
 */

public class ConvertEntities {

	private String html;
	private StringBuffer plain;

	public ConvertEntities(String html) {
		this.html = html;
	}

	public String getHTML() {
		return (html);
	}

	/**
	 * The result is cached after the first call. Entities that are not recognised become '?', and
	 * an '&' with no ';' before the next '&' is kept as it is.
	 */
	public String getPlain() {
		if (plain == null) {
			plain = new StringBuffer(html.length());

			int pos, oldPos, morePos;
			String entity;

			oldPos = 0;
			morePos = -1;
			pos = html.indexOf('&');

			while (pos >= 0) {
				plain.append(html.substring(oldPos, pos));

				oldPos = html.indexOf(';', pos);
				morePos = html.indexOf('&', pos + 1);

				// For "a&lt;b" the ';' at 4 comes before any later '&', so "lt" becomes '<'.
				if (oldPos > pos &&
						(morePos == -1 || oldPos < morePos)) {
					entity = html.substring(pos + 1, oldPos).trim().toLowerCase();

					if (entity.equals("amp")) {
						plain.append('&');
					} else if (entity.equals("gt")) {
						plain.append('>');
					} else if (entity.equals("lt")) {
						plain.append('<');
					} else if (entity.equals("nbsp")) {
						plain.append(' ');
					} else if (entity.equals("quot")) {
						plain.append('"');
					} else if (entity.equals("shy")) {
						plain.append('-');
					} else {
						plain.append('?');
					}

					// The next copy starts after the ';'.
					oldPos++;
				} else {
					oldPos = pos;
				}

				pos = morePos;
			}

			// After an entity that ends the string, oldPos equals the length and nothing is left
			// to append.
			if (oldPos >= 0 && oldPos < html.length()) {
				plain.append(html.substring(oldPos));
			}
		}

		return (plain.toString());
	}
}
