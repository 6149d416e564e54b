package dalviro.popper;

import dalviro.mailer.jstreet;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.ItemSelectable;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.gui.LogLabel;
import org.dratedor.server.MailTransferException;
import org.dratedor.server.MessageEvent;
import org.dratedor.server.MessageListener;
import org.dratedor.server.ServerDriver;
import org.dratedor.server.ServerFolder;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.FileUtil;
import org.dratedor.util.RFC822Date;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.Util;

public class PopperAccount implements MessageListener, ItemSelectable {

	/** For logging */
	private static Logger log = Logger.getLogger(PopperAccount.class.getName());

	/** Special message codes **/
	public static final int MESSAGE_ACCOUNT = -1;
	public static final int MESSAGE_POPPER = -2;

	/** Status codes */
	public static final int ACCOUNT_IDLE = 0;	// No action
	public static final int ACCOUNT_MESSAGE = 1;// Has messages
	public static final int ACCOUNT_ERROR = 2;
	public static final int ACCOUNT_ACTIVE = 3;	// Running

	/** Synchronization primitive */
	private Object refreshSemaphore = new Object();

	/** Item to send events to listeners */
	private ArrayList<ItemListener> listeners = new ArrayList<ItemListener>(3);

	/** Seconds until next refresh */
	private int refreshInterval;

	/** Account status */
	private int status = ACCOUNT_IDLE;

	/** Account description */
	private LogLabel statusText;

	/** Last date field retrieved from server */
	private RFC822Date lastDateField;

	/** Newest message on server date field */
	private String messageDateField;

	/** Check interval for the account in minutes */
	private int interval;

	/** Counter display */
	private String counterText;
	private Panel panel;

	/** Status of check box for the account */
	private boolean check;

	/** Data directory */
	private File accountDir;

	/** Activity thread for the account */
	private PopperAccountThread thread;

	/** Owner of this account */
	private Popper popper;

	/** Full name of account */
	private String accountName;

	/** Name of the destination account */
	private String destination;

	/** Number of new messages in directory */
	private int messages;

	/** Path to inbox directory */
	private File myDir;

	/** Path to destination directory */
	private File outDir;

	/** Data storage from profile, if any */
	private AccountSettings profile = null;

	/** Whether fetched messages are redirected */
	private boolean redirected;

	/** Whether to stop this thread */
	private boolean stop;

	/** Download driver for this account */
	private ServerDriver driver;

	/** Number of messages saved during the current retrieval */
	private int notes;

	/** Resource Manager */
	private ResourceManager rm;

	/**
	 * Inner class to retrieve mail for this account
	 */
	class PopperAccountThread extends Thread {

		/** Whether to stop running */
		private boolean stop;

		/** Whether to run immediately on start */
		private boolean runImmediately;

		/**
		 * Constructor
		 * 
		 * @param name
		 *            name of account
		 * @param atStartup
		 *            whether to be sensitive to wait value at start
		 */
		PopperAccountThread(String name, boolean atStartup) {
			// The account name is part of the thread name so the thread can be identified in logs
			// and thread dumps.
			super("Popper account thread for " + name);
			runImmediately = atStartup;
		}

		/**
		 * Runs the thread.
		 * 
		 */
		@Override
		public void run() {
			long counter = 1L;
			ResourceManager rm = ResourceManager.current();

			setText(rm.getString("starting"), MESSAGE_ACCOUNT);
			if (runImmediately) {
				// Sleep for less than one retrieve cycle
				long sleepTime = 2500L;
				// A value of the popperWait system property that fails to parse leaves the default
				// of 2500 milliseconds in place.
				String sleepyTime = System.getProperty("popperWait", "2500");
				try {
					sleepTime = Long.parseLong(sleepyTime);
				} catch (NumberFormatException x) {
				}
				;
				Util.Sleep(sleepTime);
			}
			// The first pass skips refresh when no immediate run was asked for, so the first
			// retrieval waits one full interval.
			do {
				if (!runImmediately) {
					/** Run immediately first time through */
					runImmediately = true;
				} else {
					try {
						refresh(counter);
					} catch (Throwable x) {
						log.error("refreshing account " + accountName
								+ " failed due to " + x.getLocalizedMessage(),
								x);
					}
				}
				cycle(this);
				// The counter wraps back to 1 rather than overflowing to a negative value, so
				// callers always see a positive cycle number.
				if (counter == Long.MAX_VALUE) {
					counter = 1L;
				} else {
					++counter;
				}
			} while (!stop);
			setText(rm.getString("halted"), MESSAGE_ACCOUNT);
			// Clearing the reference lets start() create a fresh thread once this one has ended.
			thread = null;
		}

