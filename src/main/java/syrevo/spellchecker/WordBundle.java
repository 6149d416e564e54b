/*
 * Holds a word, an int position and an uppercase copy computed once in the constructor with the
 * default locale, so a null word fails there.
 */
package syrevo.spellchecker;

public class WordBundle {

    String word;
    String upperWord;
    int position;

    public WordBundle(String word, int position) {
        this.word = word;
        upperWord = this.word.toUpperCase();
        this.position = position;
    }

    public String getUpperWord() {
        return upperWord;
    }

    public String getWord() {
        return word;
    }

    public int getPosition() {
        return position;
    }

}
