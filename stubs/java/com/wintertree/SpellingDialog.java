// Stand-in for the commercial spelling engine (com.wintertree, not in any public registry): a small
// working replacement written from its callers; the class comment says what this part does.
package com.wintertree;

import com.wintertree.ssce.FileTextLexicon;
import com.wintertree.ssce.LexiconUpdateException;
import com.wintertree.ssce.PropSpellingSession;
import com.wintertree.ssce.SpellingSession;
import com.wintertree.ssce.StringWordParser;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.ToIntBiFunction;

import org.apache.log4j.Logger;

/**
 * The engine's spelling dialog: a modal dialog that walks through the words of a text area or
 * of a string and stops at each word the session reports: it shows the word with suggestions and offers Ignore, Ignore
 * All, Add (to the first user lexicon), Change, Change All and Cancel. Changes go straight into the
 * text; automatic changes of the lexicons are made without asking. In a text area, lines starting
 * with the quote marker and the line starting with the reply prefix are skipped. When there is
 * nothing to report, setVisible(true) returns at once without showing the dialog.
 */
@SuppressWarnings("serial")
public class SpellingDialog extends Dialog implements ActionListener, ItemListener {

    private static Logger log = Logger.getLogger(SpellingDialog.class.getName());

    private static final int MAX_SUGGESTIONS = 10;

    private PropSpellingSession session;
    private StringWordParser parser;
    private TextArea textArea;
    private String quoteConstant;
    private String replyToPrefix;
    private ToIntBiFunction<String, String> comparator;
    private FileTextLexicon[] userLexicons;

    private Label problem;
    private TextField changeTo;
    private List suggestions;
    private Button ignore, ignoreAll, add, change, changeAll, cancel;

    private Set<String> ignored = new HashSet<>();
    private Map<String, String> changeAllWords = new HashMap<>();
    private String word;
    private String previous;
    private boolean canceled;
    private boolean perfect = true;

    public static PropSpellingSession getSpellingSession(Properties props) {
        return new PropSpellingSession(props);
    }

    public SpellingDialog(Frame frame, PropSpellingSession session, TextArea textArea, String quoteConstant,
            String replyToPrefix, ToIntBiFunction<String, String> comparator, FileTextLexicon[] userLexicons) {
        this(frame, session, new StringWordParser(textArea.getText(), false), comparator, userLexicons);
        this.textArea = textArea;
        this.quoteConstant = quoteConstant;
        this.replyToPrefix = replyToPrefix;
    }

    public SpellingDialog(Frame frame, PropSpellingSession session, StringWordParser parser,
            ToIntBiFunction<String, String> comparator, FileTextLexicon[] userLexicons) {
        super(frame, "Spelling", true);
        this.session = session;
        this.parser = parser;
        this.comparator = comparator;
        this.userLexicons = userLexicons;

        Panel top = new Panel(new GridLayout(0, 1));
        problem = new Label("", Label.LEFT);
        top.add(problem);
        changeTo = new TextField(30);
        top.add(changeTo);
        add("North", top);
        suggestions = new List(7);
        suggestions.addItemListener(this);
        suggestions.addActionListener(this);
        add("Center", suggestions);
        Panel buttons = new Panel(new GridLayout(0, 1, 2, 2));
        ignore = button(buttons, "Ignore");
        ignoreAll = button(buttons, "Ignore All");
        add = button(buttons, "Add");
        change = button(buttons, "Change");
        changeAll = button(buttons, "Change All");
        cancel = button(buttons, "Cancel");
        add("East", buttons);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                canceled = true;
                dispose();
            }
        });
        pack();
    }

    public boolean userCanceled() {
        return canceled;
    }

    /**
     * True when no word was reported or changed.
     */
    public boolean spellingPerfect() {
        return perfect;
    }

    public Frame getFrame() {
        return (Frame) getOwner();
    }

    /**
     * Showing the dialog starts the check; it is shown only when a word needs the user.
     */
    public void setVisible(boolean b) {
        if (b && !isShowing() && !findNext()) {
            return;
        }
        super.setVisible(b);
    }

    public void itemStateChanged(ItemEvent e) {
        String s = suggestions.getSelectedItem();
        if (s != null) {
            changeTo.setText(s);
        }
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == cancel) {
            canceled = true;
            dispose();
            return;
        }
        if (src == ignoreAll) {
            ignored.add(word);
        } else if (src == add) {
            addToLexicon(word);
        } else if (src == change || src == changeAll || src == suggestions) {
            if (src == changeAll) {
                changeAllWords.put(word, changeTo.getText());
            }
            replace(changeTo.getText());
        }
        if (src != change && src != changeAll && src != suggestions) {
            previous = word;
        }
        if (!findNext()) {
            dispose();
        }
    }

    /**
     * Moves to the next word to report, making automatic changes on the way.
     *
     * @return false at the end of the text
     */
    private boolean findNext() {
        StringBuffer other = new StringBuffer();
        while ((word = parser.nextWord(!session.splitsHyphenatedWords())) != null) {
            if (isSkippedLine(parser.getWordStart())) {
                previous = null;
                continue;
            }
            if (ignored.contains(word)) {
                previous = word;
                continue;
            }
            if (changeAllWords.containsKey(word)) {
                replace(changeAllWords.get(word));
                continue;
            }
            int result = session.check(word, previous, userLexicons, other);
            if (result == SpellingSession.OK) {
                previous = word;
                continue;
            }
            perfect = false;
            if (result == SpellingSession.AUTO_CHANGE) {
                replace(other.toString());
                continue;
            }
            show(result, other.toString());
            return true;
        }
        return false;
    }

    private void show(int result, String other) {
        suggestions.removeAll();
        if (result == SpellingSession.DOUBLED_WORD) {
            problem.setText("Doubled word: " + word);
            changeTo.setText("");
        } else {
            problem.setText("Not in the lexicons: " + word);
            if (other.length() > 0) {
                suggestions.add(other);
            }
            for (String s : session.suggest(word, userLexicons, comparator, MAX_SUGGESTIONS)) {
                if (!s.equals(other)) {
                    suggestions.add(s);
                }
            }
            if (suggestions.getItemCount() > 0) {
                suggestions.select(0);
            }
            changeTo.setText(suggestions.getItemCount() > 0 ? suggestions.getItem(0) : word);
        }
        add.setEnabled(result != SpellingSession.DOUBLED_WORD);
        if (textArea != null) {
            textArea.select(parser.getWordStart(), parser.getWordStart() + word.length());
        }
    }

    private void replace(String repl) {
        parser.replaceWord(repl);
        if (textArea != null) {
            textArea.setText(parser.toString());
        }
    }

    private void addToLexicon(String w) {
        if (userLexicons != null && userLexicons.length > 0) {
            try {
                userLexicons[0].addWord(SpellingSession.stripPossessives(w), 'i', "");
                return;
            } catch (LexiconUpdateException x) {
                log.error("cannot add " + w + ": " + x.getMessage());
            }
        }
        ignored.add(w);
    }

    /**
     * Quoted lines and the reply heading are not checked.
     */
    private boolean isSkippedLine(int pos) {
        if (textArea == null) {
            return false;
        }
        String text = parser.toString();
        int lineStart = text.lastIndexOf('\n', pos - 1) + 1;
        return (quoteConstant != null && quoteConstant.length() > 0 && text.startsWith(quoteConstant, lineStart))
                || (replyToPrefix != null && replyToPrefix.length() > 0 && text.startsWith(replyToPrefix, lineStart));
    }

    private Button button(Panel p, String caption) {
        Button b = new Button(caption);
        b.addActionListener(this);
        p.add(b);
        return b;
    }
}
