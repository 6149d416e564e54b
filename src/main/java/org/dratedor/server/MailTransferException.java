/*
 * An exception that carries the driver it came from and an integer code next to its message.
 * getErrorText looks the code up by index in a fixed table, and toString joins source, message and
 * that text.
 */
package org.dratedor.server;

public class MailTransferException extends Exception {
	/**
	 * Codes 0 to 12 index this table directly.
	 */
	private static final String errorMessages[] = {
			"OK", "Unable to log on", "I/O exception", "Not logged on", "Not authorized",
			"Unknown error", "Processing message", "Not in IP range", "Message rejected",
			"Unable to connect", "Invalid email address", "No support for APOP", "Incompatible message type"
	};

	private AbstractMailDriver source;
	private int errorCode;

	public MailTransferException(String msg, AbstractMailDriver source, int errorCode) {
		super(msg);
		this.source = source;
		this.errorCode = errorCode;
	}

	public String toString() {
		return (source + ":" + super.toString() + ", " + getErrorText());
	}

	public int getErrorCode() {
		return (errorCode);
	}

	public String getErrorText() {
		String errorText;
		try {
			// A negative code or one above 12 throws, and the catch falls back to entry 5: code 13
			// gives "Unknown error".
			errorText = errorMessages[errorCode];
		} catch (Exception x) {
			errorText = errorMessages[5];
		}
		return (errorText);
	}

	public AbstractMailDriver getSource() {
		return (source);
	}
}
