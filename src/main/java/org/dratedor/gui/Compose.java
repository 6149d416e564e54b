package org.dratedor.gui;

import SolvaRex.InnoBar;

import dalviro.mailer.AddrTool;
import dalviro.mailer.AddressBook;
import dalviro.mailer.AddressField;
import dalviro.mailer.AddressValidation;
import dalviro.mailer.Addresses;
import dalviro.mailer.CharacterSet;
import dalviro.mailer.CharacterSets;
import dalviro.mailer.FolderItem;
import dalviro.mailer.Headers;
import dalviro.mailer.OutboxMessage;
import dalviro.mailer.Persona;
import dalviro.mailer.PopFileProcedure;
import dalviro.mailer.SelectDraftMessage;
import dalviro.mailer.jstreet;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.dialogs.YesNoDialog;
import org.dratedor.font.FontManager;
import org.dratedor.io.MimeInputStream;
import org.dratedor.mail.EMailAddress;
import org.dratedor.mail.Message;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.SpellCheckerSettings;
import org.dratedor.util.SystemSettings;

import syrevo.spellchecker.SyreVoToolkit;

/**
 * The compose window. It edits one outgoing message: To, Cc and Bcc address fields (with the last-15
 * list, autocomplete, the address book and the address tool), subject, text, attachments, persona,
 * word wrap, PGP signing and encryption, and the sent folder and character set (ComposeSettings).
 * Replies quote the original message with the persona's reply preface (or show it beside the text
 * for quoting parts of it), forwards quote it with the forward preface, a bounce resends its body
 * unchanged and an edit reopens a message of the outbox or the drafts folder.
 * <p>
 * The message is written by OutboxMessage: to the outbox (send now or later), to the drafts folder
 * as a <code>.Draft</code> file, to the templates folder as a <code>.Template</code> file, or to an
 * auto-save file in the drafts folder that is written every minute while the text changes and
 * reopened by the composer after a crash or shutdown. Spell checking uses the SyreVo checker when it
 * is enabled, otherwise the external speller class of SpellCheckerSettings (SpellSentry by
 * default), and runs before sending when set.
 */
public class Compose extends PBMFrame implements ICompose, ActionListener, ItemListener {

	private static Logger log = Logger.getLogger(Compose.class.getName());

	private static final ResourceManager rm = ResourceManager.current();

	/** The external speller used when none is named in the settings. */
	private static final String DEFAULT_SPELLER = "org.dratedor.spell.SpellSentry";

	/** Milliseconds between two auto-save checks. */
	private static final long AUTOSAVE_INTERVAL = 60000;

	/** Priority of each persona state code (P_INIT .. P_SETTINGS): a persona set with a higher one is kept. */
	private static final int[] PERSONA_PRIORITY = { 0, 5, 2, 0, 3, 4, 1 };

	private MailerFrame parent;
	private AccountSettings profile;
	private int action = CREATEMSG;
	private Message item;
	private FolderItem folderItem;
	/**
	 * Set once the contents are in place, so prepare() never overwrites a loaded draft or
	 * auto-save.
	 */
	private boolean prepared;

	private Persona persona;
	/**
	 * -1 means no persona has been applied yet, and then any state is accepted. Otherwise the
	 * value is an index into PERSONA_PRIORITY.
	 */
	private int personaState = -1;

	private MainMenu menu;
	private InnoBar toolbar;
	private Panel headerPanel;
	private SplitterPanel split, quoteSplit;
	private AddressField toField, ccField, bccField;
	private Button toTool, ccTool, bccTool, last15Button, addrBookButton, attachButton, removeButton;
	private AddrTool addrTool;
	private PBMTextField subjectField;
	private PBMTextArea textArea;
	private PBMTextArea quoteArea;
	private List attachList;
	private Choice personaChoice;
	private Checkbox wordWrapBox, signBox, encryptBox;
	private TextComponent lastText;
	private AddressField lastAddressField;

	private String encodedSentText = "";
	/**
	 * Once the sent folder is set explicitly, a later persona no longer replaces it.
	 */
	private boolean sentFolderChanged;
	private CharacterSet charSet;
	private int wordWrapValue;
	private int encoding;
	private String ref;
	private String inReplyTo;
	private Vector bounceHeaders;

	/** The outbox file this window replaces when it edits an outbox message. */
	private File outboxFile;
	/** The draft file this window was opened from or saved to. */
	private File draftFile;
	/** The drafts folder message (a .POP file) this window edits; deleted once the message is in the outbox. */
	private Message draftItem;
	private File autoSaveFile;
	/**
	 * Compared by isChanged() when the window closes.
	 */
	private String savedSnapshot = "";
	/**
	 * Compared by the auto-save timer, so only changes since the last auto-save are written.
	 */
	private String autoSavedSnapshot = "";
	private Timer autoSaveTimer;
	/**
	 * Guards autoSaveFile and the check-and-set of processingSend in send().
	 */
	private final Object saveLock = new Object();

	private boolean done;
	private final Object doneSem = new Object();
	private boolean processingSend;
	private boolean spellStopped;
	private SyreVoToolkit syreVo;

