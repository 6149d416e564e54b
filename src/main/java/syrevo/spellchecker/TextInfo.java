package syrevo.spellchecker;

import org.apache.log4j.Logger;

/**
 * The text being checked, read word by word. A word is a run of letters and digits, with
 * apostrophes inside it ("don't"). Words the checker must not look up come back as "": words
 * with digits, words with no letter A to Z, and, while ignoring is on, words in capitals.
 */
public class TextInfo {

    private static Logger log = Logger.getLogger(TextInfo.class.getName());

    private String text;
    /**
     * Start of the word last returned by getNextWord.
     */
    private int curPos;
    /**
     * Where the search for the next word begins.
     */
    private int scanPos;
    private boolean ignoreUpper = true;

    public TextInfo(String text) {
        this.text = text;
    }

    /**
     * Whether words written in capitals only are passed over (the default).
     */
    public void setIgnore(boolean ignoreUpperCaseWords) {
        ignoreUpper = ignoreUpperCaseWords;
    }

    public boolean isWordsToCheck() {
        // True even when the next word is not checkable, because getNextWord then returns it as
        // "".
        return findWordStart(scanPos) >= 0;
    }

    /**
     * The next word and its start, which getCurPos then returns. The next call goes on after
     * this word.
     */
    public WordBundle getNextWord() {
        int start = findWordStart(scanPos);
        if (start < 0) {
            // With no word left, both positions move to the end, so every later call returns "" at
            // the text length.
            curPos = scanPos = text.length();
            return new WordBundle("", curPos);
        }
        int end = start;
        // An apostrophe belongs to the word only when a letter or digit follows it: "don't" is one
        // word, while "dogs'" ends before the apostrophe. A word never starts with one.
        while (end < text.length() && (isWordChar(text.charAt(end))
                || (text.charAt(end) == '\'' && end + 1 < text.length() && isWordChar(text.charAt(end + 1))))) {
            end++;
        }
        curPos = start;
        scanPos = end;
        String word = text.substring(start, end);
        // The start is returned even for a word turned into "", so positions stay right.
        return new WordBundle(isCheckable(word) ? word : "", start);
    }

    public int getCurPos() {
        return curPos;
    }

    public int getTextLength() {
        return text.length();
    }

    public String getTextString() {
        return text;
    }

    /**
     * Replaces the text after a correction. Reading goes on from the start of the word at the
     * current position, so a replacement is checked in its turn.
     */
    public void setText(StringBuffer newText) {
        text = newText.toString();
        // The new text may be shorter than the old one, for example after "the " replaced a longer
        // word at the end.
        curPos = Math.min(curPos, text.length());
        scanPos = curPos;
        // Steps back to the start of the word that holds curPos. Apostrophes are not word
        // characters, so in "don't" this stops after the apostrophe.
        while (scanPos > 0 && isWordChar(text.charAt(scanPos - 1))) {
            scanPos--;
        }
    }

    private int findWordStart(int from) {
        for (int i = from; i < text.length(); i++) {
            if (isWordChar(text.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isWordChar(char ch) {
        return Character.isLetterOrDigit(ch);
    }

    private boolean isCheckable(String word) {
        boolean plainLetter = false;
        boolean lower = false;
        for (int i = 0; i < word.length(); i++) {
            char ch = word.charAt(i);
            if (Character.isDigit(ch)) {
                return false;
            }
            char up = Character.toUpperCase(ch);
            // Accented letters whose upper case lies outside A to Z do not count, so a word made
            // only of them is never checked.
            if (up >= 'A' && up <= 'Z') {
                plainLetter = true;
            }
            if (Character.isLowerCase(ch)) {
                lower = true;
            }
        }
        // While ignoring is on, "NASA" is passed over and "Nasa" is checked.
        return plainLetter && (lower || !ignoreUpper);
    }
}
