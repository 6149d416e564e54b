package org.dratedor.gui;

import java.awt.Label;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.dratedor.util.StringUtil;

/**
 * A Label whose setText also logs non-blank text through log4j. The visible text changes later, on
 * the event dispatch thread.
 */
public class LogLabel extends Label {
    private static Logger log = Logger.getLogger(LogLabel.class.getName());

    public LogLabel() {
        super();
    }

    /**
     * Constructs a label with the given text.
     *
     * @param labelText the text of the label.
     */
    public LogLabel(String labelText) {
        super(labelText);
    }


    /**
     * Constructs a label with the given text and alignment.  The alignment parameter should be one
     * of the LEFT, RIGHT, or CENTER constants defined in the Label class.
     *
     * @param labelText the text of the label.
     * @param justify the alignment value.
     * @see Label#LEFT
     * @see Label#CENTER
     * @see Label#RIGHT
     */
    public LogLabel(String labelText, int justify) {
        super(labelText, justify);
    }

    /**
     * Sets the label text on the event dispatch thread without logging it.
     *
     * @param labelText the new text, null shows an empty label
     */
    public void setProgress(final String labelText) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // super.setText bypasses the overridden setText, so this neither recurses nor logs
                // a second time.
                LogLabel.super.setText((labelText == null) ? "" : labelText);
            }
        });
    }

    @Override
    public void setText(String labelText) {
        // The label changes only after this returns, so getText called straight afterwards may
        // still give the old text.
        setProgress(labelText);
        if (!StringUtil.isBlankOrNull(labelText)) {
            log.info(labelText);
        }
    }
}
