/*
 * Shows progress for a search as three label rows: the folder being searched and running counts of
 * items searched and matched. There is one user button. The labels are public so that code holding
 * the dialog can update them while the work runs. A button press closes the dialog and sets the
 * stop flag on the VFolderLoad thread it was given.
 */
package org.dratedor.dialogs;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;

import org.dratedor.gui.Gui;

class VFolderLoadDialog extends StandardDialog {
    private VFolderLoad loadThread;
    public Label folderName;
    public Label totalSearched;
    public Label totalMatched;


    public VFolderLoadDialog(Frame frame, VFolderLoad thread) {
        super(frame);
        loadThread = thread;
        setTitle(rm.getString("searching.dots"));
        Gui.centerDialog(this, frame);
    }


    protected String[] getUserButtons() {
        return new String[] {rm.getString("stop")};
    }


    protected void setupDialog(Panel parentPanel) {
        Panel upperPanel = new Panel() {
            public Insets getInsets() {
                return new Insets(7, 7, 7, 7);
            }
        };

        parentPanel.setLayout(new GridLayout(1, 1));
        parentPanel.add(upperPanel);

        // Three rows, each pairing a caption with its value.
        GridLayout upperLayout = new GridLayout(3, 2);
        upperPanel.setLayout(upperLayout);

        Label label = new Label(rm.getString("searching.colon"), Label.RIGHT);
        upperPanel.add(label);

        folderName = new Label("");
        upperPanel.add(folderName);

        // GridLayout makes every cell as wide as the widest one, so the leading spaces on this
        // caption widen both columns.
        label = new Label("          " + rm.getString("total.searched"), Label.RIGHT);
        upperPanel.add(label);

        totalSearched = new Label("0", Label.RIGHT);
        upperPanel.add(totalSearched);

        label = new Label(rm.getString("total.matched"), Label.RIGHT);
        upperPanel.add(label);

        totalMatched = new Label("0", Label.RIGHT);
        upperPanel.add(totalMatched);

        createButtons(8);
    }


    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        // The window is disposed before the thread is told, and the flag sent depends only on
        // whether user button 0 was the one clicked.
        dispose();
        if (getUserButtonClick() == 0) {
            loadThread.setStop(false);
        } else {
            loadThread.setStop(true);
        }
    }
}
