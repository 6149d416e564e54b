package BrataZo;

import org.apache.log4j.Logger;
import org.dratedor.gui.WebKitPanel;

/**
 * The page pane of the help window: the program's WebKit panel, which already loads, goes back
 * and forward, prints, reloads and stops.
 */
@SuppressWarnings("serial")
class HelpWin extends WebKitPanel {

    private static Logger log = Logger.getLogger(HelpWin.class.getName());

    /**
     * Takes the help frame, the same one HelpContents asks to load pages.
     */
    HelpWin(BrataZo_2 frame) {
        super(frame);
    }
}