		/**
		 * Determines whether to stop the thread.
		 * 
		 * @param yesNo
		 *            true if to stop, false otherwise
		 */
		public void setStop(boolean yesNo) {
			stop = yesNo;
			setText(ResourceManager.current().getString("halting.process"));
		}

		/**
		 * Determines whether the thread is stopping.
		 * 
		 * @return true to show whether to stop, false otherwise
		 */
		public boolean getStop() {
			return stop;
		}
	}

	/**
	 * Constructor for an account preparation (initialization.)
	 * 
	 * @param owner
	 *            parent in which displayed
	 * @param panel
	 *            graphical context
	 * @param other
	 *            parent directory of the account
	 * @param name
	 *            account name, or a path to the account directory
	 * @param displayLabel
	 *            status display area
	 */
	PopperAccount(Popper owner, Panel panel, String other, String name,
			LogLabel displayLabel) {
		popper = owner;
		this.panel = panel;
		rm = ResourceManager.current();
		// A name with a drive-letter colon in its second position, or one holding the platform
		// separator, is taken as a path and overrides the directory passed in.
		if (name.length() > 1 && name.charAt(1) == ':'
				|| name.indexOf(File.separator) != -1) {
			// Account given as a path: split it into directory and name
			other = name;
			if (other.indexOf(File.separator) != -1) {
				name = other.substring(other.lastIndexOf(File.separator) + 1);
				other = other.substring(0, other.lastIndexOf(File.separator));
			} else {
				// A bare drive form such as "C:" keeps only the letter as the name, and the parent
				// directory becomes the whole input.
				name = other.substring(0, 1);
			}
		}
		destination = name;
		accountName = name;
		accountDir = new File(other, name);

		// Establish account state
		statusText = displayLabel;
		// The profile must be loaded before the driver exists so that messageDateField is set for
		// the first display.
		initAccount();
		driver = new ServerDriver(displayLabel, true);
		driver.addMessageListener(this);
	}

	/**
	 * Registers an object to receive events.
	 * 
	 * @param listener
	 *            listener to be registered
	 */
	@Override
	public void addItemListener(ItemListener listener) {
		listeners.add(listener);
	}

	/**
	 * Counts the messages in this account.
	 * 
	 * @return number of messages
	 */
	private int countMessages() {
		int num = 0;

		if (myDir != null && myDir.exists()) {
			String file[] = myDir.list();

			if (file != null) {
				num = file.length;
			}
		}
		return num;
	}

	/**
	 * Operates a wait cycle, decrementing values of the refresh interval as
	 * counters for when the next check will occur and posting this to the UI.
	 * 
	 * @param thread
	 *            thread containing this logic
	 */
	public void cycle(PopperAccountThread thread) {
		readProfile();
		interval = readInterval();
		dispatchEvent("PopperAuto");

		int minuteCounter;

		// The countdown is set under the same lock that restartTimer() uses, so a reset from
		// another thread is not lost midway through.
		synchronized (refreshSemaphore) {
			refreshInterval = interval * 60;
			minuteCounter = 60;
		}
		while (refreshInterval > 0 && !thread.getStop()) {
			// The display updates once per 60 one-second ticks; starting at 60 makes the first
			// tick redraw it at once.
			if (minuteCounter >= 60) {
				updateCounterText(refreshInterval);
				minuteCounter = 1;
			}

			Util.Sleep(1000L);
			++minuteCounter;
			synchronized (refreshSemaphore) {
				--refreshInterval;
			}
		}
	}

	/**
	 * Sends a notification to listeners of a change of state regarding this
	 * account. Indicate the relevant information in the item field if needed.
	 * 
	 * @param columnName
	 *            column to update
	 */
	private void dispatchEvent(String columnName) {
		// The column name carried as the item tells listeners which column of the table to redraw.
		ItemEvent evt = new ItemEvent(this, ItemEvent.ITEM_FIRST, columnName,
				ItemEvent.ITEM_FIRST);

		for (int i = 0; i < listeners.size(); ++i) {
			listeners.get(i).itemStateChanged(evt);
		}
	}

