/*
 * Holds the current account's filters in run order and the dialog that edits that list. load()
 * fills the filters vector from the account's Profile file, and save() writes it back;
 * FilterExecute reads the list through getFilters(). The dialog's buttons add, edit, remove and
 * reorder entries of the vector directly. The nested FilterFrame editor writes its settings into
 * the Filter object itself when OK is pressed. Because every edit changes live objects, Cancel in
 * the list dialog undoes them only by reloading the file, and OK makes them permanent by saving.
 */
package dalviro.mailer;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.dialogs.PersistentDialog;
import org.dratedor.dialogs.StandardDialog;
import org.dratedor.gui.Gui;
import org.dratedor.gui.TextFieldInt;
import org.dratedor.util.Profile;
import org.dratedor.util.SystemSettings;

/**
 * The mail filters of the current account, in the order they run, and the dialog that lists them
 * (Tools > Filters). Filters are added and changed in the filter editor, removed, and moved up or
 * down; OK saves the list and Cancel drops the changes. The filters are kept in the account's
 * Filter.Definitions, a Profile file with one section per filter ("Filter.0", "Filter.1", ...)
 * and their number under "FilterList". A new list is made, and loaded, on every account change.
 */
public class FilterList extends StandardDialog {
	private static Logger log = Logger.getLogger(FilterList.class.getName());

	/** The filter file in the account directory. */
	static final String FILTER_FILE = "Filter.Definitions";
	/**
	 * Holds only "Count". Filter i lives in section FILTER_SECTION + i, so the third filter is in
	 * "Filter.2".
	 */
	private static final String LIST_SECTION = "FilterList";
	private static final String FILTER_SECTION = "Filter.";

	private MailerFrame parent;
	private File file;
	/** The filters in run order. */
	Vector<Filter> filters = new Vector<Filter>();
	/**
	 * One row per filter, in the same order as filters, so a selected row index is also an index
	 * into filters; refreshList keeps the two aligned after every change.
	 */
	private List list;

	public FilterList(MailerFrame parent) {
		super(true, parent);
		this.parent = parent;
		// The list of the previous account is replaced.
		if (parent.filterList != null) {
			parent.filterList.dispose();
		}
		// The file is fixed from the account directory at construction, so this list always loads
		// and saves that account's filters even if called later.
		file = new File(jstreet.getAccountDir(), FILTER_FILE);
		load();
		setupDialog(rm.getString("filter.list.title"), true);
	}

	/**
	 * The filters in run order.
	 */
	Filter[] getFilters() {
		// Returns a new array of the shared Filter objects: changes to the vector do not affect a
		// run in progress, but changes inside a Filter do.
		return filters.toArray(new Filter[0]);
	}

	/**
	 * Reads the filters from the account's filter file; a missing file means none.
	 */
	void load() {
		// Filters are collected into a fresh vector and assigned at the end. If reading throws,
		// the error is logged and the list becomes whatever was read before it, possibly empty.
		Vector<Filter> loaded = new Vector<Filter>();
		try {
			Profile p = new Profile(file);
			// With no Count entry the default 0 gives an empty list, and sections beyond Count are
			// never read.
			int count = p.readInt(LIST_SECTION, "Count", 0);
			for (int i = 0; i < count; i++) {
				loaded.addElement(new Filter(p, FILTER_SECTION + i));
			}
		} catch (IOException x) {
			log.error("Cannot read " + file, x);
		}
		filters = loaded;
		if (log.isDebugEnabled()) {
			log.debug(loaded.size() + " filters in " + file);
		}
	}

	/**
	 * Writes the filters to the account's filter file.
	 */
	void save() {
		try {
			Profile p = new Profile(file);
			// Clearing first drops sections left over from a longer list. For example, after
			// shrinking from five filters to three, Filter.3 and Filter.4 would otherwise stay in
			// the file.
			p.clear();
			p.writeInt(LIST_SECTION, "Count", filters.size());
			for (int i = 0; i < filters.size(); i++) {
				filters.elementAt(i).write(p, FILTER_SECTION + i);
			}
			p.save();
			Profile.doSave();
		} catch (IOException x) {
			log.error("Cannot write " + file, x);
			// On failure the in-memory list keeps the user's changes; only the file is stale.
			parent.showWarning(rm.getString("filter.not.saved") + " " + x.getLocalizedMessage());
		}
	}

