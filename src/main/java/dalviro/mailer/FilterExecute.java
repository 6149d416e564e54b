package dalviro.mailer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.gui.ICompose;
import org.dratedor.mail.Message;
import org.dratedor.mail.RouteMessage;
import org.dratedor.util.FileUtil;
import org.dratedor.util.Numbers;
import org.dratedor.util.ResourceManager;

/**
 * Runs the mail filters of the current account over messages: over the selected (or all)
 * messages of a list (Message > Run filters), or over one message just retrieved into the inbox.
 * The enabled filters that apply run in list order; each match is written to the transaction log
 * and its result actions are carried out (move, copy, delete, colour code, open state, reply,
 * forward, bounce, route, notify, sound, show, print). "Stop filtering", or an action that takes
 * the message out of its folder, ends the chain for that message.
 */
public class FilterExecute extends FilterDefinitions {
	private static Logger log = Logger.getLogger(FilterExecute.class.getName());

	private static final ResourceManager rm = ResourceManager.current();

	private MailerFrame parent;
	private int matched;
	private boolean printed;

	public FilterExecute(MailerFrame parent) {
		this.parent = parent;
	}

	/**
	 * Runs the filters that apply to manual runs over the selected messages of the list, or over
	 * all of its messages when none is selected. Messages queued for printing are printed at the
	 * end.
	 */
	public void runFilter(NoteList notelist) throws IOException {
		Message[] msgs = notelist.getSelectedItems();
		// With no selection (null or empty), the filters run over every message of the list.
		if (msgs == null || msgs.length == 0) {
			msgs = new Message[notelist.getCount()];
			for (int i = 0; i < msgs.length; i++) {
				msgs[i] = notelist.getMessage(i);
			}
		}
		// Counts messages that at least one filter matched, not single matches. It is reset only
		// by a manual run.
		matched = 0;
		for (int i = 0; i < msgs.length; i++) {
			run(new FilterWrapper(msgs[i]), Filter.MANUAL);
		}
		// As in "filters matched 3/10": 3 of the 10 messages that were run.
		parent.showStatus(rm.getString("filters.matched") + " " + matched + "/" + msgs.length);
		// Messages are only copied to the print queue during the run; one PrintMsgQueue prints
		// them after all messages. Only the manual run starts it.
		if (printed) {
			new PrintMsgQueue(MailerFrame.Jstreet);
		}
	}

	/**
	 * Runs the filters that apply to incoming mail over a message just stored in the inbox.
	 *
	 * @return true when an action moved the message out of the inbox or deleted it
	 */
	public boolean runFilter(FilterWrapper message) throws IOException {
		return run(message, Filter.INCOMING);
	}

	/**
	 * @param when Filter.INCOMING or Filter.MANUAL
	 * @return true when the message left its folder
	 */
	private boolean run(FilterWrapper message, int when) throws IOException {
		Filter[] filters = parent.filterList.getFilters();
		boolean removed = false;
		boolean stop = false;
		boolean any = false;
		for (int f = 0; f < filters.length && !stop && !removed; f++) {
			Filter filter = filters[f];
			// BOTH & MANUAL is 2, so the filter runs; INCOMING & MANUAL is 0, so it is skipped.
			// matches() runs only for enabled filters that apply, so disabled Java filters are
			// never called.
			if (!filter.enabled || (filter.applyTo & when) == 0 || !matches(message, filter)) {
				continue;
			}
			any = true;
			// The log entry lists every action of the filter, including those skipped later
			// because the file is gone.
			StringBuffer text = new StringBuffer("Filter: " + filter.name);
			for (int i = 0; i < Filter.RESULTS; i++) {
				if (filter.result[i] != RESULT_NONE) {
					text.append("\nAction: ").append(describe(filter.result[i])).append(' ')
						.append(filter.resultParam[i]);
				}
			}
			// Logged before any action runs, so the entry is written even when an action fails or
			// removes the file.
			LogMessage.log(message, LogMessage.INBOUND, text.toString());
			// The actions run while the file is there; "stop filtering" ends the chain after them.
			for (int i = 0; i < Filter.RESULTS && message.getFile().exists(); i++) {
				int action = filter.result[i];
				if (action == RESULT_STOP_FILTER) {
					stop = true;
				} else if (action != RESULT_NONE) {
					try {
						// Once an action has removed the message, removed stays true and no
						// further filter runs.
						removed |= perform(message, action, filter.resultParam[i]);
					} catch (IOException x) {
						log.error("Filter '" + filter.name + "', action " + action + " on " + message.getFile(), x);
						parent.showStatus(rm.getString("filter.action.failed") + " " + filter.name + ": "
							+ x.getLocalizedMessage());
					}
				}
			}
		}
		// A message counts once, however many filters matched.
		if (any) {
			matched++;
		}
		return removed;
	}

