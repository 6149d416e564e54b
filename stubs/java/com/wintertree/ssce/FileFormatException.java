// Stand-in for the commercial spelling engine (com.wintertree, not in any public registry): a small
// working replacement written from its callers; the class comment says what this part does.
package com.wintertree.ssce;

/**
 * Thrown when a lexicon file has a line this stand-in cannot read.
 */
@SuppressWarnings("serial")
public class FileFormatException extends Exception {

    public FileFormatException(String message) {
        super(message);
    }
}
