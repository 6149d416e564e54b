package dalviro.mailer;

import org.dratedor.gui.Browsing;
import org.dratedor.gui.PBMFrame;
import org.dratedor.util.SystemSettings;

/**
 * Base of the internal browser window (BrowserWebKit): a font-managed frame that takes the
 * Browsing calls of its web panel and keeps its position and size in the system settings.
 */
public abstract class Browser extends PBMFrame implements Browsing {

    /**
     * @param fontClass the FontManager class of the window's fonts
     */
    public Browser(int fontClass) {
        super(fontClass);
    }

    /**
     * Puts the window where it was last closed.
     *
     * @return false if no position was stored, so the caller sizes the window itself
     */
    public boolean restoreFrameSettings() {
        // Returns false when no position was stored, so the caller has to size and place the
        // window itself.
        return SystemSettings.getInstance().restoreBrowserPosition(this);
    }

    /**
     * Stores the window's position and size for the next one.
     */
    public void saveFrameSettings() {
        // Pair with restoreFrameSettings: call this when the window closes so the next browser
        // window opens at this place and size.
        SystemSettings.getInstance().storeBrowserPosition(this);
    }
}
