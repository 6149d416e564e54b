/*
 * Removes each occurrence of a character from a string, building the result once on first request
 * and caching it. When the character is a newline, each one becomes a single space and the spaces
 * around it are dropped.
 */
package org.dratedor.html;

/** StripChar
 *
 * Strips unwanted instances of ASCII characters from a
 * string. Normally used to remove newlines.
 */

public class StripChar {
	
	private boolean strippingNL;
	private char strip;
	private String html;
	private StringBuffer plain;

	public StripChar(String html, char ch) {
		this.html = html;
		strip = ch;
		strippingNL = strip == '\n';
	}

	public String getHTML() {
		return (html);
	}

	public String getPlain() {
		if (plain == null) {
			plain = new StringBuffer(html.length());

			int pos, oldPos;

			oldPos = 0;
			pos = html.indexOf(strip);

			while (pos >= 0) {
				String convert = html.substring(oldPos, pos);

				if (strippingNL) {
					int length = convert.length();

					// For "a  \n  b" the result is "a b": spaces before the newline are trimmed
					// here and spaces after it are skipped below.
					while (length > 0 && convert.charAt(length - 1) == ' ') {
						length--;
					}

					plain.append(convert.substring(0, length)).append(' ');
					oldPos = pos + 1;

					while (oldPos < html.length() && html.charAt(oldPos) == ' ') {
						oldPos++;
					}
				} else {
					plain.append(convert);
					oldPos = pos + 1;
				}

				// Stops searching when the last match was the final character, leaving no tail to
				// append.
				if (oldPos < html.length()) {
					pos = html.indexOf(strip, oldPos);
				} else {
					pos = -1;
				}
			}

			if (oldPos >= 0 && oldPos < html.length()) {
				plain.append(html.substring(oldPos));
			}
		}

		return (plain.toString());
	}
}
