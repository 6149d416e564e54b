package dalviro.mailer;

import org.dratedor.gui.PBMTextField;

/**
 * A read-only text field showing a folder path; the folder is chosen with the folder selection
 * dialog beside it (SentFolder).
 */
public class FolderField extends PBMTextField {

    public FolderField() {
        // The path cannot be typed in; it is set from the folder selection dialog.
        setEditable(false);
    }
}
