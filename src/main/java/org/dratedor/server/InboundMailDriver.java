package org.dratedor.server;

import dalviro.mailer.FolderItem;
import dalviro.mailer.Headers;

import java.awt.Label;
import java.io.IOException;

/**
 * A driver that retrieves mail: a {@link MessageSource} with its state, its connection, its
 * server folders and the preview hooks.
 */
public interface InboundMailDriver extends MessageSource {

	/**
	 * The settings and session data of the server this driver serves.
	 */
	DriverState state();

	ServerConnection getServerConnection();

	void setDebug(boolean debug);

	void setLabel(Label label);

	void startPreview();

	void endPreview();

	/** The top folder; its children are the server's mailboxes. */
	ServerFolder getRoot();

	/** The local folder a message goes to, or null for the inbox. */
	FolderItem getDefaultFolder(Headers h);

	/** Whether the message may be retrieved (mail map). */
	boolean accept(ServerMessage msg) throws IOException, MailTransferException;
}