	/**
	 * Creates the window for the current account; it is shown by showWindow().
	 *
	 * @param parent the main window or virtual folder window the message is composed from
	 */
	public Compose(MailerFrame parent) {
		super(FontManager.COMPOSE);
		this.parent = parent;
		profile = AccountSettings.getCurrentInstance();
		wordWrapValue = profile.getWordWrapOffset();
		encoding = profile.getAttachmentEncoding();
		// FontManager sets the window font on the event thread after show(). Set now, that call
		// changes nothing: a font change of the shown window lays out its text areas again, which
		// overflows the stack in the X11 text area peer.
		Font font = FontManager.getInstance().getFont(FontManager.COMPOSE);
		if (font != null) {
			setFont(font);
		}
		setupWindow();
		// The default persona is applied first. The current persona then replaces it only if
		// P_SETTINGS does not rank lower than P_INIT.
		setPersona(P_INIT, null, null);
		Persona current = jstreet.getInstance().persona;
		if (current != null) {
			setPersona(P_SETTINGS, current.getName(), null);
		}
		// Needed so processWindowEvent receives the window close.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	}

	/*------------------------------------------------------------------ window set-up */

	private void setupWindow() {
		setLayout(new BorderLayout());
		boolean pgp = profile.isPgpEnabled();

		// Each item is three entries (label, command, third value). "_" and "}" stand alone.
		String[] menuTree = {
			rm.getString("file"),
			rm.getString("send.now"), "sendMessageNow&", null,
			rm.getString("send.later"), "sendMessageLater&", null,
			"_",
			rm.getString("compose.save.draft"), "saveDraft&", null,
			rm.getString("open.draft.msg"), "openDraft", null,
			rm.getString("compose.save.template"), "saveTemplate&", null,
			rm.getString("open.msg.template"), "openTemplate", null,
			"_",
			rm.getString("compose.import.text"), "importText", null,
			rm.getString("compose.import.quoted"), "importQuoted", null,
			rm.getString("print"), "printMessage&", null,
			"_",
			rm.getString("close"), "closeWindow", null,
			"}",
			rm.getString("edit"),
			rm.getString("cut"), "cut", null,
			rm.getString("copy"), "copy", null,
			rm.getString("paste"), "paste", null,
			rm.getString("select.all"), "selectAll", null,
			"_",
			rm.getString("compose.quote.selection"), "quoteSelection", null,
			"}",
			rm.getString("tools"),
			rm.getString("compose.spell"), "spell&", null,
			rm.getString("address.book"), "addressBook", null,
			rm.getString("last15"), "last15", null,
			"_",
			rm.getString("compose.attach"), "attachFile", null,
			rm.getString("compose.remove.attach"), "removeAttachment", null,
			"_",
			rm.getString("compose.pgp.sign"), pgp ? "pgpSign" : null, null,
			rm.getString("compose.pgp.encrypt"), pgp ? "pgpEncrypt" : null, null,
			rm.getString("compose.settings"), "composeSettings", null,
			"}"
		};
		menu = new MainMenu(menuTree, this);
		setMenuBar(menu);

		// The toolbar buttons carry the menu labels, so a click runs the menu command of that label.
		toolbar = new InnoBar();
		toolbar.setImageFileName("cpath:/image/compbar.gif");
		toolbar.setActionCommand("x-toolbar");
		String[] tags = {
			rm.getString("send.now"), rm.getString("send.later"), rm.getString("compose.save.draft"),
			rm.getString("compose.attach"), rm.getString("address.book"), rm.getString("compose.spell"),
			rm.getString("compose.settings"), rm.getString("print"),
			rm.getString("compose.pgp.sign"), rm.getString("compose.pgp.encrypt") };
		// Without PGP the last two tags are dropped, so the PGP tags must stay at the end.
		int buttons = pgp ? tags.length : tags.length - 2;
		int[] positions = new int[buttons];
		String[] labels = new String[buttons];
		for (int i = 0; i < buttons; i++) {
			// Buttons are placed 30 apart: 1, 31, 61, and so on.
			positions[i] = 1 + 30 * i;
			labels[i] = tags[i];
		}
		toolbar.defineButton(positions, 1, 30, 30);
		toolbar.setButtonPrimaryImage(positions, 31);
		toolbar.setButtonMouseOverImage(positions, 61);
		toolbar.setButtonDisabledImage(positions, 91);
		toolbar.setButtonTag(labels);
		menu.addToolbar("x-toolbar", toolbar);
		// The toolbar customisation is kept in a different profile file for each of the two button
		// sets.
		toolbar.userCustomizeEnable(new File(jstreet.getAccountDir(),
			pgp ? jstreet.COMPEXIT_PROFILE : jstreet.COMPBAR_PROFILE));
		toolbar.addActionListener(menu);
		BevelPanel toolPanel = new BevelPanel(true, 1);
		toolPanel.setLayout(new BorderLayout());
		toolPanel.add("Center", toolbar);
		add("North", toolPanel);
		toolbar.Enable();

		setupHeaderPanel(pgp);

		// With line wrapping on, the text area needs no horizontal scrollbar.
		textArea = new PBMTextArea("", 20, 72,
			profile.isWrapLines() ? TextArea.SCROLLBARS_VERTICAL_ONLY : TextArea.SCROLLBARS_BOTH);
		watchFocus(textArea);
		// This gives cut, copy, paste and select-all a target before any field has had the focus.
		lastText = textArea;
	}

	/**
	 * Persona (details only), To, Cc, Bcc, Subject, attachments and the options row (details only).
	 */
	private void setupHeaderPanel(boolean pgp) {
		boolean details = profile.isComposeShowDetails();
		headerPanel = new Panel();
		GridBagLayout grid = new GridBagLayout();
		// Column 1, the fields, takes all extra width; labels and buttons keep their preferred
		// width.
		grid.columnWeights = new double[] { 0.0, 10.0, 0.0, 0.0, 0.0 };
		headerPanel.setLayout(grid);
		GridBagConstraints con = new GridBagConstraints();
		boolean autoComplete = profile.isAutoComplete();

		// The choice is filled even when the details row is hidden, because setPersona selects in
		// it.
		personaChoice = new Choice();
		String[] names = profile.getPersonas();
		for (int i = 0; i < names.length; i++) {
			personaChoice.add(names[i]);
		}
		personaChoice.addItemListener(this);
		if (details) {
			addRow(grid, con, 0, rm.getString("persona"), personaChoice, null, null);
		}

		toField = new AddressField(parent, autoComplete);
		toTool = toolButton(toField);
		last15Button = button(rm.getString("last15"));
		addRow(grid, con, 1, rm.getString("to"), toField, toTool, last15Button);

		ccField = new AddressField(parent, autoComplete);
		ccTool = toolButton(ccField);
		addrBookButton = button(rm.getString("address.book"));
		addRow(grid, con, 2, rm.getString("compose.cc"), ccField, ccTool, addrBookButton);

		bccField = new AddressField(parent, autoComplete);
		bccTool = toolButton(bccField);
		addRow(grid, con, 3, rm.getString("compose.bcc"), bccField, bccTool, null);
		// The address book works on To until another address field gets the focus.
		lastAddressField = toField;

		subjectField = new PBMTextField();
		watchFocus(subjectField);
		addRow(grid, con, 4, rm.getString("subject"), subjectField, null, null);

		attachList = new List(2, false);
		attachButton = button(rm.getString("compose.attach"));
		removeButton = button(rm.getString("compose.remove.attach"));
		addRow(grid, con, 5, rm.getString("attachment"), attachList, attachButton, removeButton);

		wordWrapBox = new Checkbox(rm.getString("word.wrap"), profile.isWordWrap());
		// The boxes exist even without PGP or details, because setPersona and buildMessage read
		// their state.
		signBox = new Checkbox(rm.getString("compose.pgp.sign"), false);
		encryptBox = new Checkbox(rm.getString("compose.pgp.encrypt"), false);
		if (details) {
			Panel options = new Panel();
			options.add(wordWrapBox);
			if (pgp) {
				options.add(signBox);
				options.add(encryptBox);
			}
			addRow(grid, con, 6, "", options, null, null);
		}
	}

	private void addRow(GridBagLayout grid, GridBagConstraints con, int row, String text,
			Component field, Component b1, Component b2) {
		Label label = new Label(text, Label.RIGHT);
		headerPanel.add(label);
		jstreet.reset(con);
		con.gridx = 0;
		con.gridy = row;
		con.fill = GridBagConstraints.NONE;
		con.anchor = GridBagConstraints.EAST;
		grid.setConstraints(label, con);

		headerPanel.add(field);
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = row;
		con.fill = GridBagConstraints.HORIZONTAL;
		con.anchor = GridBagConstraints.WEST;
		grid.setConstraints(field, con);

		Component[] extra = { b1, b2 };
		for (int i = 0; i < extra.length; i++) {
			if (extra[i] != null) {
				headerPanel.add(extra[i]);
				jstreet.reset(con);
				// b1 goes in column 2 and b2 in column 3. A null b1 leaves column 2 empty.
				con.gridx = 2 + i;
				con.gridy = row;
				con.fill = GridBagConstraints.HORIZONTAL;
				grid.setConstraints(extra[i], con);
			}
		}
	}

	private Button button(String label) {
		Button b = new Button(label);
		b.addActionListener(this);
		return b;
	}

	/**
	 * The address tool button of a field: hidden until the field holds more than 200 characters
	 * (AddressField then hides itself and shows the button).
	 */
	private Button toolButton(AddressField field) {
		Button b = button(rm.getString("address.tool"));
		b.setVisible(false);
		field.setToolButton(b);
		watchFocus(field);
		return b;
	}

	private void watchFocus(final TextComponent text) {
		text.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				lastText = text;
				if (text instanceof AddressField) {
					lastAddressField = (AddressField) text;
				}
			}
		});
	}

	/**
	 * Lays out the header and text (with the quote pane of a reply), with the splitter positions
	 * of the account.
	 */
	private void layoutWindow() {
		Component body = textArea;
		// quoteArea is set only by prepareReply, so prepare() must run before this.
		if (quoteArea != null) {
			quoteSplit = new SplitterPanel(profile.isQuoteOnRight() ? SplitterPanel.VERTICAL
					: SplitterPanel.HORIZONTAL);
			quoteSplit.add(textArea);
			quoteSplit.add(quoteArea);
			quoteSplit.setSplitterPosition(profile.getQuoteSliderPos());
			body = quoteSplit;
		}
		split = new SplitterPanel(SplitterPanel.HORIZONTAL);
		split.add(headerPanel);
		split.add(body);
		// The position is a percentage of the splitter height (see fitHeader).
		split.setSplitterPosition(profile.isComposeShowDetails() ? profile.getComposeSplitterPos()
				: profile.getComposeSplitterShortPos());
		add("Center", split);
		if (!SystemSettings.getInstance().restoreComposePosition(this)) {
			Dimension size = Gui.sizeToPercentage(0.6, 0.75);
			setSize(size.width, size.height);
			Gui.centerDialog(this, parent);
		}
	}

	/**
	 * Moves the splitter down when the saved position leaves the header rows less than their height.
	 */
	private void fitHeader() {
		int height = split.getSize().height;
		int need = headerPanel.getPreferredSize().height;
		// Before layout the height is 0 and nothing is done. For example, height 400 and position
		// 20 give 80 px; with 120 px needed, the new position is 120*100/400 + 1 = 31. The +1
		// makes up for the division rounding down.
		if (height > 0 && split.getSplitterPosition() * height / 100 < need) {
			split.setSplitterPosition(need * 100 / height + 1);
			Rectangle r = split.getBounds();
			split.setBounds(r.x, r.y, r.width, r.height);
		}
	}

	/*------------------------------------------------------------------ preparing the message */

	/**
	 * Fills the window for its action: the persona's compose preface for a new message, quoting for a
	 * reply or forward, the original body for a bounce, the stored message for an edit.
	 */
	private void prepare() {
		// Set before anything can fail, so a failed prepare is not repeated by a later
		// showWindow().
		prepared = true;
		try {
			// Without a message, every action starts as a new message.
			if (item == null || action == CREATEMSG) {
				// The preface goes only into an empty text, so text that is already set, such as a
				// mailto body, is kept.
				if (persona != null && textArea.getText().length() == 0
						&& persona.getComposePref().trim().length() > 0) {
					setText(OutboxMessage.resolvePreface(persona, (Headers) null,
							persona.getComposePref()) + "\n", false);
				}
			} else if (action == REPLYMSG) {
				prepareReply();
			} else if (action == FORWARDMSG) {
				prepareForward();
			} else if (action == BOUNCEMSG) {
				prepareBounce();
			} else if (action == EDITMSG) {
				loadMessageFile(item.getFile());
				// A folder given by setFolderItem takes precedence over the message's own folder.
				FolderItem folder = folderItem != null ? folderItem : item.getFolder();
				// An outbox message is rewritten in place when sent. A drafts-folder message is
				// deleted once it is sent.
				if (folder != null && folder.isOutbox()) {
					outboxFile = item.getFile();
				} else if (folder != null && folder.isDraft()) {
					draftItem = item;
				}
			}
		} catch (IOException x) {
			log.error("prepare failed for " + item, x);
			new OKDialog(this, rm.getString("file.not.found") + x.getLocalizedMessage());
		}
	}

	private void prepareReply() {
		Headers h = new Headers(item.getFile());
		EMailAddress to = h.getReplyToAddress();
		if (to == null) {
			to = h.getFromAddress();
		}
		toField.setText(to != null ? to.toString() : h.getFrom());
		setSubject(prefixed("Re:", h.getSubject()));
		String msgId = h.getMessageID();
		// The Message-ID is appended to the existing References: "<a@x>" and "<b@x>" give "<a@x>
		// <b@x>". If both are empty, ref becomes "".
		ref = (h.getReferences() + " " + msgId).trim();
		if (msgId.length() > 0) {
			inReplyTo = msgId;
		}
		// The persona the original was sent to answers it.
		EMailAddress[][] lists = { h.getToAddresses(), h.getCCAddresses() };
		for (int l = 0; l < lists.length; l++) {
			for (int i = 0; lists[l] != null && i < lists[l].length; i++) {
				if (setPersona(P_FROMADDR, null, lists[l][i])) {
					// Setting l to lists.length ends the outer loop after the first persona that
					// is applied.
					l = lists.length;
					break;
				}
			}
		}
		String text = readMessageText(item.getFile(), 0);
		StringBuffer body = new StringBuffer();
		if (persona != null && persona.getReplyPref().length() > 0) {
			body.append(OutboxMessage.resolvePreface(persona, h, persona.getReplyPref())).append('\n');
		}
		// Without a persona, the whole original is quoted.
		if (persona == null || persona.isQuoteEverything()) {
			body.append(quoteText(text));
		} else {
			// Parts of the original are quoted from the quote pane.
			quoteArea = new PBMTextArea(text, 10, 72, TextArea.SCROLLBARS_VERTICAL_ONLY);
			quoteArea.setEditable(false);
		}
		setText(body.toString(), false);
	}

	private void prepareForward() {
		Headers h = new Headers(item.getFile());
		setSubject(prefixed("Fwd:", h.getSubject()));
		String text = readMessageText(item.getFile(), profile.isForwardHeaders() ? 2 : 0);
		StringBuffer body = new StringBuffer();
		if (persona != null && persona.getForwardPref().length() > 0) {
			body.append(OutboxMessage.resolvePreface(persona, h, persona.getForwardPref())).append('\n');
		}
		body.append(quoteText(text));
		setText(body.toString(), false);
	}

	/**
	 * A bounce sends the original body unchanged, with its MIME headers, to new addressees.
	 */
	private void prepareBounce() throws IOException {
		Headers h = new Headers();
		byte[] raw = readFile(item.getFile(), h);
		setSubject(h.getSubject());
		bounceHeaders = new Vector();
		// Only these MIME headers are carried over to the bounce.
		String[] tags = { "mime-version:", "content-type:", "content-transfer-encoding:" };
		for (int i = 0; i < tags.length; i++) {
			Headers.Tag tag = h.getTag(tags[i]);
			if (tag != null) {
				bounceHeaders.addElement(tag.getRawHeader());
			}
		}
		// The text is decoded in the platform charset. It is kept read-only and unwrapped so the
		// body goes out unchanged.
		setText(new String(raw), false);
		textArea.setEditable(false);
		wordWrapBox.setState(false);
	}

	private static String prefixed(String prefix, String subject) {
		// The prefix is matched case-insensitively: "re: hi" stays as it is and "hi" becomes "Re:
		// hi". An empty subject gives "Re: ".
		if (subject.regionMatches(true, 0, prefix, 0, prefix.length())) {
			return subject;
		}
		return prefix + " " + subject;
	}

	/**
	 * The decoded text of a received message, with headers at the given PopFileProcedure level.
	 */
	private String readMessageText(File file, int headerState) {
		PopFileProcedure pop = new PopFileProcedure();
		try {
			pop.setHeaderState(headerState);
			pop.setDecode(true);
			pop.readFile(file);
			return pop.getPopText();
		} catch (IOException x) {
			log.error("readMessageText " + file, x);
			return "";
		} finally {
			// The reader is closed on both paths.
			pop.close();
		}
	}

	/**
	 * Quotes text with the persona's quote characters, rewrapped when word wrap is on.
	 */
	private String quoteText(String text) {
		// With word wrap on, the text is unwrapped first and then requoted at the wrap column.
		if (wordWrapBox.getState()) {
			return OutboxMessage.formatQuoteString(OutboxMessage.unformatText(text), persona, wordWrapValue);
		}
		return OutboxMessage.formatQuoteString(text, persona, 0);
	}

	/**
	 * Reads the headers of a message file into h and returns the raw body.
	 */
	private static byte[] readFile(File file, Headers h) throws IOException {
		FileInputStream fin = new FileInputStream(file);
		try {
			MimeInputStream in = new MimeInputStream(fin);
			h.read(in);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] line;
			while ((line = in.readByteLine()) != null) {
				// Every line, the last one too, ends in '\n'.
				body.write(line);
				body.write('\n');
			}
			return body.toByteArray();
		} finally {
			fin.close();
		}
	}

	/**
	 * Loads a message file written by OutboxMessage (outbox, draft, template or auto-save) into the
	 * window: addresses, subject, attachments, persona, sent folder, character set, references and
	 * the decoded text.
	 */
	private void loadMessageFile(File file) throws IOException {
		Headers h = new Headers();
		byte[] raw = readFile(file, h);
		// A Newsgroups header is merged into To as an entry of its own: "a@x" and "n.g" give "a@x,
		// Newsgroups: n.g".
		toField.setText(h.getNewsgroups().length() > 0
				? join(h.getTo(), "Newsgroups: " + h.getNewsgroups()) : h.getTo());
		ccField.setText(h.getCC());
		bccField.setText(h.getBCC());
		setSubject(h.getSubject());
		attachList.removeAll();
		// Attachments are tab-separated, the format buildMessage writes.
		StringTokenizer tok = new StringTokenizer(h.getAttachments(), "\t");
		while (tok.hasMoreTokens()) {
			attachList.add(tok.nextToken());
		}
		if (h.getPersona().length() > 0) {
			setPersona(P_READMSG, h.getPersona(), null);
		}
		if (h.getFileTo().length() > 0) {
			setEncodedSentText(h.getFileTo());
		}
		// If the file names no character set, the current one is kept; when that is null,
		// buildMessage uses the 7-bit default.
		if (h.getCharacterSet().length() > 0 || h.getMimeContentType().length() > 0) {
			charSet = h.getMimeCharacterSet();
		}
		if (h.get("x-encoding-style:").length() > 0) {
			// 0 is UU and 1 is the other style, the values buildMessage checks.
			encoding = h.isUUEncodingStyle() ? 0 : 1;
		}
		// Absent headers give null, so no In-Reply-To header is added on sending.
		ref = h.getReferences().length() > 0 ? h.getReferences() : null;
		inReplyTo = h.getInReplyTo().length() > 0 ? h.getInReplyTo() : null;
		String text;
		if (h.isQuotedPrintable()) {
			// The quoted-printable bytes are decoded first and then translated with the message's
			// character set.
			text = h.getMimeCharacterSet().translateString(decodeQuotedPrintable(raw));
		} else if (h.getTextEncoding().equals("8bit") || h.getContentTransferEncoding().equalsIgnoreCase("8bit")) {
			// OutboxMessage stores 8-bit text as one char per byte, written in the platform charset.
			text = h.getMimeCharacterSet().translateString(new String(raw).getBytes(StandardCharsets.ISO_8859_1));
		} else {
			text = new String(raw);
		}
		setText(text, false);
		// A stored bounce reopens as a bounce, so it is sent as one again.
		if (h.isBounce()) {
			action = BOUNCEMSG;
		}
	}

	private static byte[] decodeQuotedPrintable(byte[] raw) throws IOException {
		try {
			InputStream in = MimeUtility.decode(new ByteArrayInputStream(raw), "quoted-printable");
			return in.readAllBytes();
		} catch (javax.mail.MessagingException x) {
			throw new IOException(x.getMessage(), x);
		}
	}

	private static String join(String list, String more) {
		// If either part is blank, the other is returned untrimmed. "a@x " and " n" give "a@x, n".
		if (list.trim().length() == 0) {
			return more;
		}
		if (more.trim().length() == 0) {
			return list;
		}
		return list.trim() + ", " + more.trim();
	}

	/*------------------------------------------------------------------ events */

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == last15Button) {
			last15();
		} else if (src == addrBookButton) {
			addressBook();
		} else if (src == attachButton) {
			attachFile();
		} else if (src == removeButton) {
			removeAttachment();
		} else if (src == toTool) {
			openAddrTool(toField);
		} else if (src == ccTool) {
			openAddrTool(ccField);
		} else if (src == bccTool) {
			openAddrTool(bccField);
		}
	}

	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == personaChoice && e.getStateChange() == ItemEvent.SELECTED) {
			// P_USERSELECT keeps later lookups from replacing the user's choice.
			setPersona(P_USERSELECT, personaChoice.getSelectedItem(), null);
		}
	}

	public void processWindowEvent(WindowEvent evt) {
		// The superclass does not see the close; closeWindow() decides whether the window goes.
		if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
			closeWindow();
		} else {
			super.processWindowEvent(evt);
		}
	}

	private void openAddrTool(AddressField field) {
		if (addrTool != null && addrTool.active) {
			addrTool.toFront();
			addrTool.requestFocus();
		} else {
			// The field stays read-only while the tool edits it. Only one tool is open at a time.
			field.setEditable(false);
			addrTool = new AddrTool(this, parent, field);
		}
	}

	/*------------------------------------------------------------------ menu commands */

	/** Shows the last-15 list under the To field; the chosen address is added to To. */
	public void last15() {
		// The list pops up under the button when it is visible, else under the To field.
		Component at = last15Button.isShowing() ? (Component) last15Button : toField;
		Point p = at.getLocationOnScreen();
		Point f = getLocationOnScreen();
		// The point is relative to this window. For example, a button at (500, 300) that is 20
		// high, in a window at (100, 100), gives (400, 220).
		toField.getLast15().show(this, new Point(p.x - f.x, p.y - f.y + at.getHeight()));
	}

	/** Opens the address book on the last used address field. */
	public void addressBook() {
		jstreet.getInstance().openAddressBook(lastAddressField);
	}

	/** Attaches a file chosen by the user. */
	public void attachFile() {
		FileDialog fd = new FileDialog(this, rm.getString("compose.attach"), FileDialog.LOAD);
		fd.setVisible(true);
		if (fd.getFile() != null) {
			addAttachment(new File(fd.getDirectory(), fd.getFile()).getPath(), false);
		}
	}

	public void removeAttachment() {
		int index = attachList.getSelectedIndex();
		if (index >= 0) {
			attachList.remove(index);
		}
	}

	/** Toggles PGP signing. */
	public void pgpSign() {
		signBox.setState(!signBox.getState());
	}

	/** Toggles PGP encryption. */
	public void pgpEncrypt() {
		encryptBox.setState(!encryptBox.getState());
	}

	/** The sent folder and character set of this message. */
	public void composeSettings() {
		ComposeSettings settings = ComposeSettings.getInstance(this, jstreet.getAccountDir());
		settings.initValues(this);
		settings.show();
	}

	public void selectAll() {
		lastText.selectAll();
	}

	/** Quotes the selected text of the quote pane (all of it when nothing is selected) at the caret. */
	public void quoteSelection() {
		if (quoteArea != null) {
			String text = quoteArea.getSelectedText();
			// With nothing selected the selection is "", so the whole pane is quoted.
			if (text.length() == 0) {
				text = quoteArea.getText();
			}
			textArea.insert(quoteText(text), textArea.getCaretPosition());
		}
	}

	public void importText() {
		importFile(false);
	}

	public void importQuoted() {
		importFile(true);
	}

	private void importFile(boolean quoted) {
		FileDialog fd = new FileDialog(this, rm.getString("compose.import.text"), FileDialog.LOAD);
		fd.setVisible(true);
		if (fd.getFile() != null) {
			importTextFile(new File(fd.getDirectory(), fd.getFile()), quoted);
		}
	}

	/** Saves the message as a draft (the draft it came from, or a new one named after the subject). */
	public void saveDraft() {
		saveDraftFile();
	}

	private boolean saveDraftFile() {
		try {
			// The first save names the file after the subject; later saves overwrite that same
			// file.
			if (draftFile == null) {
				draftFile = uniqueFile(jstreet.getDraftDir(), jstreet.DRAFTEXT);
			}
			writeFile(draftFile);
			// The draft now holds the contents, so closing no longer asks to save and the
			// auto-save file is dropped.
			savedSnapshot = snapshot();
			deleteAutoSave();
			log.info("draft saved: " + draftFile);
			return true;
		} catch (IOException x) {
			log.error("saveDraft failed", x);
			new OKDialog(this, rm.getString("compose.save.failed") + x.getLocalizedMessage());
			return false;
		}
	}

	/** Lists the drafts and loads the chosen one into this window. */
	public void openDraft() {
		FolderItem drafts = getDraftFolder(parent);
		SelectDraftMessage select = new SelectDraftMessage(this, drafts);
		if (select.getReturn()) {
			try {
				openDraftMessage(new Message(drafts, select.getFilename()));
			} catch (IOException x) {
				log.error("openDraft failed", x);
				new OKDialog(this, rm.getString("file.not.found") + x.getLocalizedMessage());
			}
		}
	}

	/** Saves the message as a template named after the subject. */
	public void saveTemplate() {
		try {
			// Each template save creates a new file, because uniqueFile never returns an existing
			// one.
			writeFile(uniqueFile(getTemplateDir(), jstreet.TEMPLATEEXT));
		} catch (IOException x) {
			log.error("saveTemplate failed", x);
			new OKDialog(this, rm.getString("compose.save.failed") + x.getLocalizedMessage());
		}
	}

	/** Lists the templates and loads the chosen one as a new message. */
	public void openTemplate() {
		File dir = getTemplateDir();
		SelectDraftMessage select = new SelectDraftMessage(this, dir);
		if (select.getReturn()) {
			try {
				loadMessageFile(new File(dir, select.getFilename()));
			} catch (IOException x) {
				log.error("openTemplate failed", x);
				new OKDialog(this, rm.getString("file.not.found") + x.getLocalizedMessage());
			}
		}
	}

	/** Prints the message as it would be sent. */
	public void printMessage() {
		try {
			// Printing uses the addresses as typed, without validation.
			OutboxMessage msg = buildMessage(parseAddresses());
			msg.print = true;
			msg.outbasket = getDraftFolder(parent);
			msg.createMessage();
		} catch (IOException x) {
			log.error("printMessage failed", x);
			new OKDialog(this, rm.getString("compose.save.failed") + x.getLocalizedMessage());
		}
	}

	/*------------------------------------------------------------------ sending */

	public void sendMessageNow() {
		send(true);
	}

	public void sendMessageLater() {
		send(false);
	}

	/**
	 * Checks the addresses, prompts and spelling, then writes the message to the outbox; send now
	 * hands it to the outbound drivers at once. The window closes when the message is written.
	 */
	private void send(boolean now) {
		// The check and the set happen under the lock, so two send commands cannot both proceed,
		// and none runs after the window is done.
		synchronized (saveLock) {
			if (processingSend || done) {
				return;
			}
			processingSend = true;
		}
		try {
			EMailAddress[] addr = getValidatedAddresses();
			if (addr == null) {
				return;
			}
			// A persona from the addressees is applied only when there is none yet, or when the
			// current one ranks below P_ATEND.
			if (personaState < 0 || PERSONA_PRIORITY[personaState] < PERSONA_PRIORITY[P_ATEND]) {
				Persona p = AddressBook.lookupPersona(parent.addrbook, profile, addr);
				if (p != null) {
					setPersona(P_ATEND, p.getName(), null);
				}
			}
			if (!confirmSend() || !checkSpellingBeforeSend()) {
				return;
			}
			OutboxMessage msg = buildMessage(addr);
			msg.sendImmediate = now;
			msg.sendExit = profile.getComposeExit().length() > 0;
			// An edited outbox message replaces its file in its own folder. outboxFile is set only
			// from item, so item is not null here.
			if (outboxFile != null) {
				msg.popfile = outboxFile;
				msg.outbasket = item.getFolder();
			}
			// If writing fails, the draft and the auto-save are kept and the window stays open.
			msg.createMessage();

			// The last-15 list is updated only after the message has been written.
			toField.getLast15().update(Addresses.toString(addr));
			if (draftItem != null) {
				draftItem.delete();
			}
			if (draftFile != null) {
				draftFile.delete();
			}
			deleteAutoSave();
			finish();
		} catch (IOException x) {
			log.error("send failed", x);
			new OKDialog(this, rm.getString("compose.save.failed") + x.getLocalizedMessage());
		} finally {
			// Cleared on every way out, including the early returns, so the user can send again.
			processingSend = false;
		}
	}

	/**
	 * The To, Cc and Bcc addresses, nicknames expanded, each in the mode of its field; null when an
	 * address is refused or none is given.
	 */
	private EMailAddress[] getValidatedAddresses() {
		Vector all = new Vector();
		// Checking stops at the first refused field. Fields before it may already hold their
		// validated text.
		if (!validate(toField, "To:", all) || !validate(ccField, "Cc:", all)
				|| !validate(bccField, "Bcc:", all)) {
			return null;
		}
		if (all.size() == 0) {
			new OKDialog(this, rm.getString("enter.msg.addresses"));
			return null;
		}
		EMailAddress[] addr = new EMailAddress[all.size()];
		all.copyInto(addr);
		return addr;
	}

	private boolean validate(AddressField field, String mode, Vector all) {
		if (field.getText().trim().length() == 0) {
			return true;
		}
		AddressValidation av = new AddressValidation(this, parent);
		if (!av.validateAddresses(mode, field.getText(), true) || !av.isValid()) {
			return false;
		}
		EMailAddress[] addr = av.getValidated();
		for (int i = 0; i < addr.length; i++) {
			// Addresses the validator marks as To get this field's mode (Cc: or Bcc:); the others
			// keep theirs.
			all.addElement(addr[i].isTo() ? addr[i].copy(mode) : addr[i]);
		}
		// The field is rewritten with the validated form, with nicknames expanded.
		field.setText(av.getValidatedAsString());
		return true;
	}

	/**
	 * The addresses as typed, for drafts and printing.
	 */
	private EMailAddress[] parseAddresses() {
		Vector all = new Vector();
		AddressField[] fields = { toField, ccField, bccField };
		String[] modes = { "To:", "Cc:", "Bcc:" };
		for (int f = 0; f < fields.length; f++) {
			EMailAddress[] addr = Addresses.parseAddresses(modes[f], fields[f].getText());
			// A field that parses to null adds nothing.
			for (int i = 0; addr != null && i < addr.length; i++) {
				all.addElement(addr[i]);
			}
		}
		EMailAddress[] addr = new EMailAddress[all.size()];
		all.copyInto(addr);
		return addr;
	}

	/**
	 * The account's prompts for an empty subject or text, and for the persona when the account has
	 * several and neither the user nor the addressees chose one.
	 */
	private boolean confirmSend() {
		if (profile.isPromptSubject() && subjectField.getText().trim().length() == 0
				&& !new YesNoDialog(this, rm.getString("compose.no.subject")).isYes()) {
			return false;
		}
		if (profile.isPromptBody() && textArea.getText().trim().length() == 0
				&& !new YesNoDialog(this, rm.getString("compose.no.body")).isYes()) {
			return false;
		}
		// persona is not null here, so personaState is at least 0 and the index is valid.
		if (profile.isPromptPersona() && persona != null && profile.getPersonas().length > 1
				&& PERSONA_PRIORITY[personaState] < PERSONA_PRIORITY[P_ATEND]
				&& !new YesNoDialog(this, rm.getString("compose.confirm.persona") + persona.getName()).isYes()) {
			return false;
		}
		return true;
	}

	/**
	 * Runs the spelling check before sending when the settings ask for it; false stops the send.
	 */
	private boolean checkSpellingBeforeSend() {
		SpellCheckerSettings settings = SpellCheckerSettings.getInstance();
		if (!settings.getCheckBeforeSend()) {
			return true;
		}
		// Cancel stops the send, No sends without a check, and Yes runs the speller.
		if (!settings.getNoPromptBeforeSend()) {
			YesNoDialog ask = new YesNoDialog(this, rm.getString("compose.spell.before.send"), true);
			if (ask.isCanceled()) {
				return false;
			}
			if (!ask.isYes()) {
				return true;
			}
		}
		return runSpeller(true);
	}

	/**
	 * Builds the OutboxMessage of the window's contents.
	 */
	private OutboxMessage buildMessage(EMailAddress[] addr) {
		OutboxMessage msg = new OutboxMessage(parent, this);
		msg.msgtype = action;
		msg.toaddr = addr;
		msg.persona = persona;
		msg.subject = subjectField.getText();
		msg.body = textArea.getText();
		msg.folder = encodedSentText;
		msg.charSet = charSet != null ? charSet : CharacterSets.getDefault7bit();
		msg.wordwrap = wordWrapBox.getState();
		msg.wordWrapValue = wordWrapValue;
		// The persona's multiple-addressing setting takes precedence over the account's.
		msg.addrapproach = persona != null ? persona.getMultipleAddressing() : profile.getMultipleAddressing();
		msg.bounce = action == BOUNCEMSG;
		msg.pgpSign = signBox.getState();
		msg.pgpEncrypt = encryptBox.getState();
		msg.ref = ref;
		msg.tagline = pickTagline();
		if (attachList.getItemCount() > 0) {
			StringBuffer att = new StringBuffer();
			for (int i = 0; i < attachList.getItemCount(); i++) {
				// The list is tab-separated, the form loadMessageFile reads back.
				if (i > 0) {
					att.append('\t');
				}
				att.append(attachList.getItem(i));
			}
			msg.attachments = att.toString();
		}
		// UUencoded messages carry 8-bit text only where the account permits it.
		msg.encoding = encoding;
		// For example, encoding 0 (UU) with 8-bit characters in the body is sent as 1 unless the
		// account makes the exception.
		if (encoding == 0 && !profile.isExceptUUEncode() && OutboxMessage.highAsciiChars(msg.body)) {
			msg.encoding = 1;
		}
		if (inReplyTo != null) {
			msg.addHeader("In-Reply-To: " + inReplyTo);
		}
		if (bounceHeaders != null) {
			for (int i = 0; i < bounceHeaders.size(); i++) {
				msg.addHeader((String) bounceHeaders.elementAt(i));
			}
		}
		if (persona != null) {
			// The persona's X-headers are one per line.
			StringTokenizer tok = new StringTokenizer(persona.getXHeaders(), "\n");
			while (tok.hasMoreTokens()) {
				msg.addHeader(tok.nextToken());
			}
		}
		return msg;
	}

	/** A random line of the persona's tagline file, or null. */
	private String pickTagline() {
		if (persona == null || persona.getTaglineFilename().trim().length() == 0) {
			return null;
		}
		try {
			Vector lines = new Vector();
			// Read as ISO-8859-1, so any byte decodes. Lines are trimmed and blank lines skipped.
			for (String line : Files.readAllLines(new File(persona.getTaglineFilename().trim()).toPath(),
					StandardCharsets.ISO_8859_1)) {
				if (line.trim().length() > 0) {
					lines.addElement(line.trim());
				}
			}
			// A new Random is created on every call.
			return lines.size() == 0 ? null : (String) lines.elementAt(new Random().nextInt(lines.size()));
		} catch (IOException x) {
			log.error("tagline file " + persona.getTaglineFilename(), x);
			return null;
		}
	}

	/**
	 * Writes the window's contents, without signature, to a draft, template or auto-save file.
	 */
	private void writeFile(File file) throws IOException {
		OutboxMessage msg = buildMessage(parseAddresses());
		// Drafts and auto-saves are written unwrapped, unsigned, unencrypted and without a
		// tagline, so reopening gives back the text as typed.
		msg.msgtype = EDITMSG;
		msg.draft = true;
		msg.popfile = file;
		msg.outbasket = getDraftFolder(parent);
		msg.wordwrap = false;
		msg.pgpSign = false;
		msg.pgpEncrypt = false;
		msg.tagline = null;
		msg.createMessage();
	}

	/**
	 * A file in dir named after the subject, with the given extension, that does not exist yet.
	 */
	private File uniqueFile(File dir, String ext) {
		// Only letters, digits, space, '_' and '-' are kept: "Re: Q3 plan!" gives "Re Q3 plan".
		// The name is cut to 40 characters; an empty result becomes "message".
		String name = subjectField.getText().replaceAll("[^A-Za-z0-9 _-]", "").trim();
		if (name.length() > 40) {
			name = name.substring(0, 40).trim();
		}
		if (name.length() == 0) {
			name = "message";
		}
		File file = new File(dir, name + "." + ext);
		// On a clash "name 2.ext", "name 3.ext" and so on are tried.
		for (int i = 2; file.exists(); i++) {
			file = new File(dir, name + " " + i + "." + ext);
		}
		return file;
	}

	private static File getTemplateDir() {
		File dir = new File(jstreet.getAccountDir(), jstreet.TEMPLATES);
		// The folder is created on first use; the result of mkdirs is not checked.
		dir.mkdirs();
		return dir;
	}

	/**
	 * The drafts folder of the current account: the folder list's node, or a folder item of its own
	 * when the folder list is not loaded.
	 */
	public static FolderItem getDraftFolder(MailerFrame frame) {
		FolderItem drafts = null;
		if (MailerFrame.folderlist != null) {
			drafts = MailerFrame.folderlist.findLeaf(jstreet.getDraftDir());
		}
		if (drafts == null) {
			drafts = new FolderItem(frame, jstreet.getAccountDir(), jstreet.DRAFTS);
		}
		return drafts;
	}

	/*------------------------------------------------------------------ auto-save and closing */

	/**
	 * The auto-save files of the current account (in its drafts folder).
	 */
	public static File[] getAutoSaveFiles() {
		// Matches the base name and its numbered variants. A missing or unreadable folder gives an
		// empty array.
		File[] files = jstreet.getDraftDir().listFiles((dir, name) -> name.startsWith(jstreet.AUTOSAVEFILE));
		return files != null ? files : new File[0];
	}

	/**
	 * Writes the window to its auto-save file (created on first use) and records the number of
	 * auto-save files in the account settings.
	 */
	private void autoSave() throws IOException {
		synchronized (saveLock) {
			if (autoSaveFile == null) {
				File dir = jstreet.getDraftDir();
				File file = new File(dir, jstreet.AUTOSAVEFILE);
				// createNewFile claims a name atomically, so two windows never share an auto-save
				// file: the base name first, then base1, base2 and so on.
				for (int i = 1; !file.createNewFile(); i++) {
					file = new File(dir, jstreet.AUTOSAVEFILE + i);
				}
				autoSaveFile = file;
			}
			autoSavedSnapshot = snapshot();
			writeFile(autoSaveFile);
			// The count is recorded after every write.
			profile.setAutoSaveCount(getAutoSaveFiles().length);
		}
	}

	private void deleteAutoSave() {
		synchronized (saveLock) {
			if (autoSaveFile != null) {
				autoSaveFile.delete();
				autoSaveFile = null;
				profile.setAutoSaveCount(getAutoSaveFiles().length);
			}
		}
	}

	/** Everything the user can change, to tell whether the message changed since it was saved. */
	private String snapshot() {
		StringBuffer buf = new StringBuffer();
		// The '\0' separators make moving text between fields count as a change. Persona, options
		// and settings are not part of the snapshot, so changing them alone does not mark the
		// message changed.
		buf.append(toField.getText()).append('\0').append(ccField.getText()).append('\0')
			.append(bccField.getText()).append('\0').append(subjectField.getText()).append('\0')
			.append(textArea.getText());
		for (int i = 0; i < attachList.getItemCount(); i++) {
			buf.append('\0').append(attachList.getItem(i));
		}
		return buf.toString();
	}

	private boolean isChanged() {
		return !snapshot().equals(savedSnapshot);
	}

	/**
	 * Closes the window; a changed message may first be saved as a draft. Cancelling the question
	 * keeps the window open (isDone stays false).
	 */
	public void closeWindow() {
		// A close after finish() does nothing.
		if (done) {
			return;
		}
		if (isChanged()) {
			YesNoDialog ask = new YesNoDialog(this, rm.getString("compose.save.changes"), true);
			// Cancel, or Yes with a failed save, keeps the window open. No discards the changes.
			if (ask.isCanceled() || (ask.isYes() && !saveDraftFile())) {
				return;
			}
		}
		// Any close that gets past the question drops the auto-save file.
		deleteAutoSave();
		finish();
	}

	/**
	 * Closes the window at program shutdown or account switch; a changed message is kept in its
	 * auto-save file and reopened later by the composer.
	 */
	public void shutdown() {
		if (done) {
			return;
		}
		try {
			// A message that is unchanged since its last save leaves no auto-save file, so nothing
			// is reopened for it.
			if (isChanged()) {
				autoSave();
			} else {
				deleteAutoSave();
			}
		} catch (IOException x) {
			log.error("auto-save at shutdown failed", x);
		}
		finish();
	}

	private void finish() {
		// Cancelled first, so no auto-save starts after the window is gone.
		if (autoSaveTimer != null) {
			autoSaveTimer.cancel();
		}
		// Positions are stored only for a window that is showing, so a window never shown leaves
		// the stored values alone.
		if (isShowing()) {
			SystemSettings.getInstance().storeComposePosition(this);
			if (split != null) {
				// Stored under the same key, details or short, that layoutWindow reads.
				if (profile.isComposeShowDetails()) {
					profile.setComposeSplitterPercentage(split.getSplitterPosition());
				} else {
					profile.setComposeSplitterShortPercentage(split.getSplitterPosition());
				}
			}
			if (quoteSplit != null) {
				profile.setQuoteSliderPercentage(quoteSplit.getSplitterPosition());
			}
		}
		if (addrTool != null && addrTool.active) {
			addrTool.dispose();
		}
		dispose();
		// Set after dispose, so waiters see a closed window.
		setDone(true);
	}

	/*------------------------------------------------------------------ ICompose */

	public void addAddress(String name) {
		appendAddress(toField, name);
	}

	public void addAddress(EMailAddress address) {
		// Cc first, then Bcc; anything else goes to To.
		AddressField field = address.isCc() ? ccField : address.isBcc() ? bccField : toField;
		appendAddress(field, address.toString());
	}

	private static void appendAddress(AddressField field, String address) {
		String text = field.getText().trim();
		if (text.length() == 0) {
			field.setText(address);
		} else {
			// "a@x," plus "b@y" gives "a@x, b@y", and so does "a@x".
			field.setText(text + (text.endsWith(",") ? " " : ", ") + address);
		}
	}

	/** Sets the Cc field (mailto). */
	public void setCcText(String text) {
		ccField.setText(text);
	}

	/** Sets the Bcc field (mailto). */
	public void setBccText(String text) {
		bccField.setText(text);
	}

	public CharacterSet getCharSet() {
		return charSet;
	}

	public void setCharSet(CharacterSet charSet) {
		this.charSet = charSet;
	}

	public String getEncodedSentText() {
		return encodedSentText;
	}

	public void setEncodedSentText(String txt) {
		encodedSentText = txt == null ? "" : txt;
		// Any call, even one with the persona's own folder, keeps later personas from replacing
		// the folder.
		sentFolderChanged = true;
	}

	public Frame getFrame() {
		return this;
	}

	public Object getDoneSemaphore() {
		return doneSem;
	}

	/**
	 * Applies a persona unless one was set with a higher state (a user's choice is never overridden
	 * by a lookup). The persona is found by name, else for P_INIT the default persona, else by the
	 * email address (the persona with that From address, or for P_ATEND the persona of that
	 * addressee in the address books). P_SHOWWIN only refreshes the title.
	 *
	 * @return whether the persona was applied
	 */
	public boolean setPersona(int intended, String personaName, EMailAddress emailAddress) {
		// P_SHOWWIN changes neither the persona nor its state.
		if (intended == P_SHOWWIN) {
			updateTitle();
			return persona != null;
		}
		// An equal priority replaces the persona; a lower one is refused.
		if (personaState >= 0 && PERSONA_PRIORITY[intended] < PERSONA_PRIORITY[personaState]) {
			return false;
		}
		Persona p = null;
		// A name takes precedence over the address.
		if (personaName != null && personaName.length() > 0) {
			p = Persona.getPersona(profile, personaName);
		} else if (intended == P_INIT) {
			p = Persona.getDefaultPersona(profile);
		} else if (emailAddress != null) {
			if (intended == P_ATEND) {
				p = AddressBook.lookupPersona(parent.addrbook, profile, new EMailAddress[] { emailAddress });
			} else {
				p = Persona.lookupPersona(profile, emailAddress);
			}
		}
		if (p == null) {
			return false;
		}
		persona = p;
		personaState = intended;
		// A programmatic select raises no item event, so itemStateChanged does not apply the
		// persona again.
		personaChoice.select(p.getName());
		if (!sentFolderChanged) {
			encodedSentText = p.getFolder();
		}
		// Every persona that is applied resets signing and encryption to its own defaults.
		signBox.setState(p.isSignMail());
		encryptBox.setState(p.isEncryptMail());
		updateTitle();
		return true;
	}

	private void updateTitle() {
		StringBuffer title = new StringBuffer(rm.getString("compose"));
		if (persona != null) {
			title.append(" [").append(persona.getName()).append(']');
		}
		if (subjectField.getText().length() > 0) {
			title.append(" - ").append(subjectField.getText());
		}
		setTitle(title.toString());
	}

	public PBMTextArea getTextArea() {
		return textArea;
	}

	/**
	 * Sets the text; with bBind the text is bound to the end of the existing text instead.
	 */
	public void setText(String text, boolean bBind) {
		if (bBind) {
			textArea.append(text);
		} else {
			textArea.setText(text);
			// Replaced text starts with the caret at the top; appended text leaves the caret
			// alone.
			textArea.setCaretPosition(0);
		}
	}

	public PBMTextField getSubject() {
		return subjectField;
	}

	public void setSubject(String txt) {
		subjectField.setText(txt == null ? "" : txt);
		updateTitle();
	}

	/**
	 * Adds an attachment. A text file is sent as text when the account says so, or when the user
	 * agrees (ask-attach mode); forceSecondary always sends the file as a binary attachment.
	 */
	public void addAttachment(String path, boolean forceSecondary) {
		File file = new File(path);
		boolean text = false;
		// forceSecondary skips both the test and the question.
		if (!forceSecondary && isTextFile(file)) {
			if (profile.askAttachMode()) {
				text = new YesNoDialog(this, rm.getString("compose.attach.as.text") + file.getName()).isYes();
			} else {
				text = profile.isTextAttachment();
			}
		}
		// The suffix marks a text attachment, both in the list and in the stored tab-separated
		// list.
		attachList.add(text ? path + Headers.TEXT_X_ATTACHMENT : path);
	}

	/** A file whose first 512 bytes hold no control characters other than tab, CR, LF and FF. */
	private static boolean isTextFile(File file) {
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[512];
			// The read may return fewer than 512 bytes. An empty file gives -1, skips the loop and
			// counts as not text.
			int n = in.read(buf);
			for (int i = 0; i < n; i++) {
				int c = buf[i] & 0xff;
				// Bytes of 128 and above count as text; ESC (0x1B) makes the file binary.
				if (c < 32 && c != '\t' && c != '\n' && c != '\r' && c != '\f') {
					return false;
				}
			}
			return n > 0;
		} catch (IOException x) {
			return false;
		}
	}

	public void copy() {
		String text = lastText.getSelectedText();
		if (text.length() > 0) {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
		}
	}

	public void cut() {
		if (lastText.isEditable() && lastText.getSelectedText().length() > 0) {
			copy();
			replaceSelection("");
		}
	}

	public void paste() {
		if (!lastText.isEditable()) {
			return;
		}
		try {
			// Clipboard content that is not a string throws; nothing is pasted and the failure is
			// logged at debug level.
			String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			replaceSelection(text);
		} catch (Exception x) {
			log.debug("nothing to paste: " + x);
		}
	}

	private void replaceSelection(String text) {
		int start = lastText.getSelectionStart();
		int end = lastText.getSelectionEnd();
		String old = lastText.getText();
		// The whole text is rebuilt: "abcd" with 1..3 selected and "XY" pasted gives "aXYd" with
		// the caret at 3.
		lastText.setText(old.substring(0, start) + text + old.substring(end));
		lastText.setCaretPosition(start + text.length());
	}

	/**
	 * The interactive spelling check of the text (and of the subject when set).
	 */
	public void spell() {
		runSpeller(false);
	}

	/**
	 * Runs the SyreVo checker when enabled, else the external speller made by reflection with this
	 * window as first argument. Before sending, a SyreVo check that finds errors opens the checker and
	 * stops the send; an external check stops it when the user cancels.
	 *
	 * @return false when sending must stop
	 */
	private boolean runSpeller(boolean beforeSend) {
		SpellCheckerSettings settings = SpellCheckerSettings.getInstance();
		// Reset so a stop from an earlier run does not carry over; the speller sets it through
		// stopSpellChecking().
		spellStopped = false;
		try {
			if (settings.getSyreVoEnabled()) {
				SyreVoToolkit tk = getSyreVo();
				if (tk == null) {
					new OKDialog(this, rm.getString("spell.check.notfound"));
					// Without a dictionary the user is told, and sending continues.
					return true;
				}
				// Before sending, a raw check that finds nothing (null) lets the send go on
				// without opening the checker.
				if (beforeSend) {
					tk.initRawCheck(textArea.getText());
					if (tk.rawCheck() == null) {
						spellCheckComplete(0);
						return true;
					}
				}
				// Otherwise the interactive check opens. Before sending, the send is stopped so
				// the user sends again after correcting.
				tk.goodCheck(textArea);
				if (beforeSend) {
					new OKDialog(this, rm.getString("compose.spell.errors"));
					return false;
				}
				return true;
			}
			String name = settings.getExternalSpeller().trim();
			if (name.length() == 0) {
				name = DEFAULT_SPELLER;
			}
			// The class must have the constructors (Compose, TextField) and (Compose, TextArea,
			// String); constructing it runs the check.
			Class speller = Class.forName(name);
			if (settings.getCheckSubject()) {
				speller.getConstructor(Compose.class, TextField.class).newInstance(this, subjectField);
			}
			// A stop during the subject check skips the text.
			if (!spellStopped) {
				String quote = persona != null ? persona.getQuoteChars() : "> ";
				// The quote characters are trimmed: "> " becomes ">".
				speller.getConstructor(Compose.class, TextArea.class, String.class)
					.newInstance(this, textArea, quote.trim());
			}
			return !spellStopped;
		} catch (InvocationTargetException x) {
			log.error("spell check failed", x.getCause());
			new OKDialog(this, rm.getString("spell.check.failed") + x.getCause());
		} catch (Exception | LinkageError x) {
			log.error("spell check failed", x);
			new OKDialog(this, rm.getString("spell.check.notfound") + " " + x);
		}
		// A speller that fails or cannot be loaded does not stop the send.
		return true;
	}

	/**
	 * The SyreVo toolkit; its index is built from dict.txt in the working directory when missing.
	 * Null when there is neither an index nor a dictionary.
	 */
	private SyreVoToolkit getSyreVo() {
		if (syreVo == null) {
			syreVo = new SyreVoToolkit();
		}
		if (!syreVo.isToolkitReady()) {
			// dict.txt is looked up relative to the working directory.
			if (!new File("dict.txt").exists()) {
				return null;
			}
			syreVo.buildIndex();
		}
		return syreVo;
	}

	public PBMTextField getToField() {
		return toField;
	}

	/**
	 * Inserts a text file at the caret, quoted when b is set.
	 *
	 * @return false when the file cannot be read
	 */
	public boolean importTextFile(File ptr, boolean b) {
		try {
			// Decoded in the platform charset.
			String text = new String(Files.readAllBytes(ptr.toPath()));
			textArea.insert(b ? quoteText(text) : text, textArea.getCaretPosition());
			return true;
		} catch (IOException x) {
			log.error("importTextFile " + ptr, x);
			new OKDialog(this, rm.getString("file.not.found") + ptr);
			return false;
		}
	}

	public boolean isDone() {
		return done;
	}

	/**
	 * Loads an auto-saved message into this window, which keeps that file as its own auto-save file.
	 *
	 * @return false when the file cannot be read
	 */
	public boolean autoSaveMessage(Message msg) {
		try {
			loadMessageFile(msg.getFile());
			// Later auto-saves overwrite this file, and deleteAutoSave removes it.
			autoSaveFile = msg.getFile();
			// savedSnapshot is not updated, so closing a recovered message still asks to save it.
			autoSavedSnapshot = snapshot();
			// Keeps showWindow() from running prepare() over the loaded contents.
			prepared = true;
			return true;
		} catch (IOException x) {
			log.error("autoSaveMessage " + msg.getFile(), x);
			return false;
		}
	}

	public int getAction() {
		return action;
	}

	public void setAction(int newval) {
		action = newval;
	}

	/**
	 * Prepares the contents for the action (once) and shows the window; from then on it is
	 * auto-saved every minute while it changes.
	 */
	public void showWindow() {
		// Laid out on the event thread only: SplitterPanel.setBounds is synchronized, so a layout
		// from the -mailto or hand-over thread deadlocks with the event thread's AWT tree lock.
		if (!EventQueue.isDispatchThread()) {
			try {
				// The calling thread waits until the window is shown.
				EventQueue.invokeAndWait(this::showWindow);
			} catch (InterruptedException | InvocationTargetException x) {
				log.error("showWindow failed", x);
			}
			return;
		}
		// The snapshots are taken after prepare(), so an untouched reply counts as unchanged and
		// is not auto-saved.
		if (!prepared) {
			prepare();
			savedSnapshot = snapshot();
			autoSavedSnapshot = savedSnapshot;
		}
		// split is set only by layoutWindow(), so a second call only brings the window to the
		// front.
		if (split != null) {
			toFront();
			return;
		}
		layoutWindow();
		updateTitle();
		show();
		// after the fonts that show() queued on the event thread
		EventQueue.invokeLater(this::fitHeader);
		toFront();
		(toField.getText().length() == 0 ? (Component) toField : textArea).requestFocus();
		// A daemon timer, so it does not keep the program running. The first check comes one
		// interval after showing.
		autoSaveTimer = new Timer("Compose auto-save", true);
		autoSaveTimer.schedule(new TimerTask() {
			public void run() {
				// Skipped during a send and after the window is done.
				if (!done && !processingSend && !snapshot().equals(autoSavedSnapshot)) {
					try {
						autoSave();
					} catch (IOException x) {
						log.error("auto-save failed", x);
					}
				}
			}
		}, AUTOSAVE_INTERVAL, AUTOSAVE_INTERVAL);
	}

	/**
	 * Loads a draft into this window; it is replaced when the draft is saved again and deleted when
	 * the message is sent.
	 */
	public void openDraftMessage(Message msg) throws IOException {
		// A draft reopens as a new message.
		action = CREATEMSG;
		loadMessageFile(msg.getFile());
		// Saves then overwrite this draft, and sending deletes it.
		draftFile = msg.getFile();
		savedSnapshot = snapshot();
		prepared = true;
	}

	public Message getItem() {
		return item;
	}

	public void setFolderItem(FolderItem item) {
		folderItem = item;
	}

	public void setItem(Message message) {
		item = message;
	}

	/**
	 * Sets the text from a stream (read in the platform charset).
	 */
	public void setContent(InputStream data) throws IOException {
		// Decoded in the platform charset.
		setText(new String(data.readAllBytes()), false);
	}

	/**
	 * Marks the window done and wakes whoever waits on the done semaphore (batch mailto).
	 */
	public void setDone(boolean b) {
		done = b;
		// Waiters are woken only when the window becomes done.
		if (b) {
			synchronized (doneSem) {
				doneSem.notifyAll();
			}
		}
	}

	public boolean isProcessingSend() {
		return processingSend;
	}

	public void stopSpellChecking() {
		spellStopped = true;
		if (syreVo != null) {
			syreVo.setStopped(true);
		}
	}

	/**
	 * The speller reports the number of misspelt words it found; it is logged.
	 */
	public void spellCheckComplete(int incorrectWords) {
		log.info("spelling check complete, " + incorrectWords + " incorrect words");
	}
}
