package com.wintertree.ssce;

/**
 * Stand-in for the commercial spelling engine (com.wintertree, not in any public registry):
 * thrown when a lexicon file cannot be written after a change.
 */
@SuppressWarnings("serial")
public class LexiconUpdateException extends Exception {

    public LexiconUpdateException(String message) {
        super(message);
    }
}