	private boolean matches(FilterWrapper message, Filter filter) throws IOException {
		switch (filter.kind) {
			case Filter.LIST:
				return runListFilter(message, filter);
			case Filter.JAVA:
				return runJavaFilter(message, filter);
			// Any kind other than LIST or JAVA runs as a regular test.
			default:
				return runRegFilter(message, filter);
		}
	}

	private static String describe(int action) {
		int i = getFilterIndex(FILTER_RESULT, action);
		// A symbol with no entry in filterResult is logged as its number.
		return i < 0 ? String.valueOf(action) : filterResult[i].getText();
	}

	/**
	 * Carries out one result action.
	 *
	 * @return true when the message left its folder
	 */
	private boolean perform(FilterWrapper message, int action, String param) throws IOException {
		Message item = message.getItem();
		switch (action) {
			case RESULT_FOLDER_MOVE:
				item.move(getFolder(param));
				return true;
			case RESULT_FOLDER_COPY:
				item.copy(getFolder(param));
				break;
			case RESULT_DIR_MOVE:
				// If the copy throws, the delete does not run and the message stays.
				copyToDirectory(item, param);
				item.delete();
				return true;
			case RESULT_DIR_COPY:
				copyToDirectory(item, param);
				break;
			case RESULT_ACCT_MOVE:
				item.move(getAccountInbox(param));
				return true;
			case RESULT_ACCT_COPY:
				item.copy(getAccountInbox(param));
				break;
			case RESULT_DELETE_MSG:
				item.trash();
				return true;
			case RESULT_SET_COLORCODE:
				item.setColorCode(Numbers.intValue(param));
				item.getFolder().updateMessage(item);
				break;
			case RESULT_SET_OPENED:
				item.setOpened(true);
				break;
			case RESULT_SET_UNOPENED:
				item.setOpened(false);
				break;
			case RESULT_REPLY_NOW:
			case RESULT_REPLY_LATER:
				reply(message, param, action == RESULT_REPLY_NOW);
				break;
			case RESULT_FORWD_NOW:
			case RESULT_FORWD_LATER:
				forward(message, param, action == RESULT_FORWD_NOW);
				break;
			case RESULT_BOUNCE_NOW:
			case RESULT_BOUNCE_LATER:
				bounce(message, param, action == RESULT_BOUNCE_NOW);
				break;
			case RESULT_ROUTE_NOW:
			case RESULT_ROUTE_LATER:
				// The flag here means "later", the reverse of the now flags passed to reply,
				// forward and bounce.
				RouteMessage.routeMessage(parent, item, getPersona(), param, "", action == RESULT_ROUTE_LATER, -1);
				break;
			case RESULT_NOTIFY_EMAIL:
				notify(message, param);
				break;
			case RESULT_PLAY_SOUND:
				new JstreetAudioClip(new File(param)).play();
				break;
			case RESULT_SHOW_POP:
				VirtualFolderList viewer = new VirtualFolderList(parent);
				viewer.loadFile(parent, item);
				viewer.show();
				break;
			case RESULT_SHOW_TXT:
				ViewWindow view = new ViewWindow(parent, parent, message.getHeaders().getSubject());
				view.setDelete(false);
				// Read with headers (level 2), then split on LF or CRLF line ends.
				view.loadLines(readText(item.getFile(), 2).split("\r?\n"));
				view.show();
				break;
			case RESULT_PRINT_MSG:
				File queue = MailerFrame.Jstreet.getPrintQueueDir();
				queue.mkdirs();
				// Copied under a generated name, so files already queued are kept.
				FileUtil.copyFile(item.getFile(), FileUtil.generateName(queue));
				printed = true;
				break;
		}
		return false;
	}

