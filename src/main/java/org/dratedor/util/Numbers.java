package org.dratedor.util;

import org.apache.log4j.Logger;

/**
 * Lenient number parsing: text that is null, empty or not a number gives 0, as
 * gui.TextFieldInt does for its field. Leading and trailing blanks are ignored.
 */
public final class Numbers {
    private static Logger log = Logger.getLogger(Numbers.class.getName());

    private Numbers() {
    }

    /**
     * Returns the int value of the text, or 0 when it does not parse.
     */
    public static int intValue(String s) {
        if (s == null) {
            return 0;
        }
        try {
            // Trimmed, so " 42 " gives 42. A value outside the int range, such as "3000000000",
            // also gives 0.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            if (log.isDebugEnabled()) {
                log.debug("Not a number: '" + s + "'");
            }
            return 0;
        }
    }

    /**
     * Returns the short value of the text, or 0 when it does not parse or is out of range.
     */
    public static short shortValue(String s) {
        if (s == null) {
            return 0;
        }
        try {
            // "40000" is above Short.MAX_VALUE (32767), so it throws and gives 0.
            return Short.parseShort(s.trim());
        } catch (NumberFormatException e) {
            if (log.isDebugEnabled()) {
                log.debug("Not a short: '" + s + "'");
            }
            return 0;
        }
    }
}
