package syrevo.spellchecker;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.apache.log4j.Logger;
import org.dratedor.gui.Gui;
import org.dratedor.util.ResourceManager;

/**
 * The error dialog of SyreVoToolkit.check: shows a misspelled word with its line and the
 * suggestions, and hands the user's choice to the checker, which disposes this dialog and goes on
 * checking. It is shown by run() on a thread of its own and does not block.
 */
@SuppressWarnings("serial")
public class SyreVoError extends Dialog implements Runnable, ActionListener, ItemListener {

    private static Logger log = Logger.getLogger(SyreVoError.class.getName());

    private static final String IGNORE = "ignore";
    private static final String IGNORE_ALL = "ignoreAll";
    private static final String LEARN = "learn";
    private static final String REPLACE = "replace";
    private static final String REPLACE_ALL = "replaceAll";
    private static final String CANCEL = "cancel";

    private SyreVoChecker cb;
    private String word;
    private TextField changeTo;
    private List suggestionList;
    /**
     * Where run() shows the dialog; 0,0 means no earlier position, so it is centred instead.
     */
    private int x, y;

    public SyreVoError(Frame parent, TextArea ta, WordBundle word, String[] suggestions, TextInfo textInfo,
            int x, int y, SyreVoChecker cb) {
        // Not modal, so setVisible in run() returns at once; the checker learns the user's choice
        // only through the callbacks.
        super(parent, ResourceManager.current().getString("syrevo.title"), false);
        ResourceManager rm = ResourceManager.current();
        this.cb = cb;
        this.word = word.getWord();
        this.x = x;
        this.y = y;

        Panel top = new Panel(new GridLayout(0, 1));
        top.add(new Label(rm.getString("syrevo.not.found") + " " + this.word));
        top.add(new Label(lineOf(textInfo.getTextString(), word.getPosition())));
        // Starts as the word itself and keeps it when there are no suggestions, until the user
        // types a replacement.
        changeTo = new TextField(this.word, 30);
        top.add(changeTo);
        add("North", top);

        suggestionList = new List(6);
        // The suggestion slots end at the first null; any slots after it are not shown.
        for (int i = 0; i < suggestions.length && suggestions[i] != null; i++) {
            suggestionList.add(suggestions[i]);
        }
        // The first suggestion is preselected and copied into the field, so Replace works without
        // a click in the list.
        if (suggestionList.getItemCount() > 0) {
            suggestionList.select(0);
            changeTo.setText(suggestionList.getItem(0));
        }
        suggestionList.addItemListener(this);
        suggestionList.addActionListener(this);
        add("Center", suggestionList);

        Panel buttons = new Panel(new GridLayout(0, 1, 2, 2));
        addButton(buttons, rm.getString("syrevo.ignore"), IGNORE);
        addButton(buttons, rm.getString("syrevo.ignore.all"), IGNORE_ALL);
        addButton(buttons, rm.getString("syrevo.learn"), LEARN);
        addButton(buttons, rm.getString("syrevo.replace"), REPLACE);
        addButton(buttons, rm.getString("syrevo.replace.all"), REPLACE_ALL);
        addButton(buttons, rm.getString("cancel"), CANCEL);
        add("East", buttons);

        // Closing the window counts as Cancel, so the checker stops instead of waiting for an
        // answer that never comes.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                act(CANCEL);
            }
        });
        pack();
    }

    /**
     * Shows the dialog where the last one stood, or centred on its frame the first time.
     */
    public void run() {
        // 0,0 is taken as no saved position, so a dialog really placed at the corner is centred
        // the next time.
        if (x == 0 && y == 0) {
            Gui.centerDialog(this, (Frame) getOwner());
        } else {
            setLocation(x, y);
        }
        setVisible(true);
    }

    public void itemStateChanged(ItemEvent e) {
        // Null when nothing is selected; the field then keeps whatever it holds.
        String s = suggestionList.getSelectedItem();
        if (s != null) {
            changeTo.setText(s);
        }
    }

    public void actionPerformed(ActionEvent e) {
        // A double click in the suggestion list replaces the word with that suggestion.
        act(e.getSource() == suggestionList ? REPLACE : e.getActionCommand());
    }

    /**
     * The location is passed on before any other callback, because resumeChecking disposes this
     * dialog. IGNORE, and any command not listed, does nothing but resume.
     */
    private void act(String cmd) {
        cb.setErrPos(getLocation());
        String repl = changeTo.getText();
        if (IGNORE_ALL.equals(cmd)) {
            cb.addIgnore(word);
        } else if (LEARN.equals(cmd)) {
            cb.addLearned(word);
        } else if (REPLACE.equals(cmd)) {
            cb.replaceSingle(word, repl);
        } else if (REPLACE_ALL.equals(cmd)) {
            cb.replaceAll(word, repl);
        } else if (CANCEL.equals(cmd)) {
            cb.setStopped(true);
        }
        // Disposes this dialog; after a cancel the checker ends at once.
        cb.resumeChecking();
    }

    private void addButton(Panel p, String caption, String cmd) {
        Button b = new Button(caption);
        b.setActionCommand(cmd);
        b.addActionListener(this);
        p.add(b);
    }

    /**
     * The line of the text holding the position, to show the word in its place.
     */
    static String lineOf(String text, int pos) {
        // With pos 0, lastIndexOf searches from -1 and gives -1, so the line starts at 0. For
        // "ab\ncd" and pos 3: start 3, no newline after it, so the result is "cd".
        int start = text.lastIndexOf('\n', pos - 1) + 1;
        int end = text.indexOf('\n', pos);
        return text.substring(start, end < 0 ? text.length() : end).trim();
    }
}
