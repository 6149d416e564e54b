package com.wintertree.ssce;

/**
 * Stand-in for the commercial spelling engine (com.wintertree, not in any public registry):
 * thrown when a lexicon file has a line this stand-in cannot read.
 */
@SuppressWarnings("serial")
public class FileFormatException extends Exception {

    public FileFormatException(String message) {
        super(message);
    }
}
