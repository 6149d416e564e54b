/*
 * Converts HTML to plain text by walking from tag to tag. Text between tags has its newlines
 * collapsed with StripChar and its entities decoded with ConvertEntities. Each tag either toggles
 * newline handling, opens or closes a skipped style or script region, or emits tabs and line
 * breaks. The text is built once and cached, so getPlain and getAnnotated differ only by a prefix.
 */
package org.dratedor.html;

/**	StripTags
*
* Converts HTML to plain text.
*/
public class StripTags {

	private String html;
	private StringBuffer plain;

	public StripTags(String html) {
		this.html = html;
	}

	public String getAnnotated() {
		return (getPlain(true));
	}

	public String getHTML() {
		return (html);
	}

	public String getPlain() {
		return (getPlain(false));
	}

	private String getPlain(boolean annotate) {
		if (plain == null) {
			plain = new StringBuffer(html.length());

			int pos, oldPos, startPos, endPos;
			// stripNL is off inside pre and after /html, ignore covers style blocks, and
			// scriptLevel counts open script or noscript tags so their text is dropped until each
			// one closes.
			boolean stripNL = true;
			boolean ignore = false;
			oldPos = 0;

			int scriptLevel = 0;
			pos = html.indexOf('<');

			while (pos >= 0) {
				String convert = html.substring(oldPos, pos);

				if (stripNL) {
					StripChar strip = new StripChar(convert, '\n');
					convert = strip.getPlain();
				}

				if (!ignore && scriptLevel == 0) {
					ConvertEntities amp = new ConvertEntities(convert);
					plain.append(amp.getPlain());
				}

				oldPos = html.indexOf('>', pos);

				if (oldPos > pos) {
					String tag = html.substring(pos + 1, oldPos).trim().toLowerCase();

					if (tag.startsWith("!--")) {
						oldPos = html.indexOf("-->", pos);

						// Without "-->", the comment ends at its first '>' if another '<' follows
						// that '>'; otherwise it runs to the end of the input.
						if (oldPos < 0) {
							endPos = html.indexOf(">", pos);
							startPos = html.indexOf("<", pos + 1);

							if (endPos > 0 && startPos > endPos) {
								oldPos = endPos;
							} else {
								oldPos = html.length();
							}
						} else {
							// Moves oldPos onto the final '>' of "-->", so the step below moves
							// past the whole comment.
							oldPos += 2;
						}
					} else if (tag.equals("html")) {
						stripNL = true;
					} else if (tag.equals("/html")) {
						stripNL = false;
					} else if (tag.startsWith("style")) {
						ignore = true;
					} else if (tag.equals("/style")) {
						ignore = false;
					} else if (tag.equals("pre")) {
						stripNL = false;
					} else if (tag.equals("/pre")) {
						stripNL = true;
					} else if (tag.equals("dd") || tag.startsWith("td")) {
						plain.append('\t');
					} else if (tag.equals("br") ||
							   tag.startsWith("div") ||
							   tag.startsWith("ol") ||
							   tag.startsWith("tr") ||
							   tag.startsWith("ul") ||
							   tag.equals("/table")) {
						plain.append('\n');
					} else if (tag.equals("dt") || tag.startsWith("li")) {
						plain.append("\n\t");
					} else if (tag.equals("p") || tag.equals("p/") ||
							   tag.startsWith("p ") || tag.equals("/title") ||
							   (tag.length() == 3 && tag.startsWith("/h"))) {
						plain.append("\n\n");
					} else if (tag.startsWith("script") || tag.startsWith("noscript")) {
						scriptLevel++;
					} else if (tag.equals("/script") || tag.equals("/noscript")) {
						if (scriptLevel > 0) {
							scriptLevel--;
						}
					}

					// search from the closing '>' and move past it
					pos = html.indexOf('<', oldPos++);
				} else {
					// A '<' with no later '>' ends the scan with oldPos at -1, so the tail check
					// below appends nothing.
					pos = -1;
				}
			}

			if (oldPos >= 0 && oldPos < html.length()) {

				String convert = html.substring(oldPos);

				if (stripNL) {
					StripChar strip = new StripChar(convert, '\n');
					convert = strip.getPlain();
				}

				plain.append(convert);
			}
		}

		if (annotate) {
			return ("The following text was extracted from HTML:\n\n" +
					plain.toString());
		} else {
			return (plain.toString());
		}
	}
}