	/**
	 * The folder named by its path (relative to the account directory, or absolute).
	 */
	private FolderItem getFolder(String path) throws IOException {
		File dir = new File(path);
		// A relative path is taken from the account directory; for example, "Work" gives <account
		// dir>/Work.
		if (!dir.isAbsolute()) {
			dir = new File(jstreet.getAccountDir(), path);
		}
		// Without a folder list, or with a path it does not know, the directory must exist;
		// otherwise the action fails with an IOException.
		FolderItem folder = MailerFrame.folderlist == null ? null : MailerFrame.folderlist.findLeaf(dir);
		if (folder == null) {
			if (!dir.isDirectory()) {
				throw new IOException(rm.getString("filter.no.folder") + " " + dir);
			}
			folder = new FolderItem(parent, dir.getAbsoluteFile().getParent(), dir.getName());
		}
		return folder;
	}

	/**
	 * The inbox of another account (an account name, or the account's full path); it is created
	 * when missing.
	 */
	private FolderItem getAccountInbox(String account) {
		// Text with a file separator is a full account path. Otherwise it is an account name under
		// the accounts directory: "work" gives <accounts dir>/work.
		String dir = account.indexOf(File.separator) >= 0 ? account
			: MailerFrame.Jstreet.getAccountsDirectory() + File.separator + account;
		// The inbox is created first, so moving or copying into a new account has a target.
		new File(dir, jstreet.INBOX).mkdirs();
		return new FolderItem(parent, dir, jstreet.INBOX);
	}

	private static void copyToDirectory(Message item, String dir) throws IOException {
		File target = new File(dir, item.getFile().getName());
		// An existing file of the same name is never overwritten; a generated name is used
		// instead.
		if (target.exists()) {
			target = FileUtil.generateName(new File(dir));
		} else {
			target.getParentFile().mkdirs();
		}
		FileUtil.copyFile(item.getFile(), target);
	}

	private Persona getPersona() {
		// Falls back to the profile's default persona when the frame has none.
		return parent.persona != null ? parent.persona : Persona.getDefaultPersona(MailerFrame.profile);
	}

	/**
	 * A message from the account's persona to the addresses, put into the outbox.
	 */
	private OutboxMessage newMessage(String to, boolean now) {
		Persona persona = getPersona();
		OutboxMessage out = new OutboxMessage(parent);
		out.toaddr = Addresses.parseAddresses("To:", to);
		out.persona = persona;
		out.folder = persona.getFolder();
		out.addrapproach = MailerFrame.profile.getMultipleAddressing();
		out.sendImmediate = now;
		return out;
	}

	/**
	 * Answers the sender with a text, or with the contents of the file the text names.
	 */
	private void reply(FilterWrapper message, String text, boolean now) throws IOException {
		Headers h = message.getHeaders();
		// A non-empty Reply-To wins over From.
		OutboxMessage out = newMessage(h.getReplyTo().length() > 0 ? h.getReplyTo() : h.getFrom(), now);
		out.msgtype = ICompose.REPLYMSG;
		out.subject = prefixed("Re:", h.getSubject());
		File file = new File(text);
		// If the text names an existing file, that file's contents are sent; otherwise the text
		// itself is sent. Empty text gives an empty body.
		out.body = text.length() > 0 && file.isFile() ? FileUtil.readTextFile(file) : text;
		String msgId = h.getMessageID();
		if (msgId.length() > 0) {
			out.addHeader("In-Reply-To: " + msgId);
			// The id is appended to References. The trim covers empty References: "" + " <id>"
			// gives "<id>".
			out.ref = (h.getReferences() + " " + msgId).trim();
		}
		out.createMessage();
	}

