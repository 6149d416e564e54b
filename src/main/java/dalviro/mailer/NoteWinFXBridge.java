/*
 * Object exposed to page script as window.pbm, passing page actions back to the mail window.
 * setPopFile must run before loadRemote or doubleClicked can work.
 */
package dalviro.mailer;

public class NoteWinFXBridge
{
    private NoteContainer   parent;
    private NoteWinFX       ourParent;
    private PopFileProcedure popFile;

    public NoteWinFXBridge(
        NoteContainer
            container
    ) {
        parent = container;
    }

    public void setPopFile(
        NoteWinFX
            parent,
        PopFileProcedure
            pop
    ) {
        ourParent = parent;
        popFile = pop;
    }

    public void loadRemote()
    {
        // Sets the remote-content flag, then reloads the same message through the window so the
        // new HTML is loaded.
        popFile.setLoadRemoteContent( true );
        ourParent.loadText( popFile );
    }

    public void stickyNotes()
    {
        final NoteContainer
            owner = parent;

        // Runs on its own thread so the JavaScript callback returns without waiting on the
        // container.
        new Thread( "stickyNotes" )
        {
            public void run()
            {
                owner.clickSticky();
            }
        }.start();
    }

    public void doubleClicked()
    {
        // Takes the selected text as the link; the browser opens only when NoteWinBase.isUrl
        // accepts it.
        String
            url = ourParent.getHref();

        if (NoteWinBase.isUrl( url ))
        {
            parent.runBrowser( url );
        }
    }
}
