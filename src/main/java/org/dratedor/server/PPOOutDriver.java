/*
 * Stores each outgoing message as a new file in a configured directory. messageChanged handles
 * command 1 by creating a file named by FileUtil.generateName and copying the message stream into
 * it, with the first '.' of each line removed. It reports the result through the message's
 * progress indicator and the driver status. The directory and the active flag come from
 * loadSessionData or from the setters; the connection has no socket and only carries a display
 * name.
 */
package org.dratedor.server;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.dratedor.gui.ProgressIndicator;
import org.dratedor.util.FileUtil;

public class PPOOutDriver
	extends OutgoingDriver
	implements Cloneable
{

	private static Logger log = Logger.getLogger(PPOOutDriver.class.getName());

	public static final String TYPE = "PPO (out)";

	public static final String DIRECTORY = "Directory";

	public static final String ACTIVE = "Active";



	class PPOOutServerConnection
		extends ServerConnection
	{

		private String name;

		public PPOOutServerConnection(String name, boolean isActive) {
			super(PPOOutDriver.this, false, true);

			this.name = name;

		}

		public Socket getConnection() {
			return null;
		}

		public String getName() {
			return name;
		}

		public void close() {
		}

	}

	/**
	 * Null means no directory is configured; getDirectoryPath then returns "" and getName ends in
	 * "undefined".
	 */
	private File directory;

	private boolean active;

	public PPOOutDriver() {
	}

	PPOOutDriver(String directory, boolean active) {
		this.directory = new File(directory);
		this.active = active;
	}

	public String getDescription() {
		return PPOOutDriver.TYPE;
	}

	public String getDirectoryPath() {
		if(directory != null) {
			return directory.getPath();
		}
		else {
			return "";
		}
	}

	public void setDirectoryPath(String path) {
		// A null or empty path clears the directory instead of creating a File for "".
		if(path != null && path.length() >= 1) {
			directory = new File(path);
		}
		else {
			directory = null;
		}
	}

	public boolean isActive() {
		return getActive();
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getName() {
		if(directory == null) {
			return getDescription() + " - undefined";
		}
		else {
			return getDescription() + " - " + directory.getPath();
		}
	}

	/*
	 * Save message file to disk
	 */
	public void messageChanged(MessageEvent evt)
		throws MailTransferException
	{
		MessageWrapper msg = evt.getMessage();
		if(evt.getCommand() == 1) {
			File pfile = FileUtil.generateName(directory);
			byte[] buf = new byte[8192];
			int done = 0;
			
			ProgressIndicator indicator = msg.getProgressIndicator();
			indicator.setMessageSize(msg.getLength());

			try {
				InputStream in = evt.getMessage().getInputStream();
				try {
					OutputStream out = new BufferedOutputStream(new FileOutputStream(pfile));
					try {
						int count = 0;
						// Starts true, so a dot at the very start of the message is also dropped.
						boolean bol = true;
						// Copies in 8 KB blocks; the output file is created even if the stream
						// turns out empty. SendItem has dot-stuffed the message for the wire, so
						// the first dot of a line is dropped: the file holds the message as written.
						while((count = in.read(buf)) > 0) {
							for(int i = 0; i < count; i++) {
								if(!bol || buf[i] != '.') {
									out.write(buf[i]);
								}
								// The flag persists across reads, so a line that straddles two 8
								// KB blocks is still handled. Example: "..x\n.y\n" is written as
								// ".x\ny\n".
								bol = buf[i] == '\n';
							}
							done += count;
						}
					}
					finally {
						out.close();
					}
				}
				finally {
					in.close();
				}
				// done counts bytes read, not bytes written; an empty stream takes the failure
				// path even though an empty file was created.
				if(done > 0) {
					indicator.setMessageDone();
					setStatus(0);
					return;
				}
			}
			catch(IOException x) {
				log.error("messageChanged failed", x);
			}
			// Reached on an IOException or on an empty stream: the indicator fails, the message
			// gets status 2 and the driver gets status 6.
			indicator.setMessageFailed();
			msg.setStatus(2);
			setStatus(6);
		}
	}

	public void doLogon()
		throws MailTransferException
	{
		setStatus(0);
	}

	public void doLogoff() {
	}

	public void loadSessionData(DriverState state) {
		// The stored disable flag is inverted, so a disabled server loads as inactive.
		active = !state.isDisableServer();
		directory = new File(state.getDirectoryPath());
	}

	public void saveSessionData(DriverState state) {
	}

	protected ServerConnection makeServerConnection() {
		// The name is the directory path, or "undefined" when none is set.
		return new PPOOutServerConnection(directory == null ? "undefined" : directory.getPath(), active);
	}
}