	/**
	 * Returns the data directory for this account.
	 * 
	 * @return current data directory
	 */
	public File getAccountDir() {
		return accountDir;
	}

	/**
	 * Gets the background color for this account.
	 * 
	 * @return a color depending on its current status
	 */
	public Color getBackgroundColor() {
		Color bg;

		switch (status) {
		case ACCOUNT_MESSAGE:
			bg = Color.yellow;
			break;
		case ACCOUNT_ERROR:
			bg = Color.red;
			break;
		case ACCOUNT_ACTIVE:
			bg = Color.green;
			break;
		default:
			bg = popper.getRowBackgroundColor(-1);
			break;
		}

		return bg;
	}

	/**
	 * Gets the status of a check box.
	 * 
	 * @return check box state for this account
	 */
	public boolean getCheck() {
		return check;
	}

	/**
	 * Gets the counter text.
	 * 
	 * @return updated counter text
	 */
	public String getCounterText() {
		return counterText;
	}

	/**
	 * Gets the destination name for this account.
	 * 
	 * @return either input account name or redirected account
	 */
	public String getDestName() {
		return destination;
	}

	/**
	 * Gets the data directory for this account.
	 * 
	 * @return current data directory
	 */
	public File getDir() {
		return outDir;
	}

	/**
	 * Gets the foreground color for this account.
	 * 
	 * @return color render
	 */
	public Color getForegroundColor() {
		return popper.getForeground();
	}

	/**
	 * Gets the check interval for this account.
	 * 
	 * @return current interval setting
	 */
	public int getInterval() {
		return interval;
	}

	/**
	 * Returns the last date on which messages were tested.
	 * 
	 * @return date and time, or null if not done yet
	 */
	public RFC822Date getLastDateField() {
		return lastDateField;
	}

	/**
	 * Returns the number of new messages waiting in the account.
	 * 
	 * @return number of new messages
	 */
	public int getNewMessageCount() {
		return messages;
	}

	/**
	 * Returns the latest well-known message.
	 * 
	 * @return latest only if profiled
	 */
	public String getMessageDateField() {
		return messageDateField;
	}

	/**
	 * Gets the name of the account.
	 * 
	 * @return short name or input name
	 */
	public String getName() {
		return accountName;
	}

	/**
	 * Gets the profile settings.
	 * 
	 * @return AccountSettings instance
	 */
	public AccountSettings getProfile() {
		return profile;
	}

	/**
	 * Interface method. Returns the selected objects.
	 */
	@Override
	public Object[] getSelectedObjects() {
		// No objects are ever reported as selected; events carry the column name instead.
		return null;
	}

	/**
	 * Gets the status of the account.
	 * 
	 * @return identifier describing the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Returns whether to stop operating.
	 * 
	 * @return true if stopping, false otherwise
	 */
	public boolean getStop() {
		return stop;
	}

	/**
	 * Gets the stat text for this account.
	 * 
	 * @return descriptive text with most recent descriptor
	 */
	public String getText() {
		return statusText.getText();
	}

	/**
	 * Initializes account.
	 */
	private void initAccount() {
		profile = AccountSettings.getInstance(getAccountDir().getAbsolutePath(),
				false);
		messageDateField = profile.getMessageDate();
	}

	/**
	 * Determines whether this account thread is alive.
	 * 
	 * @return true if not null and thread is alive, false otherwise
	 */
	public boolean isAlive() {
		return thread != null && thread.isAlive();
	}

	/**
	 * Determines whether account is for check by itself
	 * 
	 * @return true if auto-retrieve is on, false otherwise
	 */
	public boolean isAuto() {
		return readAuto();
	}

	/**
	 * Determines whether messages for this account are redirected to another
	 * account.
	 * 
	 * @return true if redirected, false otherwise
	 */
	public boolean isRedirected() {
		return redirected;
	}

	/**
	 * Handles a message's status.
	 * 
	 * @param evt
	 *            event encapsulating the status
	 */
	@Override
	@SuppressWarnings("resource")
	public void messageChanged(MessageEvent evt) throws MailTransferException {
		InputStream in;
		File newfile;

		switch (evt.getCommand()) {
		case 1:
			newfile = FileUtil.generateName(getDir());
			try {
				in = evt.getMessage().getInputStream();

				FileOutputStream out = new FileOutputStream(newfile);

				try {
					int r;
					byte buf[] = new byte[4096];

					// Copying stops on a read of zero or less, and the byte count is raised only
					// after the whole stream has been written.
					while ((r = in.read(buf)) > 0) {
						out.write(buf, 0, r);
					}
					++notes;
				} finally {
					// The output file is closed even when a read or write fails; the input stream
					// is left open.
					out.close();
				}
			} catch (IOException x) {
				log.error("messageChanged failed!", x);
				// Try to recover from any errors
				((ServerFolder) evt.getSource()).getServer()
						.setStatus(2);
			}
			break;
		}
	}