	/**
	 * Sends the message quoted, with the persona's forward preface, to the addresses.
	 */
	private void forward(FilterWrapper message, String to, boolean now) throws IOException {
		Headers h = message.getHeaders();
		OutboxMessage out = newMessage(to, now);
		out.msgtype = ICompose.FORWARDMSG;
		out.subject = prefixed("Fwd:", h.getSubject());
		StringBuffer body = new StringBuffer();
		if (out.persona.getForwardPref().length() > 0) {
			body.append(OutboxMessage.resolvePreface(out.persona, h, out.persona.getForwardPref())).append('\n');
		}
		// Header level 2 when the profile forwards headers, 0 otherwise.
		String text = readText(message.getFile(), MailerFrame.profile.isForwardHeaders() ? 2 : 0);
		body.append(OutboxMessage.formatQuoteString(text, out.persona, 0));
		out.body = body.toString();
		out.createMessage();
	}

	/**
	 * Resends the original body unchanged, with its MIME headers, to the addresses.
	 */
	private void bounce(FilterWrapper message, String to, boolean now) throws IOException {
		Headers h = message.getHeaders();
		OutboxMessage out = newMessage(to, now);
		out.msgtype = ICompose.BOUNCEMSG;
		out.bounce = true;
		out.subject = h.getSubject();
		// Only these headers are copied, so the receiver decodes the unchanged body the same way
		// as the original.
		String[] tags = { "mime-version:", "content-type:", "content-transfer-encoding:" };
		for (int i = 0; i < tags.length; i++) {
			Headers.Tag tag = h.getTag(tags[i]);
			if (tag != null) {
				out.addHeader(tag.getRawHeader());
			}
		}
		// ISO-8859-1 maps each byte to one char, so the body bytes pass through unchanged.
		String raw = new String(Files.readAllBytes(message.getFile().toPath()), StandardCharsets.ISO_8859_1);
		int end = raw.indexOf("\n\n");
		int crlf = raw.indexOf("\r\n\r\n");
		// Whichever blank line comes first ends the headers. With CRLF lines, "\r\n\r\n" at 120
		// gives the body from 124. A message with no blank line has an empty body.
		if (crlf >= 0 && (end < 0 || crlf < end)) {
			out.body = raw.substring(crlf + 4);
		} else {
			out.body = end < 0 ? "" : raw.substring(end + 2);
		}
		out.createMessage();
	}

	/**
	 * Tells the addresses that the message arrived: its sender, subject and date.
	 */
	private void notify(FilterWrapper message, String to) throws IOException {
		Headers h = message.getHeaders();
		// Notices are always sent at once.
		OutboxMessage out = newMessage(to, true);
		out.subject = rm.getString("filter.notify.subject") + " " + h.getSubject();
		out.body = "From: " + h.getFrom() + "\nSubject: " + h.getSubject() + "\nDate: " + h.getDate() + "\n";
		out.createMessage();
	}

	/**
	 * The decoded text of a message, with headers at the given PopFileProcedure level.
	 */
	private static String readText(File file, int headerState) throws IOException {
		PopFileProcedure pop = new PopFileProcedure();
		try {
			pop.setHeaderState(headerState);
			pop.setDecode(true);
			pop.readFile(file, true);
			return pop.getPopText();
		} finally {
			// Closed even when reading fails.
			pop.close();
		}
	}

	private static String prefixed(String prefix, String subject) {
		// Case is ignored: "RE: hi" stays as it is, while "hi" becomes "Re: hi".
		if (subject.regionMatches(true, 0, prefix, 0, prefix.length())) {
			return subject;
		}
		return prefix + " " + subject;
	}
}
