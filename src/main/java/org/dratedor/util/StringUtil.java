package org.dratedor.util;

/**
 * Small string helpers shared by the dialogs, the log code and the mail code.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True when the text is null or holds only white space.
     */
    public static boolean isBlankOrNull(String s) {
        // Null is checked first, so no exception is thrown for it.
        return s == null || s.trim().isEmpty();
    }

    /**
     * Removes the line end (CR and LF characters) from the end of a formatted log line.
     */
    public static String trimCR(String s) {
        int end = s.length();
        // Any mix is removed: "x\r\n\n" gives "x", and text of only line ends gives "".
        while (end > 0 && (s.charAt(end - 1) == '\r' || s.charAt(end - 1) == '\n')) {
            end--;
        }
        return s.substring(0, end);
    }

    /**
     * Returns the trimmed text after the first colon, for example "&lt;a@b&gt;" for
     * "References: &lt;a@b&gt;". Text without a colon is returned trimmed.
     */
    public static String trimColonText(String s) {
        // indexOf gives -1 without a colon, so the substring starts at 0. A null text throws
        // NullPointerException.
        return s.substring(s.indexOf(':') + 1).trim();
    }

    /**
     * Removes one pair of surrounding double quotes, if present.
     */
    public static String unQuote(String s) {
        // The length check leaves a lone '"' as it is. Only the outer pair goes, so "\"\"x\"\""
        // keeps its inner quotes.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * Removes every space from the text.
     */
    public static String removeSpaces(String s) {
        // Only the space character U+0020 is removed. Tabs stay.
        return (s == null) ? null : s.replace(" ", "");
    }

    /**
     * Joins the values with the delimiter between them.
     */
    public static String convertArrayToDelimitedString(String[] values, String delim) {
        // An empty array gives "". A null element appears as "null".
        return String.join(delim, values);
    }
}
