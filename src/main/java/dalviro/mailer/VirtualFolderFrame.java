/*
 * Collects a folder scope and a set of ticked criteria, then either filters an existing results
 * window again or opens a new one over the chosen folders. The constructor builds the folder panel
 * only when not searching, so choice and folderList stay null in search mode, and search() returns
 * before it reaches them. folderPanel() restores the stored choice and list selection from the
 * account settings, and search() writes them back. The window position is restored and stored
 * under one of two settings keys, chosen by the mode.
 */
package dalviro.mailer;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.font.FontManager;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMFrame;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.SystemSettings;
import org.dratedor.virtual.BodyFilter;
import org.dratedor.virtual.ColorCodeFilter;
import org.dratedor.virtual.DateRangeFilter;
import org.dratedor.virtual.HasStickyNoteFilter;
import org.dratedor.virtual.HeaderFilter;
import org.dratedor.virtual.IsFromFilter;
import org.dratedor.virtual.IsLargerFilter;
import org.dratedor.virtual.SelectFilters;
import org.dratedor.virtual.VirtualFilter;

/**
 * The window that sets up a virtual folder: the folders to search (the current one, all, or the
 * ones selected in a list, remembered in the account settings) and the criteria a message must
 * all meet. Search opens a new virtual folder window over the chosen folders; opened from a
 * results window it searches those results again instead (and shows no folder choice).
 */
public class VirtualFolderFrame extends PBMFrame implements ActionListener, ItemListener {
	private static Logger log = Logger.getLogger(VirtualFolderFrame.class.getName());

	private static final ResourceManager rm = ResourceManager.current();

	/** Folder choices, as stored in the account settings. */
	private static final int CURRENT = 0;
	private static final int ALL = 1;
	private static final int SELECTED = 2;
	/**
	 * The array index of each key is the value stored with setVFolderChoice, so this order must
	 * match CURRENT, ALL and SELECTED.
	 */
	private static final String[] CHOICE_KEYS = { "vf.current.folder", "vf.all.folders", "vf.selected.folders" };

	private MailerFrame parent;
	/**
	 * When true, search() casts parent to VirtualFolderList.
	 */
	private boolean searching;
	/** The folders of the tree, in tree order, below the account. */
	private Vector<FolderItem> folders = new Vector<FolderItem>();
	private Checkbox[] choice = new Checkbox[CHOICE_KEYS.length];
	private List folderList;
	/**
	 * use[i] is the tick box of filters[i], so the two arrays share their indexes.
	 */
	private VirtualFilter[] filters = { new HeaderFilter(), new BodyFilter(), new IsFromFilter(),
		new ColorCodeFilter(), new DateRangeFilter(), new HasStickyNoteFilter(), new IsLargerFilter() };
	private Checkbox[] use = new Checkbox[filters.length];
	private Button searchButton;
	private Button clearButton;
	private Button cancelButton;

	/**
	 * @param parent the main window, or the results window (a VirtualFolderList) to search again
	 * @param searching true when opened from a results window
	 */
	public VirtualFolderFrame(MailerFrame parent, boolean searching) {
		super(rm.getString(searching ? "search.res" : "vf.results"), FontManager.DIALOG);
		this.parent = parent;
		this.searching = searching;
		setLayout(new BorderLayout());
		// Without this panel the choice boxes and folder list are never created, and
		// itemStateChanged gets no events.
		if (!searching) {
			add(folderPanel(), BorderLayout.NORTH);
		}
		add(criteriaPanel(), BorderLayout.CENTER);

		Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
		searchButton = new Button(rm.getString("search"));
		clearButton = new Button(rm.getString("clear"));
		cancelButton = new Button(rm.getString("cancel"));
		buttons.add(searchButton);
		buttons.add(clearButton);
		buttons.add(cancelButton);
		searchButton.addActionListener(this);
		clearButton.addActionListener(this);
		cancelButton.addActionListener(this);
		add(buttons, BorderLayout.SOUTH);

		SystemSettings settings = SystemSettings.getInstance();
		// Each mode has its own stored position; when none is restored, the window is packed and
		// centred on the parent.
		boolean restored = searching ? settings.restoreVFolderFrame2Position(this)
			: settings.restoreVFolderFramePosition(this);
		if (!restored) {
			pack();
			Gui.centerDialog(this, parent);
		}
	}

