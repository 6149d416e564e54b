/*
 * Creates NoteList components, each a NewNoteListImpl, either for a main frame or for a virtual
 * folder.
 */
package org.dratedor.gui;

import dalviro.mailer.NoteList;
import dalviro.mailer.VirtualFolderList;
import dalviro.mailer.jstreet;

import java.io.IOException;

import org.dratedor.mail.Message;

/**
 * This class is a factory to centralize the creation of our NoteList components
 *
 */

public class NoteListFactory {

    public static NoteList create(jstreet frame) {
        return new NewNoteListImpl(frame, false);
    }

    public static NoteList create(VirtualFolderList virtualFolder) {
        // The virtual-folder list passes true and, after the normal delete runs, also removes the
        // message from its current folder; an exception from the normal delete skips that removal.
        return new NewNoteListImpl(virtualFolder, true) {

            @Override
            protected void deleteNote(Message item, boolean trashIt) throws IOException {
                super.deleteNote(item, trashIt);

                getCurrentFolder().removeMessage(item);
            }
        };

    }

}
