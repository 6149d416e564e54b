package org.dratedor.util;

/**
 * A small scanner over the characters of a date text, used by {@link RFC822Date}. Each method
 * works at the current position and moves past what it has read.
 */
class Parser {
    /**
     * Index + 1 is the month number that parseMonth returns.
     */
    private static final String[] MONTHS = {
        "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"
    };

    /** North American zone names of RFC 822 and their offsets in hours. */
    private static final String[] ZONE_NAMES = {
        "gmt", "ut", "utc", "z", "est", "edt", "cst", "cdt", "mst", "mdt", "pst", "pdt"
    };
    /**
     * Same order as ZONE_NAMES. The values are hours, which parseTimeZone turns into minutes.
     */
    private static final int[] ZONE_HOURS = {
        0, 0, 0, 0, -5, -4, -6, -5, -7, -6, -8, -7
    };

    private final char[] text;
    /**
     * Index of the next unread character. It equals text.length at the end.
     */
    private int pos;

    Parser(char[] text) {
        this.text = text;
    }

    /**
     * Moves to the next digit, or to the end of the text.
     */
    void skipUntilNumber() {
        while (pos < text.length && !Character.isDigit(text[pos])) {
            pos++;
        }
    }

    /**
     * Reads the next unsigned decimal number, passing over any separators before it (such as the
     * '/' of "04/03/06").
     */
    long parseNumber() throws ParseException {
        skipUntilNumber();
        if (pos >= text.length) {
            throw new ParseException("Number expected at " + pos);
        }
        long n = 0;
        while (pos < text.length && Character.isDigit(text[pos])) {
            // The number is read whole, so "0530" gives 530. Its split into hours and minutes is
            // left to the caller.
            n = n * 10 + (text[pos++] - '0');
        }
        return n;
    }

    /**
     * Moves past the character and returns true when it is the one at the current position.
     */
    boolean skipIfChar(char c) {
        if (pos < text.length && text[pos] == c) {
            pos++;
            return true;
        }
        return false;
    }

    /**
     * Moves past the character, which must be the one at the current position.
     */
    void skipChar(char c) throws ParseException {
        if (!skipIfChar(c)) {
            throw new ParseException("'" + c + "' expected at " + pos);
        }
    }

    /**
     * Moves past spaces, tabs and line ends.
     */
    void skipWhiteSpace() {
        while (pos < text.length && Character.isWhitespace(text[pos])) {
            pos++;
        }
    }

    /**
     * Reads an English month name (only its first three letters count) and returns 1 to 12.
     */
    long parseMonth() throws ParseException {
        // readWord lower-cases, so "MARCH" and "Mar" both give 3. A word shorter than three
        // letters throws.
        String word = readWord();
        if (word.length() >= 3) {
            String abbrev = word.substring(0, 3);
            for (int i = 0; i < MONTHS.length; i++) {
                if (MONTHS[i].equals(abbrev)) {
                    return i + 1;
                }
            }
        }
        throw new ParseException("Month expected, found '" + word + "'");
    }

    /**
     * Reads an "am" or "pm" marker if one is present; returns true for "pm".
     */
    boolean parseAMPM() {
        // Only the two characters at the current position are looked at, so blanks before "pm"
        // must already be skipped.
        if (pos + 1 < text.length && Character.toLowerCase(text[pos + 1]) == 'm') {
            char c = Character.toLowerCase(text[pos]);
            if (c == 'a' || c == 'p') {
                pos += 2;
                return c == 'p';
            }
        }
        return false;
    }

    /**
     * Reads a zone as "+hhmm", "-hhmm" or a name such as GMT, UT or EST, and returns its offset
     * from UTC in minutes.
     */
    long parseTimeZone() throws ParseException {
        if (pos < text.length && (text[pos] == '+' || text[pos] == '-')) {
            boolean negative = text[pos++] == '-';
            int start = pos;
            long value = parseNumber();
            long minutes;
            // The digit count picks the form: "+05" or "+5:30" are hours, while "+0530" is hhmm
            // and gives 330.
            if (pos - start <= 2) {
                // "+hh" or "+hh:mm"
                minutes = value * 60;
                if (skipIfChar(':')) {
                    minutes += parseNumber();
                }
            } else {
                // For example, "-0800" gives 8 * 60 + 0 = 480, returned as -480.
                minutes = (value / 100) * 60 + value % 100;
            }
            return negative ? -minutes : minutes;
        }
        // The lookup is exact. A name not in the table, or no letters at all, throws.
        String word = readWord();
        for (int i = 0; i < ZONE_NAMES.length; i++) {
            if (ZONE_NAMES[i].equals(word)) {
                return ZONE_HOURS[i] * 60L;
            }
        }
        throw new ParseException("Time zone expected, found '" + word + "'");
    }

    private String readWord() {
        int start = pos;
        while (pos < text.length && Character.isLetter(text[pos])) {
            pos++;
        }
        // Lower case so the words match the tables directly.
        return new String(text, start, pos - start).toLowerCase();
    }
}
