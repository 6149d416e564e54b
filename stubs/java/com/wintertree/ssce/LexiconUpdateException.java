// Stand-in for the commercial spelling engine (com.wintertree, not in any public registry): a small
// working replacement written from its callers; the class comment says what this part does.
package com.wintertree.ssce;

/**
 * Thrown when a lexicon file cannot be written after a change.
 */
@SuppressWarnings("serial")
public class LexiconUpdateException extends Exception {

    public LexiconUpdateException(String message) {
        super(message);
    }
}