	private Panel folderPanel() {
		Panel p = new Panel(new BorderLayout());
		Panel choices = new Panel(new GridLayout(0, 1));
		choices.add(new Label(rm.getString("vf.search.in")));
		AccountSettings profile = MailerFrame.profile;
		// A stored value outside 0..2, say 5, matches no i, so no box starts checked and the check
		// below falls back to the current folder.
		int stored = profile.getVFolderChoice();
		CheckboxGroup group = new CheckboxGroup();
		for (int i = 0; i < choice.length; i++) {
			choice[i] = new Checkbox(rm.getString(CHOICE_KEYS[i]), group, i == stored);
			choice[i].addItemListener(this);
			choices.add(choice[i]);
		}
		if (group.getSelectedCheckbox() == null) {
			group.setSelectedCheckbox(choice[CURRENT]);
		}
		p.add(choices, BorderLayout.WEST);

		folderList = new List(6, true);
		FolderItem root = MailerFrame.folderlist.getRootNode();
		// The root itself is skipped, so row i of folderList is always folders element i;
		// getSelectedFolders relies on this alignment.
		for (FolderItem f = root == null ? null : root.getNextOne(); f != null; f = f.getNextOne()) {
			folders.addElement(f);
			folderList.add(f.getPathName());
		}
		int[] selected = profile.getSelectedFolders();
		// Stored indexes that no longer fit the list are ignored, e.g. index 9 when only 6 folders
		// exist.
		for (int i = 0; i < selected.length; i++) {
			if (selected[i] >= 0 && selected[i] < folders.size()) {
				folderList.select(selected[i]);
			}
		}
		// The list can only be used while "selected folders" is checked; itemStateChanged keeps
		// this in step.
		folderList.setEnabled(choice[SELECTED].getState());
		p.add(folderList, BorderLayout.CENTER);
		return p;
	}

	private Panel criteriaPanel() {
		Panel p = new Panel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new java.awt.Insets(2, 4, 2, 4);
		for (int i = 0; i < filters.length; i++) {
			use[i] = new Checkbox(rm.getString(filters[i].getDescriptionID()));
			Panel editor = new Panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			filters[i].editFilter(editor);
			// The editors start at the defaults, the date range at today.
			filters[i].clear();
			c.gridy = i;
			c.gridx = 0;
			c.weightx = 0.0;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.fill = GridBagConstraints.NONE;
			p.add(use[i], c);
			c.gridx = 1;
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			p.add(editor, c);
		}
		return p;
	}

	public void itemStateChanged(ItemEvent e) {
		folderList.setEnabled(choice[SELECTED].getState());
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == searchButton) {
			search();
		} else if (e.getSource() == clearButton) {
			// Clear resets every editor and untick box but leaves the folder choice as it is.
			for (int i = 0; i < filters.length; i++) {
				filters[i].clear();
				use[i].setState(false);
			}
		} else if (e.getSource() == cancelButton) {
			close();
		}
	}

	protected void processWindowEvent(WindowEvent e) {
		// Closing also stores the position, through close().
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			close();
		}
	}

	/**
	 * Builds the criteria of the ticked boxes and starts the search.
	 */
	private void search() {
		Vector<VirtualFilter> chosen = new Vector<VirtualFilter>();
		// Only the ticked filters go into the SelectFilters; the same filter objects that the
		// editors show are passed on.
		for (int i = 0; i < filters.length; i++) {
			if (use[i].getState()) {
				chosen.addElement(filters[i]);
			}
		}
		SelectFilters sf = new SelectFilters(chosen.toArray(new VirtualFilter[chosen.size()]));
		// In search mode the results window takes the new criteria and reloads; the folder
		// settings are not saved.
		if (searching) {
			VirtualFolderList results = (VirtualFolderList)parent;
			results.setFilters(sf);
			close();
			results.load(true);
			return;
		}
		FolderItem[] selected = getSelectedFolders();
		// Nothing to search, for example "selected folders" with no row selected or no current
		// folder; the window stays open.
		if (selected.length == 0) {
			new OKDialog(this, rm.getString("vf.no.folders"));
			return;
		}
		AccountSettings profile = MailerFrame.profile;
		// The CheckboxGroup leaves at most one box checked, and its index is what gets stored.
		for (int i = 0; i < choice.length; i++) {
			if (choice[i].getState()) {
				profile.setVFolderChoice(i);
			}
		}
		// The list selection is saved whatever the choice, so it is still there when "selected
		// folders" is picked later.
		profile.setSelectedFolders(folderList.getSelectedIndexes());
		profile.save();
		if (log.isDebugEnabled()) {
			log.debug("searching " + selected.length + " folders with " + chosen.size() + " criteria");
		}
		// This window is disposed before the results window is registered, shown and loaded.
		close();
		VirtualFolderList v = new VirtualFolderList(parent, sf, selected);
		jstreet.getInstance().addVFolder(v);
		v.show();
		v.load(false);
	}

	private FolderItem[] getSelectedFolders() {
		// All returns every folder below the root; Selected maps the list rows through the aligned
		// folders vector; otherwise the current folder, or an empty array when there is none.
		if (choice[ALL].getState()) {
			return folders.toArray(new FolderItem[folders.size()]);
		}
		if (choice[SELECTED].getState()) {
			int[] indexes = folderList.getSelectedIndexes();
			FolderItem[] res = new FolderItem[indexes.length];
			for (int i = 0; i < indexes.length; i++) {
				res[i] = folders.elementAt(indexes[i]);
			}
			return res;
		}
		FolderItem current = MailerFrame.folderlist.getCurrent();
		return current == null ? new FolderItem[0] : new FolderItem[] { current };
	}

	/**
	 * Stores the position under the same mode key that the constructor restored from.
	 */
	private void close() {
		SystemSettings settings = SystemSettings.getInstance();
		if (searching) {
			settings.storeVFolderFrame2Position(this);
		} else {
			settings.storeVFolderFramePosition(this);
		}
		dispose();
	}
}
