package syrevo.spellchecker;

import org.apache.log4j.Logger;

/**
 * A misspelled word found by SyreVoToolkit.rawCheck: the word with its position in the checked
 * text, the suggestions (ten slots, unused ones null) and the text being checked.
 */
public class SyreVoErrorInfo {

    private static Logger log = Logger.getLogger(SyreVoErrorInfo.class.getName());

    private WordBundle word;
    private String[] suggestions;
    private TextInfo textInfo;

    public SyreVoErrorInfo(WordBundle word, String[] suggestions, TextInfo textInfo) {
        this.word = word;
        // The array is kept as given, not copied, so later changes to it show through
        // getSuggestions.
        this.suggestions = suggestions;
        this.textInfo = textInfo;
    }

    public String getWord() {
        return word.getWord();
    }

    /**
     * Position of the word in the checked text.
     */
    public int getPosition() {
        return word.getPosition();
    }

    /**
     * The toolkit reuses this array for the next word, so read it before checking on.
     */
    public String[] getSuggestions() {
        return suggestions;
    }

    public TextInfo getTextInfo() {
        return textInfo;
    }
}