	protected String[] getUserButtons() {
		// The label order fixes the indices 0 to 4 that getUserButtonClick returns in
		// actionPerformed: new, edit, delete, up, down.
		return new String[] { rm.getString("newword"), rm.getString("edit"), rm.getString("delete"),
			rm.getString("up"), rm.getString("down") };
	}

	protected void setupDialog(Panel panel) {
		panel.setLayout(new BorderLayout());
		// Twelve visible rows and single selection, so getSelectedIndex gives at most one filter,
		// or -1 when none is selected.
		list = new List(12, false);
		// A double click edits the filter.
		list.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				edit();
			}
		});
		panel.add(list, BorderLayout.CENTER);
		createButtons(9);
	}

	/**
	 * Shows the list at its last position; the dialog is modal.
	 */
	public void show() {
		// The rows are rebuilt on each show, because load() may have replaced the vector since the
		// last one, after a Cancel for example.
		refreshList();
		if (!SystemSettings.getInstance().restoreFilterListPosition(this)) {
			Gui.centerDialog(this, parent);
		}
		super.show();
	}

	/**
	 * Cancel reloads the file because add, remove, move and the editor all change the vector and
	 * its Filter objects directly; reloading is the only way to undo them.
	 */
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		if (isOK()) {
			save();
			close();
		} else if (isCanceled()) {
			load();
			close();
		} else {
			switch (getUserButtonClick()) {
				case 0:
					add();
					break;
				case 1:
					edit();
					break;
				case 2:
					remove();
					break;
				case 3:
					move(-1);
					break;
				case 4:
					move(1);
					break;
			}
		}
	}

	/**
	 * Hides rather than disposes, so the same dialog can be shown again until the next account's
	 * list disposes it.
	 */
	private void close() {
		SystemSettings.getInstance().storeFilterListPosition(this);
		setVisible(false);
	}

	private void refreshList() {
		list.removeAll();
		for (int i = 0; i < filters.size(); i++) {
			Filter f = filters.elementAt(i);
			// Disabled filters stay in the list and keep their place in the run order, marked with
			// a localized suffix.
			list.add(f.enabled ? f.name : f.name + " (" + rm.getString("filter.off") + ")");
		}
	}

	private void add() {
		Filter f = new Filter();
		f.name = rm.getString("filter.new");
		// The editor's constructor shows it, so isOK() is read after it has closed. The new filter
		// joins the end of the list, and thus runs last, only on OK.
		if (new FilterFrame(parent, f).isOK()) {
			filters.addElement(f);
			refreshList();
			list.select(filters.size() - 1);
		}
	}

	private void edit() {
		int i = list.getSelectedIndex();
		// The editor changes the selected Filter in place and only on OK, so a cancelled edit
		// leaves it as it was.
		if (i >= 0 && new FilterFrame(parent, filters.elementAt(i)).isOK()) {
			refreshList();
			list.select(i);
		}
	}

	private void remove() {
		int i = list.getSelectedIndex();
		if (i >= 0) {
			filters.removeElementAt(i);
			refreshList();
			if (filters.size() > 0) {
				// Selection stays on the same index, or moves to the new last row. For example,
				// removing row 4 of 5 leaves four filters and selects row 3.
				list.select(Math.min(i, filters.size() - 1));
			}
		}
	}

	private void move(int step) {
		int i = list.getSelectedIndex();
		// step is -1 for up and +1 for down. Moving the first filter up gives j = -1, and no
		// selection gives i = -1; either way nothing happens.
		int j = i + step;
		if (i >= 0 && j >= 0 && j < filters.size()) {
			Filter f = filters.elementAt(i);
			filters.setElementAt(filters.elementAt(j), i);
			filters.setElementAt(f, j);
			refreshList();
			list.select(j);
		}
	}

	/**
	 * The filter editor: name, state, when it applies, its test (regular, list or Java class) and
	 * its result actions. The choice lists come from FilterDefinitions; OK writes the settings
	 * into the filter.
	 */
	private static class FilterFrame extends StandardDialog implements ItemListener {
		/**
		 * Indices match Filter.REGULAR, LIST and JAVA (0, 1, 2); the strings serve as card names
		 * and as resource key suffixes.
		 */
		private static final String[] KINDS = { "regular", "list", "java" };

		private MailerFrame frame;
		private Filter filter;

		private TextField name;
		private Checkbox enabled;
		private Choice applyTo;
		private CheckboxGroup kindGroup;
		private Checkbox[] kind = new Checkbox[KINDS.length];
		private CardLayout cards;
		private Panel cardPanel;

		/**
		 * Index 0 is the first regular condition and index 1 the second, matching the ...1 and
		 * ...2 fields of Filter.
		 */
		private Choice[] field = new Choice[2];
		private Choice[] test = new Choice[2];
		private TextField[] value = new TextField[2];
		private Checkbox[] ignoreCase = new Checkbox[2];
		private Choice andOr;

		private Choice listType;
		private TextFieldInt comboValue;
		private TextArea listValues;

		private TextField className;
		private TextField classArgs;

		private Choice[] result = new Choice[Filter.RESULTS];
		private TextField[] resultParam = new TextField[Filter.RESULTS];
		private Button[] select = new Button[Filter.RESULTS];

		FilterFrame(MailerFrame frame, Filter filter) {
			super(true, frame);
			this.frame = frame;
			this.filter = filter;
			setupDialog(rm.getString("filter.edit.title"), true);
			if (!SystemSettings.getInstance().restoreFilterFramePosition(this)) {
				Gui.centerDialog(this, frame);
			}
			show();
		}

		protected void setupDialog(Panel panel) {
			GridBagLayout grid = new GridBagLayout();
			panel.setLayout(grid);
			GridBagConstraints c = getDefaultConstraints();
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;

			Panel top = new Panel(new GridLayout(0, 4, 6, 2));
			top.add(new Label(rm.getString("name")));
			name = new TextField(filter.name, 24);
			top.add(name);
			enabled = new Checkbox(rm.getString("enable"), filter.enabled);
			top.add(enabled);
			top.add(new Label());
			top.add(new Label(rm.getString("filter.applies")));
			applyTo = new Choice();
			applyTo.add(rm.getString("filter.incoming"));
			applyTo.add(rm.getString("filter.manual"));
			applyTo.add(rm.getString("both"));
			// applyTo 1, 2 and 3 (INCOMING, MANUAL, BOTH) map to choice rows 0, 1 and 2; a value
			// of 0 or less falls to row 0. store() adds the 1 back.
			applyTo.select(Math.max(0, filter.applyTo - 1));
			top.add(applyTo);
			addRow(panel, top, c, 0);

			Panel kinds = new Panel(new GridLayout(1, 3));
			kindGroup = new CheckboxGroup();
			for (int i = 0; i < KINDS.length; i++) {
				kind[i] = new Checkbox(rm.getString("filter." + KINDS[i]), kindGroup, filter.kind == i);
				kind[i].addItemListener(this);
				kinds.add(kind[i]);
			}
			addRow(panel, kinds, c, 1);

			cards = new CardLayout();
			cardPanel = new Panel(cards);
			cardPanel.add(regularPanel(), KINDS[Filter.REGULAR]);
			cardPanel.add(listPanel(), KINDS[Filter.LIST]);
			cardPanel.add(javaPanel(), KINDS[Filter.JAVA]);
			// Starts on the card of the stored kind; itemStateChanged switches cards as the radio
			// buttons change.
			cards.show(cardPanel, KINDS[filter.kind]);
			addRow(panel, cardPanel, c, 2);

			addRow(panel, new Label(rm.getString("action")), c, 3);
			Panel results = new Panel(new GridBagLayout());
			GridBagConstraints rc = getDefaultConstraints();
			rc.fill = GridBagConstraints.HORIZONTAL;
			for (int i = 0; i < Filter.RESULTS; i++) {
				result[i] = choice(FilterDefinitions.filterResult, FilterDefinitions.FILTER_RESULT, filter.result[i]);
				resultParam[i] = new TextField(filter.resultParam[i], 30);
				select[i] = new Button(rm.getString("select"));
				select[i].addActionListener(this);
				rc.gridy = i;
				rc.weightx = 0.0;
				results.add(result[i], rc);
				rc.weightx = 1.0;
				results.add(resultParam[i], rc);
				rc.weightx = 0.0;
				results.add(select[i], rc);
			}
			addRow(panel, results, c, 4);
			createButtons(9);
		}

		private static void addRow(Panel panel, java.awt.Component comp, GridBagConstraints c, int row) {
			c.gridx = 0;
			c.gridy = row;
			c.weightx = 1.0;
			panel.add(comp, c);
		}

		private Panel regularPanel() {
			Panel p = new Panel(new GridBagLayout());
			GridBagConstraints c = getDefaultConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			// The stored values are put into arrays so the loop below can build both condition
			// rows the same way.
			int[] fields = { filter.regFilterField1, filter.regFilterField2 };
			int[] tests = { filter.regFilterType1, filter.regFilterType2 };
			String[] values = { filter.regFilterTestValue1, filter.regFilterTestValue2 };
			boolean[] cases = { filter.regFilterIgnoreCase1, filter.regFilterIgnoreCase2 };
			for (int i = 0; i < 2; i++) {
				field[i] = choice(FilterDefinitions.regFilterCompare, FilterDefinitions.FILTER_REG_COMPARE, fields[i]);
				field[i].addItemListener(this);
				test[i] = new Choice();
				fillTests(i, tests[i]);
				value[i] = new TextField(values[i], 20);
				ignoreCase[i] = new Checkbox(rm.getString("ignore.case"), cases[i]);
				// Conditions go in grid rows 0 and 2, with the and/or choice in row 1 between
				// them.
				c.gridy = i * 2;
				c.weightx = 0.0;
				p.add(field[i], c);
				p.add(test[i], c);
				c.weightx = 1.0;
				p.add(value[i], c);
				c.weightx = 0.0;
				p.add(ignoreCase[i], c);
				if (i == 0) {
					andOr = new Choice();
					andOr.add(" ");
					andOr.add(rm.getString("and"));
					andOr.add(rm.getString("or"));
					andOr.add(rm.getString("xor"));
					// The search starts at 1, so a stored "" keeps the blank entry at index 0,
					// which means the first condition only. The match ignores case against the
					// localized words.
					for (int j = 1; j < andOr.getItemCount(); j++) {
						if (andOr.getItem(j).equalsIgnoreCase(filter.regFilterAndOr)) {
							andOr.select(j);
						}
					}
					c.gridy = 1;
					p.add(andOr, c);
				}
			}
			return p;
		}

		private Panel listPanel() {
			Panel p = new Panel(new BorderLayout());
			Panel north = new Panel(new GridLayout(1, 3, 6, 0));
			listType = choice(FilterDefinitions.listFilterTest, FilterDefinitions.FILTER_LIST_TEST, filter.listFilterType);
			north.add(listType);
			north.add(new Label(rm.getString("filter.combo"), Label.RIGHT));
			comboValue = new TextFieldInt(filter.listFilterComboValue, 4);
			north.add(comboValue);
			p.add(north, BorderLayout.NORTH);
			listValues = new TextArea(filter.listFilterTestValues, 6, 40, TextArea.SCROLLBARS_VERTICAL_ONLY);
			p.add(listValues, BorderLayout.CENTER);
			return p;
		}

		private Panel javaPanel() {
			Panel p = new Panel(new GridLayout(2, 2, 6, 2));
			p.add(new Label(rm.getString("filter.class")));
			className = new TextField(filter.javaFilterClassName, 30);
			p.add(className);
			p.add(new Label(rm.getString("filter.args")));
			classArgs = new TextField(filter.javaFilterClassArgs, 30);
			p.add(classArgs);
			return p;
		}

		/**
		 * A choice of the entries of a FilterDefinitions array, set to the stored symbol.
		 */
		private static Choice choice(FilterChoiceObject[] entries, int type, int symbol) {
			Choice ch = new Choice();
			for (int i = 0; i < entries.length; i++) {
				ch.add(entries[i].getText().length() > 0 ? entries[i].getText() : " ");
			}
			// getFilterIndex gives a negative index for an unknown symbol, which selects the first
			// entry instead.
			ch.select(Math.max(0, FilterDefinitions.getFilterIndex(type, symbol)));
			return ch;
		}

		/** The "Bayesian status is" field is tested against the Bayesian states. */
		private boolean isBayesian(int i) {
			// Reads field[i], so it may only be called once that choice exists, as in
			// regularPanel, where fillTests follows its creation.
			return symbol(FilterDefinitions.regFilterCompare, field[i]) == FilterDefinitions.RFC_BAYESIAN;
		}

		private void fillTests(int i, int symbol) {
			boolean bayes = isBayesian(i);
			// A Bayesian field lists the Bayesian states; any other field lists the ordinary
			// tests. The stored symbol is looked up in that same table.
			FilterChoiceObject[] entries = bayes ? FilterDefinitions.regBayesianTest : FilterDefinitions.regFilterTest;
			test[i].removeAll();
			for (int j = 0; j < entries.length; j++) {
				test[i].add(entries[j].getText());
			}
			int index = FilterDefinitions.getFilterIndex(
				bayes ? FilterDefinitions.FILTER_BAYESIAN_TEST : FilterDefinitions.FILTER_REG_TEST, symbol);
			test[i].select(Math.max(0, index));
		}

		private static int symbol(FilterChoiceObject[] entries, Choice ch) {
			// Choice index equals array index because choice() and fillTests add exactly one item
			// per entry, in order.
			return entries[ch.getSelectedIndex()].getSymbol();
		}

		public void itemStateChanged(ItemEvent e) {
			for (int i = 0; i < 2; i++) {
				if (e.getSource() == field[i]) {
					// A new field rebuilds its test list and selects the entry for symbol 0, or
					// the first entry when none has it.
					fillTests(i, 0);
				}
			}
			for (int i = 0; i < KINDS.length; i++) {
				if (e.getSource() == kind[i]) {
					cards.show(cardPanel, KINDS[i]);
				}
			}
		}

		public void actionPerformed(ActionEvent e) {
			// The Select buttons are handled first and return early, so they never reach the OK
			// and Cancel handling.
			for (int i = 0; i < Filter.RESULTS; i++) {
				if (e.getSource() == select[i]) {
					selectParam(i);
					return;
				}
			}
			super.actionPerformed(e);
			if (isOK()) {
				store();
			}
			// Any other button leaves the editor open.
			if (isOK() || isCanceled()) {
				SystemSettings.getInstance().storeFilterFramePosition(this);
				dispose();
			}
		}

		/**
		 * Lets the user pick the parameter of a result action: a folder, a directory, an account,
		 * a colour code or a sound file. Other parameters (addresses, text) are typed in.
		 */
		private void selectParam(int i) {
			String chosen = null;
			switch (symbol(FilterDefinitions.filterResult, result[i])) {
				case FilterDefinitions.RESULT_FOLDER_MOVE:
				case FilterDefinitions.RESULT_FOLDER_COPY:
					SelectFolder sf = SelectFolder.getInstance(frame, null, true, SelectFolder.FILTER_MODE);
					sf.show();
					if (sf.isOK() && sf.getSelectedFolder() != null) {
						chosen = sf.getSelectedFolder().getPathName();
					}
					break;
				case FilterDefinitions.RESULT_DIR_MOVE:
				case FilterDefinitions.RESULT_DIR_COPY:
					File f = PersistentDialog.loadDialog("FilterDir", frame, rm.getString("select"));
					if (f != null) {
						// The dialog picks a file; the action's parameter is the directory that
						// holds it.
						chosen = f.getParent();
					}
					break;
				case FilterDefinitions.RESULT_ACCT_MOVE:
				case FilterDefinitions.RESULT_ACCT_COPY:
					String acct = jstreet.getInstance().accountIndex.select(frame);
					// A blank answer from the account chooser counts as no choice, and the typed
					// parameter is kept.
					if (acct.trim().length() > 0) {
						chosen = acct;
					}
					break;
				case FilterDefinitions.RESULT_SET_COLORCODE:
					ColorCodeList codes = new ColorCodeList(frame, frame);
					if (codes.getReturn()) {
						chosen = String.valueOf(codes.getSelectedCode());
					}
					break;
				case FilterDefinitions.RESULT_PLAY_SOUND:
					File sound = PersistentDialog.loadDialog("FilterSound", frame, rm.getString("play.sound"));
					if (sound != null) {
						chosen = sound.getPath();
					}
					break;
			}
			if (chosen != null) {
				resultParam[i].setText(chosen);
			}
		}

		/**
		 * Writes the settings into the filter.
		 */
		private void store() {
			filter.name = name.getText().trim();
			filter.enabled = enabled.getState();
			// The inverse of the mapping in setupDialog: row 0, 1 or 2 becomes INCOMING, MANUAL or
			// BOTH.
			filter.applyTo = applyTo.getSelectedIndex() + 1;
			for (int i = 0; i < KINDS.length; i++) {
				if (kind[i].getState()) {
					filter.kind = i;
				}
			}
			int[] fields = new int[2];
			int[] tests = new int[2];
			for (int i = 0; i < 2; i++) {
				fields[i] = symbol(FilterDefinitions.regFilterCompare, field[i]);
				tests[i] = symbol(isBayesian(i) ? FilterDefinitions.regBayesianTest : FilterDefinitions.regFilterTest,
					test[i]);
			}
			filter.regFilterField1 = fields[0];
			filter.regFilterField2 = fields[1];
			filter.regFilterType1 = tests[0];
			filter.regFilterType2 = tests[1];
			filter.regFilterTestValue1 = value[0].getText();
			filter.regFilterTestValue2 = value[1].getText();
			filter.regFilterIgnoreCase1 = ignoreCase[0].getState();
			filter.regFilterIgnoreCase2 = ignoreCase[1].getState();
			// The blank row stores "", which tests the first condition alone; otherwise the
			// localized word itself is stored.
			filter.regFilterAndOr = andOr.getSelectedIndex() == 0 ? "" : andOr.getSelectedItem();
			filter.listFilterType = symbol(FilterDefinitions.listFilterTest, listType);
			// Values are one per line; a carriage return would become part of a value.
			filter.listFilterTestValues = listValues.getText().replace("\r", "");
			filter.listFilterComboValue = comboValue.getInt();
			filter.javaFilterClassName = className.getText().trim();
			filter.javaFilterClassArgs = classArgs.getText();
			// Dropping the cached instance and method makes the next run create them again from
			// the new class name and arguments.
			filter.javaFilterObject = null;
			filter.javaFilterMethod = null;
			for (int i = 0; i < Filter.RESULTS; i++) {
				filter.result[i] = symbol(FilterDefinitions.filterResult, result[i]);
				// Parameters are trimmed, so a folder path or address typed with stray spaces is
				// stored without them.
				filter.resultParam[i] = resultParam[i].getText().trim();
			}
		}
	}
}