	/**
	 * Reads profile of this account for check status.
	 * 
	 * @return true if check, false if not
	 */
	private boolean readAuto() {
		boolean ret_code = false;

		if (profile != null) {
			ret_code = profile.isAutoRetrieve();
		}

		return ret_code;
	}

	/**
	 * Reads profile of this account for interval.
	 * 
	 * @return check interval if available
	 */
	public int readInterval() {
		int num = 0;

		if (profile != null) {
			num = profile.getAutoMinutes();
		}
		// An account that names no interval is checked every 10 minutes, as AutoRefresh does;
		// an interval of 0 would refresh it again at once, over and over.
		if (num <= 0) {
			num = 10;
		}

		return num;
	}

	/**
	 * Reads most recent message date.
	 * 
	 * @return most recent date if available
	 */
	public String readMessageDate() {
		String text = "";

		if (profile != null) {
			text = profile.getMessageDate();
		}
		return text;
	}

	/**
	 * Reads profile of this account.
	 */
	public void readProfile() {
		if (profile != null) {
			driver.load(profile);
		}
	}

	/**
	 * Refreshes this account's graphical and tabular status after checking for
	 * more mail.
	 * 
	 * @param counter
	 *            cycle counter
	 */
	public void refresh(long counter) {
		setText(rm.getString("waiting.2check"));
		popper.refreshAccount(this, counter);
		updateMessages();
		setText(rm.getString("msg.retrieve.done"));
		// Listener removal happens only after a stop request, so messages from a retrieval still
		// in progress are still saved.
		if (thread.getStop()) {
			driver.removeMessageListener(this);
		}
	}

