package org.dratedor.util;

/**
 * Thrown by {@link Parser} when the text does not hold the expected item at the current position.
 */
public class ParseException extends Exception {

    /**
     * The message says what was expected, usually with the position.
     */
    public ParseException(String message) {
        super(message);
    }
}
