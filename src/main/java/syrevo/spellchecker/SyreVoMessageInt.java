package syrevo.spellchecker;

import java.awt.Dialog;

/**
 * Called by a SyreVoMessage box when the user closes it.
 */
public interface SyreVoMessageInt {

    /**
     * Gets the box itself, so the implementer can dispose it and then go on.
     */
    void killErrorDialog(Dialog d);
}