	/**
	 * Removes a registered listener.
	 * 
	 * @param listener
	 *            listener to be removed
	 */
	@Override
	public void removeItemListener(ItemListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Resets the countdown to the configured refresh interval for auto-check.
	 */
	public void restartTimer() {
		synchronized (refreshSemaphore) {
			refreshInterval = readInterval() * 60;
		}
	}

	/**
	 * Retrieves mail.
	 * 
	 * @param counter
	 *            cycle counter to indicate number of retrieves attempted
	 */
	public void retrieveMail(long counter) {
		setText(rm.getString("checking.new.mail"));
		readProfile();
		retrieveMessages(counter);
		updateLastDate();
		saveProfile();
	}

	/**
	 * Connects to server and gets new mail.
	 * 
	 * @param counter
	 *            cycle counter
	 */
	private void retrieveMessages(long counter) {
		// The shared lock of the owner serializes retrievals across all accounts, which keeps the
		// shared icon consistent.
		synchronized (popper.getSync()) {
			status = ACCOUNT_ACTIVE;
			dispatchEvent("");
			// The previous icon is restored in finally; after a failure it is set to the error
			// icon so the failure stays visible.
			int oldIcon = popper.getIconType();
			try {
				popper.setIcon(status);
				setText(rm.getString("retrieve.msgs"));
				// The count of saved messages is reset before each download so that it covers only
				// the current retrieval.
				notes = 0;
				driver.getMessages(1, counter);
				if (!driver.downloadSuccessful()) {
					oldIcon = ACCOUNT_ERROR;
					status = ACCOUNT_ERROR;
				} else {	// Update time of successful mail
					// A successful fetch for the main account also resets the global receive
					// timers.
					String parentAccount = jstreet.getInstance().getAccount();
					if (parentAccount.equals(getName())) {
						jstreet.getInstance().resetReceiveTimers();
					}
					profile.setLastMailTime(jstreet.getTime());
					// The inbox directory, not the redirected output, decides whether messages are
					// waiting.
					if (countMessages() > 0) {
						status = ACCOUNT_MESSAGE;
					} else {
						status = ACCOUNT_IDLE;
					}
				}
				dispatchEvent("");
			} finally {
				popper.setIcon(oldIcon);
			}
		}
	}

	/**
	 * Writes profile of this account.
	 */
	public void saveProfile() {
		if (profile != null) {
			profile.save();
		}
	}

	/**
	 * Determines the status of a check box.
	 * 
	 * @param yesNo
	 *            true if selected, false otherwise
	 */
	public void setCheck(boolean yesNo) {
		check = yesNo;
	}

	/**
	 * Determines whether to stop running.
	 * 
	 * @param flag
	 *            if stop, then true, otherwise false
	 */
	public void setStop(boolean flag) {
		stop = flag;
		if (thread != null) {
			thread.setStop(flag);
		}
	}

	/**
	 * Applies this account's status to its status text.
	 * 
	 * @param str
	 *            status text
	 */
	public void setText(String str) {
		setText(str, MESSAGE_POPPER);
	}

	/**
	 * Applies this account's status to its status text.
	 * 
	 * @param str
	 *            status text
	 * @param type
	 *            message type to use
	 */
	public void setText(final String str, final int type) {
		// Account-type messages go to the counter column through listeners; all others go to the
		// label on the AWT event thread.
		if (type == MESSAGE_ACCOUNT) {
			counterText = str;
			dispatchEvent("PopperNext");
		} else {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					statusText.setText(str);
				}
			});
		}
	}

	/**
	 * Activate this account.
	 */
	public void start() {
		if (thread == null) {
			String destination = accountName;

			if (log.isDebugEnabled()) {
				log.debug("start: account is " + accountName);
			}
			// The inbox always uses the account name, while the output directory may be a
			// redirected destination.
			myDir = new File(popper.getRootDir(), destination);
			if (profile == null) {
				redirected = false;
			} else {
				String dest = profile.getPopperDestination();

				if (log.isDebugEnabled()) {
					log.debug("start: dest is " + dest);
				}
				// An empty destination in the profile means no redirection.
				redirected = dest.length() > 0;
				if (redirected) {
					destination = dest;
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("start: destination is " + destination);
			}
			outDir = new File(popper.getRootDir(), destination);
			this.destination = destination;
			// The thread starts only when the output directory exists after an attempt to create
			// it.
			if (!outDir.exists()) {
				outDir.mkdir();
			}
			if (outDir.exists()) {
				updateMessages();
				stop = false;
				driver.removeMessageListener(this);
				driver.addMessageListener(this);
				boolean atStart = jstreet.sysprofile.isPopperAtStartup();
				thread = new PopperAccountThread(accountName, atStart);
				thread.start();
			} else {
				// The same resource string is used both before and after the path.
				new OKDialog(popper,
						rm.getString("error.creating.popper.acct")
								+ outDir.getAbsolutePath()
								+ rm.getString("error.creating.popper.acct"));
			}
		}
	}

	/**
	 * Sets the most recent date on which messages were tested.
	 */
	private void updateLastDate() {
		lastDateField = new RFC822Date();
		dispatchEvent("PopperLastRetrieved");
	}

	/**
	 * Updates the newest message date.
	 */
	private void updateMessageDate() {
		String messageDate = new RFC822Date().toIsoString();

		messageDateField = messageDate;
		dispatchEvent("PopperNewest");
		if (profile != null) {
			profile.setMessageDate(messageDate);
			saveProfile();
		}
	}

	/**
	 * Updates the information of how many new messages are waiting in this
	 * account.
	 */
	public void updateMessages() {
		int num = countMessages();

		// Only a change in the file count fires an event; a rise also stamps a new message date.
		if (num != messages) {
			if (num > messages) {
				updateMessageDate();
			}
			messages = num;
			// An error status stays until a retrieval succeeds, even when the file count changes.
			if (status != ACCOUNT_ERROR) {
				if (messages > 0) {
					status = ACCOUNT_MESSAGE;
				} else {
					status = ACCOUNT_IDLE;
				}
			}
			dispatchEvent("PopperNew");
		}
	}

	/**
	 * Updates the counter text with remaining hours and minutes indicated in
	 * the input.
	 * 
	 * @param secs
	 *            remaining time in seconds
	 */
	private void updateCounterText(int secs) {
		// Seconds are dropped from the display; for example 3725 seconds shows as 1:02.
		int hours = secs / 3600;
		int mins = secs / 60 % 60;
		int seconds = secs % 60;

		counterText = String.valueOf(hours)
				+ (mins < 10 ? ":0" : ":")
				+ mins;
		dispatchEvent("PopperNext");
	}

}
