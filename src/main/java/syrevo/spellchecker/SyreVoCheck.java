/*
 * A modal AWT dialog drives an interactive spell check. Opening the window starts a
 * SpellCheckThread, and runSpellCheck is the worker-side loop over the toolkit's misspelled words.
 * For each word the worker posts showWord to the event queue, then blocks in waitForAnswer until a
 * button, an action in the suggestion list or closing the window passes a command to answer. The
 * fields answer, cancelled and finished are shared between the worker and the event thread through
 * lock. When the loop ends, finish marks the dialog finished, so any later answer disposes it, and
 * then either closes the dialog after a cancel or shows the done state.
 */
package syrevo.spellchecker;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.dratedor.gui.Gui;
import org.dratedor.util.ResourceManager;

/**
 * The interactive check of SyreVoToolkit.goodCheck: a modal dialog that walks through the
 * misspelled words of the text area on a SpellCheckThread. For each word it shows the suggestions
 * and waits for Ignore, Ignore All, Learn (into the index for good), Replace, Replace All or Cancel;
 * replacements go straight into the text area. At the end it says so and Cancel becomes Close.
 */
@SuppressWarnings("serial")
public class SyreVoCheck extends Dialog implements ActionListener, ItemListener {

    private static Logger log = Logger.getLogger(SyreVoCheck.class.getName());

    private static final String IGNORE = "ignore";
    private static final String IGNORE_ALL = "ignoreAll";
    private static final String LEARN = "learn";
    private static final String REPLACE = "replace";
    private static final String REPLACE_ALL = "replaceAll";
    private static final String CANCEL = "cancel";

    private ResourceManager rm = ResourceManager.current();
    private SyreVoToolkit tk;
    private Label wordLabel;
    private TextField changeTo;
    private List suggestionList;
    private Panel buttons;
    private Button cancel;
    /**
     * The user's answer for the word shown; null while waiting for it.
     */
    private String answer;
    /**
     * Volatile because the event-queue task in finish reads it without holding lock.
     */
    private volatile boolean cancelled;
    private boolean finished;
    private final Object lock = new Object();

    public SyreVoCheck(Frame parent, SyreVoToolkit tk) {
        super(parent, ResourceManager.current().getString("syrevo.title"), true);
        this.tk = tk;

        Panel top = new Panel(new GridLayout(0, 1));
        wordLabel = new Label(rm.getString("syrevo.checking"));
        top.add(wordLabel);
        changeTo = new TextField(30);
        top.add(changeTo);
        add("North", top);

        suggestionList = new List(6);
        suggestionList.addItemListener(this);
        suggestionList.addActionListener(this);
        add("Center", suggestionList);

        buttons = new Panel(new GridLayout(0, 1, 2, 2));
        addButton(rm.getString("syrevo.ignore"), IGNORE);
        addButton(rm.getString("syrevo.ignore.all"), IGNORE_ALL);
        addButton(rm.getString("syrevo.learn"), LEARN);
        addButton(rm.getString("syrevo.replace"), REPLACE);
        addButton(rm.getString("syrevo.replace.all"), REPLACE_ALL);
        cancel = addButton(rm.getString("cancel"), CANCEL);
        add("East", buttons);
        // Only Cancel is usable until the first word arrives; setActionsEnabled never touches it.
        setActionsEnabled(false);

        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                // setVisible(true) blocks the constructor until this modal dialog is disposed, so
                // the worker has to be started from this event.
                new SpellCheckThread(SyreVoCheck.this).start();
            }

