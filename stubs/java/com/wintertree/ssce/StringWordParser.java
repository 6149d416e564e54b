// Stand-in for the commercial spelling engine (com.wintertree, not in any public registry): a small
// working replacement written from its callers; the class comment says what this part does.
package com.wintertree.ssce;

import org.apache.log4j.Logger;

/**
 * A string read word by word, in which the current word can be replaced; toString() gives the text
 * with the replacements. A word is a run of letters and digits, joined across an apostrophe, a dot
 * or an at sign between them ("don't", "example.com"), and across a hyphen when asked.
 */
public class StringWordParser {

    private static Logger log = Logger.getLogger(StringWordParser.class.getName());

    private StringBuilder text;
    private int start;
    private int end;

    /**
     * @param flag not used by this stand-in
     */
    public StringWordParser(String text, boolean flag) {
        this.text = new StringBuilder(text);
    }

    /**
     * The word after the current one, or null at the end of the text.
     */
    public String nextWord(boolean joinHyphens) {
        start = end;
        while (start < text.length() && !Character.isLetterOrDigit(text.charAt(start))) {
            start++;
        }
        if (start >= text.length()) {
            end = start;
            return null;
        }
        end = start;
        while (end < text.length()) {
            char ch = text.charAt(end);
            boolean joins = ch == '\'' || ch == '.' || ch == '@' || (joinHyphens && ch == '-');
            if (Character.isLetterOrDigit(ch)
                    || (joins && end + 1 < text.length() && Character.isLetterOrDigit(text.charAt(end + 1)))) {
                end++;
            } else {
                break;
            }
        }
        return text.substring(start, end);
    }

    public int getWordStart() {
        return start;
    }

    /**
     * Replaces the current word; an empty replacement deletes it with the blanks before it. Reading
     * goes on after the replacement.
     */
    public void replaceWord(String repl) {
        if (repl.length() == 0) {
            while (start > 0 && Character.isWhitespace(text.charAt(start - 1))) {
                start--;
            }
        }
        text.replace(start, end, repl);
        end = start + repl.length();
    }

    public String toString() {
        return text.toString();
    }
}
