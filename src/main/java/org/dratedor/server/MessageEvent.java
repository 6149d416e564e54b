/*
 * Carries one notification between mail components: the object that raised it, the message wrapper
 * it concerns (possibly null) and an integer command from the constants below. It can also log
 * itself with a readable command name.
 */
package org.dratedor.server;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class MessageEvent {
	private static Logger log =
		Logger.getLogger(MessageEvent.class.getName());

	public static final int TRANSFER = 1;
	public static final int STATUS_CHANGE = 2;
	public static final int QUEUE_EMPTY = 3;
	public static final int STARTTRANSFER = 4;
	public static final int ENDTRANSFER = 5;
	public static final int MISSING = 6;
	public static final int CONFIGURATION = 7;

	private final int command;
	private final MessageWrapper msg;
	private final Object source;

	public MessageEvent(Object source, MessageWrapper msg, int cmd) {
		this.source = source;
		this.msg = msg;
		this.command = cmd;
	}

	public Object getSource() { return source; }
	public MessageWrapper getMessage() { return msg; }
	public int getCommand() { return command; }

	public void logEvent(Method mth) {
		logEvent(mth.getName());
	}

	/**
	 * Looks the name up by array index, so cmdNames must stay in the order of the constant values;
	 * index 0 and any value above CONFIGURATION log as UNKNOWN.
	 */
	public void logEvent(String caller) {
		String cmdName;
		String[] cmdNames = {
			"UNKNOWN",
			"TRANSFER",
			"STATUS_CHANGE",
			"QUEUE_EMPTY",
			"STARTTRANSFER",
			"ENDTRANSFER",
			"MISSING",
			"CONFIGURATION"
		};

		if(CONFIGURATION >= command)
			cmdName = cmdNames[command];
		else
			cmdName = "UNKNOWN";

		log.info(cmdName + " from " + caller + " src:" + source +
			", msg:" + msg);
	}
}