            public void windowClosing(WindowEvent e) {
                // Closing the window counts as Cancel; once the check has finished, answer
                // disposes the dialog instead.
                answer(CANCEL);
            }
        });
        pack();
        Gui.centerDialog(this, parent);
        setVisible(true);
    }

    /**
     * The check loop, run by SpellCheckThread: one question per misspelled word.
     */
    void runSpellCheck() throws IOException {
        try {
            while (tk.checkWords()) {
                final String word = tk.getCheckWord();
                // The copy handed to the event thread stays fixed even if the toolkit's array is
                // refilled for the next word.
                final String[] suggestions = tk.getSuggestions().clone();
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        showWord(word, suggestions);
                    }
                });
                tk.selectCurrent();
                String cmd = waitForAnswer();
                // Read after the reply arrives, so text the user typed over the preselected
                // suggestion is what gets used.
                String repl = changeTo.getText();
                // IGNORE matches no branch and simply moves on to the next word; a cancel returns,
                // and the finally block still runs finish.
                if (CANCEL.equals(cmd)) {
                    return;
                } else if (IGNORE_ALL.equals(cmd)) {
                    tk.addIgnore(word);
                } else if (LEARN.equals(cmd)) {
                    tk.addLearned(word);
                } else if (REPLACE.equals(cmd)) {
                    tk.replaceSingle(word, repl);
                    tk.updateUserTextArea(repl);
                } else if (REPLACE_ALL.equals(cmd)) {
                    tk.replaceAll(word, repl);
                    tk.updateUserTextArea(repl);
                }
            }
        } finally {
            finish();
        }
    }

    public void actionPerformed(ActionEvent e) {
        setActionsEnabled(false);
        // An action in the list counts as Replace, using the text itemStateChanged copied into
        // changeTo. Disabling the buttons first stops a quick second click from answering the next
        // word before showWord enables them again.
        answer(e.getSource() == suggestionList ? REPLACE : e.getActionCommand());
    }

    public void itemStateChanged(ItemEvent e) {
        String s = suggestionList.getSelectedItem();
        if (s != null) {
            changeTo.setText(s);
        }
    }

    private void answer(String cmd) {
        synchronized (lock) {
            if (!finished) {
                answer = cmd;
                // Or-assignment keeps cancelled true once it has been set; notifyAll wakes the
                // worker in waitForAnswer.
                cancelled |= CANCEL.equals(cmd);
                lock.notifyAll();
                return;
            }
        }
        // Reached only after finish, when the single remaining button is Close; dispose is called
        // outside the lock.
        dispose();
    }

    private String waitForAnswer() {
        synchronized (lock) {
            // The loop re-checks after every wakeup. An interrupt is turned into a cancel so the
            // worker leaves its loop.
            while (answer == null && !cancelled) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    cancelled = true;
                }
            }
            String cmd = cancelled ? CANCEL : answer;
            // Cleared so the next word waits for a fresh reply instead of reusing this one.
            answer = null;
            return cmd;
        }
    }

    /**
     * After the last word (or a cancel) the dialog says the check is over; a cancel closes it.
     */
    private void finish() {
        synchronized (lock) {
            finished = true;
        }
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (cancelled) {
                    dispose();
                    return;
                }
                wordLabel.setText(rm.getString("syrevo.done"));
                changeTo.setText("");
                suggestionList.removeAll();
                setActionsEnabled(false);
                cancel.setLabel(rm.getString("close"));
            }
        });
    }

    private void showWord(String word, String[] suggestions) {
        wordLabel.setText(rm.getString("syrevo.not.found") + " " + word);
        suggestionList.removeAll();
        // Stops at the first null entry, so {"form","from",null} shows two items.
        for (int i = 0; i < suggestions.length && suggestions[i] != null; i++) {
            suggestionList.add(suggestions[i]);
        }
        if (suggestionList.getItemCount() > 0) {
            suggestionList.select(0);
            changeTo.setText(suggestionList.getItem(0));
        } else {
            // With no suggestions the field starts with the misspelled word itself, ready to edit.
            changeTo.setText(word);
        }
        setActionsEnabled(true);
    }

    private void setActionsEnabled(boolean b) {
        for (int i = 0; i < buttons.getComponentCount(); i++) {
            // Cancel is skipped so the user can always stop or close the dialog.
            if (buttons.getComponent(i) != cancel) {
                buttons.getComponent(i).setEnabled(b);
            }
        }
    }

    private Button addButton(String caption, String cmd) {
        Button b = new Button(caption);
        b.setActionCommand(cmd);
        b.addActionListener(this);
        buttons.add(b);
        return b;
    }
}
