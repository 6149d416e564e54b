// Stand-in for the commercial spelling engine (com.wintertree, not in any public registry): a small
// working replacement written from its callers; the class comment says what this part does.
package com.wintertree.ssce;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A lexicon kept in a text file, loaded whole and written back at once after each change.
 * <p>
 * The file is UTF-8 with one entry a line: a word, which is accepted, or a word, a tab, an action
 * letter, a tab and another word. Lines starting with '#' are comments and are kept. The actions
 * are 'i' accept, 'A'/'a' change automatically to the other word (as written / in the case of the
 * checked word), 'C'/'c' report and suggest the other word (likewise), 'e' always report.
 */
public class FileTextLexicon {

    private static Logger log = Logger.getLogger(FileTextLexicon.class.getName());

    static final int IGNORE = 'i';
    static final int EXCLUDE = 'e';
    private static final String ACTIONS = "iAaCce";

    private File file;
    private List<String> comments = new ArrayList<>();
    /**
     * Action and other word of each word, in file order.
     */
    private Map<String, String[]> entries = new LinkedHashMap<>();
    /**
     * The first word of each lower-case spelling, for lookups that ignore case.
     */
    private Map<String, String> lower = new HashMap<>();

    /**
     * Reads the lexicon. LexiconUpdateException is declared for callers; the updates throw it.
     */
    public FileTextLexicon(String path) throws IOException, FileFormatException, LexiconUpdateException {
        file = new File(path);
        int n = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            n++;
            if (line.startsWith("#")) {
                comments.add(line);
                continue;
            }
            if (line.trim().length() == 0) {
                continue;
            }
            String[] f = line.split("\t");
            if (f.length == 1) {
                put(f[0].trim(), IGNORE, "");
            } else if (f.length <= 3 && f[1].length() == 1 && ACTIONS.indexOf(f[1].charAt(0)) >= 0) {
                put(f[0].trim(), f[1].charAt(0), f.length == 3 ? f[2].trim() : "");
            } else {
                throw new FileFormatException(path + ":" + n + ": " + line);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug(path + ": " + entries.size() + " words");
        }
    }

    public void addWord(String word, int action, String otherWord) throws LexiconUpdateException {
        if (word.trim().length() == 0) {
            throw new IllegalArgumentException("no word");
        }
        put(word, action, otherWord == null ? "" : otherWord);
        save();
    }

    public void deleteWord(String word) throws LexiconUpdateException {
        if (entries.remove(word) != null) {
            lower.remove(word.toLowerCase());
            for (String w : entries.keySet()) {
                lower.putIfAbsent(w.toLowerCase(), w);
            }
            save();
        }
    }

    /**
     * The action of a word, with its other word put into otherWordOut.
     *
     * @return the action letter, or 0 when the word is not in the lexicon
     */
    public int findWord(String word, boolean caseSensitive, StringBuffer otherWordOut) {
        String[] e = entries.get(word);
        if (e == null && !caseSensitive) {
            String w = lower.get(word.toLowerCase());
            e = w == null ? null : entries.get(w);
        }
        otherWordOut.setLength(0);
        if (e == null) {
            return 0;
        }
        otherWordOut.append(e[1]);
        return e[0].charAt(0);
    }

    public int size() {
        return entries.size();
    }

    public Enumeration words() {
        return Collections.enumeration(new ArrayList<>(entries.keySet()));
    }

    private void put(String word, int action, String otherWord) {
        entries.put(word, new String[] {String.valueOf((char) action), otherWord});
        lower.putIfAbsent(word.toLowerCase(), word);
    }

    private void save() throws LexiconUpdateException {
        List<String> lines = new ArrayList<>(comments);
        for (Map.Entry<String, String[]> e : entries.entrySet()) {
            String[] v = e.getValue();
            lines.add(v[0].charAt(0) == IGNORE && v[1].length() == 0 ? e.getKey()
                    : e.getKey() + "\t" + v[0] + "\t" + v[1]);
        }
        try {
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException x) {
            throw new LexiconUpdateException(file + ": " + x.getMessage());
        }
    }
}
