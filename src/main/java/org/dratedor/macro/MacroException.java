package org.dratedor.macro;

/**
 * A macro line that could not be run: an unknown command, arguments that do not fit it, or a
 * command that failed. The message names the line and is shown to the user.
 */
public class MacroException extends Exception {

    public MacroException(String message) {
        super(message);
    }

    /**
     * The cause is the exception the command threw, or the reflection failure.
     */
    public MacroException(String message, Throwable cause) {
        super(message, cause);
    }
}
