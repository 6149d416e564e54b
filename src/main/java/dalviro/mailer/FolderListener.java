package dalviro.mailer;

import java.util.EventListener;

/**
 * Receives the FolderEvents of a folder whose messages it shows.
 */
public interface FolderListener extends EventListener {

    /**
     * Called for each event of the folder this listener is registered with.
     */
    void folderChanged(FolderEvent evt);
}
