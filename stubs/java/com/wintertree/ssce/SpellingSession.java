// Stand-in for the commercial spelling engine (com.wintertree, not in any public registry): a small
// working replacement written from its callers; the class comment says what this part does.
package com.wintertree.ssce;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.ToIntBiFunction;

import org.apache.log4j.Logger;

/**
 * Checks single words against the user lexicons and then the main lexicons, and finds
 * suggestions among their words by typographical distance. The options are set by PropSpellingSession.
 */
public class SpellingSession {

    private static Logger log = Logger.getLogger(SpellingSession.class.getName());

    /**
     * Results of check.
     */
    public static final int OK = 0;
    public static final int MISSPELLED = 1;
    public static final int AUTO_CHANGE = 2;
    public static final int CONDITIONAL_CHANGE = 3;
    public static final int DOUBLED_WORD = 4;

    protected boolean ignoreAllCaps;
    protected boolean ignoreCappedWord;
    protected boolean ignoreMixedDigits;
    protected boolean ignoreDomainNames;
    protected boolean stripPossessives;
    protected boolean caseSensitive;
    protected boolean reportDoubledWord;
    protected boolean splitHyphenatedWords;
    protected List<FileTextLexicon> mainLexicons = new ArrayList<>();

    /**
     * "John's" gives "John" and "James'" gives "James".
     */
    public static String stripPossessives(String word) {
        if (word.endsWith("'s") || word.endsWith("'S")) {
            return word.substring(0, word.length() - 2);
        }
        if (word.endsWith("'")) {
            return word.substring(0, word.length() - 1);
        }
        return word;
    }

    /**
     * Typographical distance of two words: the insertions, deletions, changes and swaps of two
     * neighbouring letters that turn one into the other.
     */
    public static int typographicalDistance(String a, String b) {
        int n = a.length();
        int m = b.length();
        int[][] d = new int[n + 1][m + 1];
        for (int i = 0; i <= n; i++) {
            d[i][0] = i;
        }
        for (int j = 0; j <= m; j++) {
            d[0][j] = j;
        }
        for (int i = 1; i <= n; i++) {
            for (int j = 1; j <= m; j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
                    d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
                }
            }
        }
        return d[n][m];
    }

    public boolean splitsHyphenatedWords() {
        return splitHyphenatedWords;
    }

    /**
     * Checks one word.
     *
     * @param previous the word before it, for doubled words, or null
     * @param otherWord receives the word to change to or to suggest
     * @return OK, MISSPELLED, AUTO_CHANGE, CONDITIONAL_CHANGE or DOUBLED_WORD
     */
    public int check(String word, String previous, FileTextLexicon[] userLexicons, StringBuffer otherWord) {
        otherWord.setLength(0);
        if (reportDoubledWord && previous != null && previous.equalsIgnoreCase(word)) {
            return DOUBLED_WORD;
        }
        if (isIgnored(word)) {
            return OK;
        }
        String w = stripPossessives ? stripPossessives(word) : word;
        List<FileTextLexicon> lexicons = new ArrayList<>();
        for (int i = 0; userLexicons != null && i < userLexicons.length; i++) {
            lexicons.add(userLexicons[i]);
        }
        lexicons.addAll(mainLexicons);
        for (FileTextLexicon lex : lexicons) {
            int action = find(lex, w, otherWord);
            switch (action) {
                case 0:
                    break;
                case FileTextLexicon.IGNORE:
                    return OK;
                case 'A':
                    return AUTO_CHANGE;
                case 'a':
                    matchCase(w, otherWord);
                    return AUTO_CHANGE;
                case 'C':
                    return CONDITIONAL_CHANGE;
                case 'c':
                    matchCase(w, otherWord);
                    return CONDITIONAL_CHANGE;
                default:
                    return MISSPELLED;
            }
        }
        return MISSPELLED;
    }

    /**
     * Words of the lexicons (accepted ones only) closest to the word, nearest first, in the case of
     * the word.
     */
    public String[] suggest(String word, FileTextLexicon[] userLexicons, ToIntBiFunction<String, String> comparator,
            int max) {
        String w = word.toLowerCase();
        int limit = w.length() < 4 ? 1 : 2;
        List<List<String>> byDistance = new ArrayList<>();
        for (int i = 0; i <= limit; i++) {
            byDistance.add(new ArrayList<>());
        }
        List<FileTextLexicon> lexicons = new ArrayList<>(mainLexicons);
        for (int i = 0; userLexicons != null && i < userLexicons.length; i++) {
            lexicons.add(userLexicons[i]);
        }
        StringBuffer other = new StringBuffer();
        for (FileTextLexicon lex : lexicons) {
            for (Enumeration e = lex.words(); e.hasMoreElements();) {
                String cand = (String) e.nextElement();
                if (Math.abs(cand.length() - w.length()) > limit
                        || lex.findWord(cand, true, other) != FileTextLexicon.IGNORE) {
                    continue;
                }
                int d = comparator.applyAsInt(w, cand.toLowerCase());
                if (d <= limit && !byDistance.get(d).contains(cand)) {
                    byDistance.get(d).add(cand);
                }
            }
        }
        List<String> result = new ArrayList<>();
        for (List<String> l : byDistance) {
            for (String s : l) {
                if (result.size() < max) {
                    StringBuffer sb = new StringBuffer(s);
                    matchCase(word, sb);
                    result.add(sb.toString());
                }
            }
        }
        return result.toArray(new String[0]);
    }

    private boolean isIgnored(String word) {
        boolean letter = false;
        boolean digit = false;
        boolean lower = false;
        for (int i = 0; i < word.length(); i++) {
            char ch = word.charAt(i);
            letter |= Character.isLetter(ch);
            digit |= Character.isDigit(ch);
            lower |= Character.isLowerCase(ch);
        }
        if (!letter || (digit && ignoreMixedDigits)) {
            return true;
        }
        if (ignoreDomainNames && (word.indexOf('.') > 0 || word.indexOf('@') > 0)) {
            return true;
        }
        if (ignoreAllCaps && !lower) {
            return true;
        }
        return ignoreCappedWord && Character.isUpperCase(word.charAt(0));
    }

    /**
     * Looks a word up as written, then, for a capitalized or all-capitals word, in lower case or
     * capitalized; without case sensitivity in any case.
     */
    private int find(FileTextLexicon lex, String w, StringBuffer other) {
        int action = lex.findWord(w, true, other);
        if (action == 0 && w.length() > 0 && Character.isUpperCase(w.charAt(0))) {
            String rest = w.substring(1);
            if (rest.equals(rest.toLowerCase()) || rest.equals(rest.toUpperCase())) {
                action = lex.findWord(w.toLowerCase(), true, other);
                if (action == 0) {
                    action = lex.findWord(w.charAt(0) + rest.toLowerCase(), true, other);
                }
            }
        }
        if (action == 0 && !caseSensitive) {
            action = lex.findWord(w, false, other);
        }
        return action;
    }

    /**
     * Gives a replacement the case of the word it replaces: capitalized or all capitals.
     */
    private static void matchCase(String word, StringBuffer repl) {
        if (word.length() == 0 || repl.length() == 0 || !Character.isUpperCase(word.charAt(0))) {
            return;
        }
        if (word.length() > 1 && word.equals(word.toUpperCase())) {
            String up = repl.toString().toUpperCase();
            repl.setLength(0);
            repl.append(up);
        } else {
            repl.setCharAt(0, Character.toUpperCase(repl.charAt(0)));
        }
    }
}
