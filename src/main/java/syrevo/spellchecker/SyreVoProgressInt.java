package syrevo.spellchecker;

import java.awt.Point;

/**
 * Called by the progress dialog (SyreVoProgress): where it stood when it closed, and a stop
 * request from its Cancel button.
 */
public interface SyreVoProgressInt {

    /**
     * Called just before the dialog is disposed, with its last location.
     */
    void setProgPos(Point p);

    void setStopped(boolean stopValue);
}
